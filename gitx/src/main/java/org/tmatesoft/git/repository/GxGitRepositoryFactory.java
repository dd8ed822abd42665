package org.tmatesoft.git.repository;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * Opens {@link GxGitRepository} instances for the URLs it supports.
 */
public interface GxGitRepositoryFactory {

    /**
     * Opens the repository at the URL. The repository need not exist yet, see
     * {@link GxGitRepository#exists()}.
     */
    @NotNull
    GxGitRepository createGitRepository(@NotNull GxUrl url) throws GxException;

    boolean supports(@NotNull GxUrl url);
}
