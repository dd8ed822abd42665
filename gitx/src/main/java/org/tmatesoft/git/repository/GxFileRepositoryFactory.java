/*
 * Creates repositories for URLs with a local path, and serves their refs straight from JGit's ref
 * database. Listing filters refs by prefix, and revision lookup uses JGit's resolve. All ref
 * writes in one call go through a single JGit batch update. An update whose old and new ids both
 * mean "absent" is only checked against the ref database, not written. With atomic set, one failed
 * check fails every update before anything is written.
 */
package org.tmatesoft.git.repository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.BatchRefUpdate;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;

/**
 * Opens local repositories with JGit alone, for refs and objects.
 */
public class GxFileRepositoryFactory implements GxGitRepositoryFactory {

    @NotNull
    @Override
    public GxGitRepository createGitRepository(@NotNull GxUrl url) throws GxException {
        return new FileGitRepository(url);
    }

    @Override
    public boolean supports(@NotNull GxUrl url) {
        // This matches the GxGitRepository constructor, which throws for a URL without a local
        // path.
        return url.getLocalPath() != null;
    }

    private static final class FileGitRepository extends GxGitRepository {

        private FileGitRepository(@NotNull GxUrl url) {
            super(url);
        }

        @NotNull
        @Override
        public GxRefMap resolveRefs(@NotNull String prefix) throws GxException {
            final GxRefMap.Builder builder = new GxRefMap.Builder();
            try {
                for (Ref ref : getJGitRepository().getRefDatabase().getRefsByPrefix(prefix)) {
                    // The prefix may be shorter than "refs/", so names outside refs/ are dropped
                    // here. Refs with no object id are skipped, so each listed ref has one.
                    if (ref.getName().startsWith(REFS) && ref.getObjectId() != null) {
                        builder.addRef(new GxResolvedRef(ref.getName(), ref.getObjectId()));
                    }
                }
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
            return builder.build();
        }

        @Nullable
        @Override
        protected ObjectId resolveRevision(@NotNull String revision) throws GxException {
            try {
                // JGit returns null when the revision names nothing. Syntax and I/O errors are
                // wrapped as GxException.
                return getJGitRepository().resolve(revision);
            } catch (IOException | RevisionSyntaxException e) {
                throw GxException.wrap(e);
            }
        }

        @NotNull
        @Override
        protected List<GxRefUpdate.Result> updateRefs(@NotNull List<GxRefDelta> updates, boolean atomic) throws GxException {
            final Repository repository = getJGitRepository();
            // Results are stored by index, so the returned list keeps the order of the updates
            // whether an entry came from a check or from a JGit command.
            final GxRefUpdate.Result[] results = new GxRefUpdate.Result[updates.size()];
            final List<ReceiveCommand> commands = new ArrayList<>();
            // commandIndexes.get(c) is the position in updates of commands.get(c), and is used to
            // map JGit's results back.
            final List<Integer> commandIndexes = new ArrayList<>();
            boolean refused = false;
            try {
                for (int i = 0; i < updates.size(); i++) {
                    final GxRefDelta update = updates.get(i);
                    if (update.isBogusChange()) {
                        // JGit has no command for "absent and stays absent"; it only needs a check.
                        final boolean absent = repository.exactRef(update.getRefName()) == null;
                        results[i] = absent ? GxRefUpdate.Result.success(update.getRefName()) : GxRefUpdate.Result.failure(update.getRefName(), "reference already exists");
                        // This records that at least one existence check failed, for the atomic
                        // abort below.
                        refused |= !absent;
                    } else {
                        commands.add(new ReceiveCommand(update.getOldObjectId(), update.getNewObjectId(), update.getRefName()));
                        commandIndexes.add(i);
                    }
                }
                // Failed checks keep their own message, and every other entry becomes "transaction
                // aborted". For example, [create A, absent-check B where B exists] gives A
                // "transaction aborted" and B "reference already exists".
                if (atomic && refused) {
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] == null || results[i].isSuccessful()) {
                            results[i] = GxRefUpdate.Result.failure(updates.get(i).getRefName(), "transaction aborted");
                        }
                    }
                    return Arrays.asList(results);
                }
                if (!commands.isEmpty()) {
                    // Allowing non-fast-forwards lets a ref move to any commit, not just a
                    // descendant. Each command still carries its expected old id, and JGit records
                    // each command's outcome on the command itself.
                    final BatchRefUpdate batch = repository.getRefDatabase().newBatchUpdate()
                            .setAtomic(atomic)
                            .setAllowNonFastForwards(true)
                            .addCommand(commands);
                    // The batch needs a RevWalk to run, and the walk is closed as soon as the
                    // batch finishes.
                    try (RevWalk walk = new RevWalk(repository)) {
                        batch.execute(walk, NullProgressMonitor.INSTANCE);
                    }
                }
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
            // Command outcomes are read only after the batch has run. If an IOException is thrown
            // earlier, it propagates and no results are returned.
            for (int c = 0; c < commands.size(); c++) {
                final ReceiveCommand command = commands.get(c);
                // A failure message is the result's enum name, with JGit's message appended when
                // there is one, for example "LOCK_FAILURE" or "REJECTED_OTHER_REASON: <message>".
                results[commandIndexes.get(c)] = command.getResult() == ReceiveCommand.Result.OK
                        ? GxRefUpdate.Result.success(command.getRefName())
                        : GxRefUpdate.Result.failure(command.getRefName(), command.getMessage() == null
                                ? command.getResult().name()
                                : command.getResult().name() + ": " + command.getMessage());
            }
            return Arrays.asList(results);
        }
    }
}
