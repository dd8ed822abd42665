/*
 * Opens repositories given by a local path and answers ref queries by running git. for-each-ref
 * lists refs under a prefix, rev-parse resolves one revision, and update-ref --stdin applies
 * updates read from a script in a temporary file. Each git run is built by the shared command
 * factory for the repository URL, and that factory's supports check, together with a local path,
 * decides which URLs this factory accepts. Each ref update result in a batch shares the success or
 * error text of the one git run that applied it.
 */
package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxGitRepositoryFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

/**
 * Opens local repositories whose refs are read and written by the git executable
 * ({@code for-each-ref}, {@code rev-parse}, {@code update-ref --stdin}); objects are read and
 * written with JGit on the same directory.
 */
public class GxCmdlineRepositoryFactory implements GxGitRepositoryFactory {

    /**
     * Builds git commands for a repository URL; every git run made by the repositories of this
     * factory starts here.
     */
    @NotNull
    private final GxGitCommandFactory commandFactory;
    /**
     * Gives a new temporary file for a purpose key; the caller deletes it.
     */
    @NotNull
    private final Function<String, Path> tempFileProvider;

    public GxCmdlineRepositoryFactory(@NotNull GxGitCommandFactory commandFactory, @NotNull Function<String, Path> tempFileProvider) {
        this.commandFactory = commandFactory;
        this.tempFileProvider = tempFileProvider;
    }

    @NotNull
    @Override
    public GxGitRepository createGitRepository(@NotNull GxUrl url) throws GxException {
        // Only the wrapper is created here; no git command runs until a ref is queried or updated.
        return new CmdlineGitRepository(url);
    }

    @Override
    public boolean supports(@NotNull GxUrl url) {
        // A URL without a local path is refused even when the command factory would accept it.
        return url.getLocalPath() != null && commandFactory.supports(url);
    }

    private final class CmdlineGitRepository extends GxGitRepository {

        private CmdlineGitRepository(@NotNull GxUrl url) {
            super(url);
        }

        @NotNull
        private GxGitCommand gitCommand(@NotNull String... args) {
            return commandFactory.createGitCommand(getUrl()).command(args);
        }

        @NotNull
        @Override
        public GxRefMap resolveRefs(@NotNull String prefix) throws GxException {
            // for-each-ref matches whole path components, so it is given the prefix up to its
            // last '/' and the rest is filtered here.
            final GxGitCommand command = gitCommand("for-each-ref", "--format=%(objectname) %(refname)");
            // For example, prefix refs/heads/ma gives pattern refs/heads/. A prefix with no '/'
            // gives lastIndexOf -1, so substring(0, 0) is empty, and the pattern is then left out
            // so that every ref is listed.
            final String pattern = prefix.substring(0, prefix.lastIndexOf('/') + 1);
            if (!pattern.isEmpty()) {
                command.command(pattern);
            }
            final GxRefMap.Builder builder = new GxRefMap.Builder();
            // Output is split on '\n'; an empty output or a trailing blank line yields a line with
            // no space, which the check below skips.
            for (String line : GxUtil.decode(command.call()).split("\n")) {
                final int space = line.indexOf(' ');
                if (space < 0 || !ObjectId.isId(line.substring(0, space))) {
                    continue; // e.g. a dangling symbolic ref has no object name
                }
                final String name = line.substring(space + 1);
                // The full prefix is applied here, so with prefix refs/heads/ma the name
                // refs/heads/master is kept while refs/heads/dev, also listed under refs/heads/,
                // is dropped.
                if (name.startsWith(REFS) && name.startsWith(prefix)) {
                    builder.addRef(new GxResolvedRef(name, ObjectId.fromString(line.substring(0, space))));
                }
            }
            return builder.build();
        }

        @Nullable
        @Override
        protected ObjectId resolveRevision(@NotNull String revision) throws GxException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // --quiet makes a missing revision end with a non-zero exit and no message, and
            // --end-of-options keeps a revision that starts with '-' from being read as an option.
            final int exitCode = gitCommand("rev-parse", "--verify", "--quiet", "--end-of-options", revision)
                    .call(GxUtil.DUMMY_IN, out, GxUtil.DUMMY_OUT);
            final String id = GxUtil.decode(out.toByteArray()).trim();
            // A non-zero exit, or output that is not a full object id, gives null instead of an
            // exception.
            return exitCode == 0 && ObjectId.isId(id) ? ObjectId.fromString(id) : null;
        }

        /**
         * An atomic update is one {@code update-ref --stdin} transaction; otherwise each ref gets
         * its own.
         */
        @NotNull
        @Override
        protected List<GxRefUpdate.Result> updateRefs(@NotNull List<GxRefDelta> updates, boolean atomic) throws GxException {
            if (atomic) {
                // All updates go to one git run, so they succeed or fail together and share one
                // result text.
                return runUpdateRef(updates);
            }
            final List<GxRefUpdate.Result> results = new ArrayList<>();
            for (GxRefDelta update : updates) {
                // Each update gets its own git run, so one failing ref does not stop the rest;
                // results keep the order of the given updates.
                results.addAll(runUpdateRef(Collections.singletonList(update)));
            }
            return results;
        }

        @NotNull
        private List<GxRefUpdate.Result> runUpdateRef(@NotNull List<GxRefDelta> updates) {
            // "update <ref> <new> <old>": a zero new id deletes, a zero old id requires absence.
            final StringBuilder script = new StringBuilder();
            for (GxRefDelta update : updates) {
                script.append("update ").append(update.getRefName())
                        .append(' ').append(update.getNewObjectId().name())
                        .append(' ').append(update.getOldObjectId().name())
                        .append('\n');
            }
            // The file comes from the provider, and the finally block below removes it whether or
            // not git succeeded.
            final Path scriptFile = tempFileProvider.apply("update-ref");
            final ByteArrayOutputStream err = new ByteArrayOutputStream();
            final int exitCode;
            try {
                // The script is written out first and then streamed to git as standard input.
                Files.write(scriptFile, GxUtil.encode(script.toString()));
                try (InputStream in = Files.newInputStream(scriptFile)) {
                    exitCode = gitCommand("update-ref", "--stdin").call(in, GxUtil.DUMMY_OUT, err);
                }
            } catch (IOException e) {
                throw GxException.wrap(e);
            } finally {
                try {
                    Files.deleteIfExists(scriptFile);
                } catch (IOException ignored) {
                    // a leftover temporary file does no harm
                }
            }
            // Git's error text is not split per ref, so on failure every update in this run gets
            // the same message, for example "exit code 1: " followed by the trimmed standard
            // error.
            final String message = exitCode == 0 ? null : GxUtil.format("exit code %d: %s", exitCode, GxUtil.decode(err.toByteArray()).trim());
            final List<GxRefUpdate.Result> results = new ArrayList<>();
            for (GxRefDelta update : updates) {
                results.add(message == null ? GxRefUpdate.Result.success(update.getRefName()) : GxRefUpdate.Result.failure(update.getRefName(), message));
            }
            return results;
        }
    }
}
