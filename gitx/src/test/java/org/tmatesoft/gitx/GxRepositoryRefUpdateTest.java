/*
 * Checks that single and batched ref updates on a GxRepository behave as compare-and-set, once for
 * each of the FILE and CMDLINE access kinds. Each run initialises a bare repository with JGit and
 * opens it through the factory. It writes two commits through the repository's own inserter and
 * creates refs/heads/main at the first one. Later steps depend on that order: every refused update
 * must leave main at c1, and batch results are read back in the order of the deltas.
 */
package org.tmatesoft.gitx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

class GxRepositoryRefUpdateTest {

    /**
     * JGit's zero id; here it means a ref that must not exist, and resolveOrZero returns it once a
     * ref is gone.
     */
    private static final ObjectId ZERO = ObjectId.zeroId();

    /**
     * Runs once for each access value, and each run gets its own fresh temp dir and repository.
     */
    @ParameterizedTest
    @ValueSource(strings = {GxRepositoryFactory.FILE, GxRepositoryFactory.CMDLINE})
    void refUpdatesAreCompareAndSet(String access, @TempDir Path tmp) throws Exception {
        final Path bare = tmp.resolve("repo.git");
        Git.init().setBare(true).setDirectory(bare.toFile()).call().close();
        final GxRepositoryFactory factory = GxRepositoryFactory.create("git", access, GxRepositoryFactory.MEDIATED);
        try (GxRepository repository = factory.createRepository(GxUrl.fromPath(bare));
             GxProgressMonitor monitor = GxProgressMonitor.newMonitor()) {
            final ObjectId c1 = commit(repository, "one");
            final ObjectId c2 = commit(repository, "two");
            // updateRef takes the name, then the new id, then the expected old id, so this call
            // creates main at c1.
            repository.updateRef("refs/heads/main", c1, ZERO);

            // A zero expected id requires an absent ref; a stale expected id is refused too.
            assertThrows(GxException.class, () -> repository.updateRef("refs/heads/main", c2, ZERO));
            // The delete expects c2, but main holds c1, so it is refused like the update above.
            assertThrows(GxException.class, () -> repository.deleteRef("refs/heads/main", c2));
            assertEquals("refs/heads/main", repository.resolveRefName("main"));
            assertEquals(c1, repository.resolve("main"));

            // A batch reports refusals instead of throwing; an atomic one then writes nothing.
            final List<GxRefDelta> deltas = List.of(
                    new GxRefDelta("refs/heads/other", ZERO, c1),
                    new GxRefDelta("refs/heads/main", c2, c1));
            // GxRefDelta takes the expected old id before the new one, the reverse of updateRef.
            // In atomic mode the stale c2 in the second delta also fails the valid first delta, so
            // both results are failures and refs/heads/other is never created.
            final GxBatchRefUpdate.Result atomic = repository.newBatchRefUpdate(deltas).run(true, monitor);
            assertTrue(atomic.getRefUpdateResults().stream().allMatch(GxRefUpdate.Result::isFailure));
            assertEquals(Set.of("refs/heads/main"), repository.resolveAllRefs().getRefNames());

            // Without atomicity each delta stands alone: other is created from absent to c1
            // (true), and main is still refused because it holds c1, not c2 (false).
            final GxBatchRefUpdate.Result separate = repository.newBatchRefUpdate(deltas).run(false, monitor);
            assertEquals(List.of(true, false), separate.getRefUpdateResults().stream().map(GxRefUpdate.Result::isSuccessful).toList());
            assertEquals(c1, repository.resolveAllRefs().getObjectId("refs/heads/other"));

            // No expected id: the ref is deleted whatever it holds.
            repository.deleteRef("refs/heads/other", null);
            // A deleted ref resolves to the zero id here rather than throwing.
            assertEquals(ZERO, repository.resolveOrZero("refs/heads/other"));
        }
    }

    /**
     * Builds a commit with an empty tree and a fixed author name, using the caller's message.
     * Distinct messages give "one" and "two" different ids even though everything else can match.
     * The flush before returning makes the objects readable for the ref updates that follow.
     */
    private static ObjectId commit(GxRepository repository, String message) throws Exception {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            final CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(inserter.insert(new TreeFormatter()));
            commit.setAuthor(new PersonIdent("Author", "author@example.com"));
            commit.setCommitter(commit.getAuthor());
            commit.setMessage(message);
            final ObjectId id = inserter.insert(commit);
            inserter.flush();
            return id;
        }
    }
}
