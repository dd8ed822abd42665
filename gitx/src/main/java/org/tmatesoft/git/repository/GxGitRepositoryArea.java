package org.tmatesoft.git.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

/**
 * The on-disk layout of a git repository directory: a bare repository or the ".git" directory of
 * a working tree.
 */
public class GxGitRepositoryArea {

    private static final String DOT_GIT = ".git";
    private static final String HOOKS = "hooks";
    private static final String PRE_RECEIVE = "pre-receive";

    @NotNull
    private final Path repositoryRoot;

    public GxGitRepositoryArea(@NotNull Path repositoryRoot) {
        this.repositoryRoot = repositoryRoot;
    }

    /**
     * True when the directory holds a HEAD file and the "objects" and "refs" directories.
     */
    public static boolean isGitRepository(@NotNull Path path) {
        return Files.isRegularFile(path.resolve("HEAD"))
                && Files.isDirectory(path.resolve("objects"))
                && Files.isDirectory(path.resolve("refs"));
    }

    /**
     * Searches from the start directory upwards. At each directory the directory itself is taken
     * when it is a git repository, else its ".git" subdirectory when that is one. Like git with
     * GIT_CEILING_DIRECTORIES, the search never moves up into a ceiling directory.
     *
     * @return the repository directory, or null when none is found
     */
    @Nullable
    public static Path findGitRepository(@NotNull Path start, @NotNull List<Path> ceilingDirs) {
        final Set<Path> ceilings = ceilingDirs.stream()
                .map(dir -> dir.toAbsolutePath().normalize())
                .collect(Collectors.toSet());
        for (Path dir = start.toAbsolutePath().normalize(); dir != null; dir = dir.getParent()) {
            if (isGitRepository(dir)) {
                return dir;
            }
            final Path dotGit = dir.resolve(DOT_GIT);
            if (isGitRepository(dotGit)) {
                return dotGit;
            }
            if (dir.getParent() != null && ceilings.contains(dir.getParent())) {
                return null;
            }
        }
        return null;
    }

    @NotNull
    public Path getGitRepositoryRoot() {
        return repositoryRoot;
    }

    @NotNull
    public Path getPreReceiveHookPath() {
        return repositoryRoot.resolve(HOOKS).resolve(PRE_RECEIVE);
    }

    /**
     * Tells repositories kept by GitLab (a "@hashed" storage path, "custom_hooks", or hooks linked
     * to gitlab-shell) and Bitbucket Server ("repository-config", or a bitbucket callback among
     * the pre-receive.d hooks) from plain ones.
     */
    @NotNull
    public GxGitRepositoryService getGitService() {
        final Path root = repositoryRoot.toAbsolutePath().normalize();
        final Path hooks = root.resolve(HOOKS);
        try {
            for (Path segment : root) {
                if ("@hashed".equals(segment.toString())) {
                    return GxGitRepositoryService.GITLAB;
                }
            }
            if (Files.isDirectory(root.resolve("custom_hooks"))
                    || Files.isSymbolicLink(hooks) && hooks.toRealPath().toString().contains("gitlab-shell")) {
                return GxGitRepositoryService.GITLAB;
            }
            if (Files.isRegularFile(root.resolve("repository-config"))) {
                return GxGitRepositoryService.BITBUCKET;
            }
            final Path preReceiveDir = hooks.resolve(PRE_RECEIVE + ".d");
            if (Files.isDirectory(preReceiveDir)) {
                try (Stream<Path> files = Files.list(preReceiveDir)) {
                    if (files.anyMatch(file -> file.getFileName().toString().contains("bitbucket"))) {
                        return GxGitRepositoryService.BITBUCKET;
                    }
                }
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        return GxGitRepositoryService.PLAIN;
    }
}
