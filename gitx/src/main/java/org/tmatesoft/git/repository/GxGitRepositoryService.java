package org.tmatesoft.git.repository;

/**
 * The product that serves a repository directory.
 */
public enum GxGitRepositoryService {
    /**
     * A repository not managed by a known hosting product.
     */
    PLAIN,
    GITLAB,
    BITBUCKET
}
