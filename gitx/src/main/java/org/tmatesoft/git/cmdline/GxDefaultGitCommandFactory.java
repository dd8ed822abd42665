/*
 * Turns a repository URL into a GxGitCommand that runs the configured git executable with the
 * URL's local path as its git directory. URLs without a local path are refused by createGitCommand
 * and reported as unsupported by supports.
 */
package org.tmatesoft.git.cmdline;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * Runs the given git executable against local repositories.
 */
public class GxDefaultGitCommandFactory implements GxGitCommandFactory {

    /**
     * Used unchanged as the first word of every command line GxGitCommand builds.
     */
    @NotNull
    private final String gitExecutable;

    public GxDefaultGitCommandFactory(@NotNull String gitExecutable) {
        this.gitExecutable = gitExecutable;
    }

    @NotNull
    @Override
    public GxGitCommand createGitCommand(@NotNull GxUrl repositoryUrl) throws GxException {
        final Path path = repositoryUrl.getLocalPath();
        if (path == null) {
            throw new GxException("Not a local repository: %s", repositoryUrl);
        }
        return new GxGitCommand(gitExecutable, path);
    }

    /**
     * Only local repositories are supported.
     */
    @Override
    public boolean supports(@NotNull GxUrl url) {
        return url.getLocalPath() != null;
    }
}
