package org.tmatesoft.git.cmdline;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * Creates git commands run against a repository.
 */
public interface GxGitCommandFactory {

    /**
     * A new command with no arguments yet, run against the repository at the URL.
     */
    @NotNull
    GxGitCommand createGitCommand(@NotNull GxUrl repositoryUrl) throws GxException;

    /**
     * True when commands can be run against the repository at the URL.
     */
    boolean supports(@NotNull GxUrl url);
}
