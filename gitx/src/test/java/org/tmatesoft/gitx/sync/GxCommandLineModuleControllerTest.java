/*
 * Runs the command-line module controller against two bare repositories created in a temporary
 * directory. The test writes one commit into the module and points refs/heads/main at it. It then
 * checks that readRefs lists the module's refs as reached through the descriptor URL, and that
 * fetch copies them into the parent under a namespace prefix. The commit helper builds an
 * empty-tree commit directly with an ObjectInserter, so no working tree is needed.
 */
package org.tmatesoft.gitx.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.TreeFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.cmdline.GxDefaultGitCommandFactory;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.GxRepositoryFactory;
import org.tmatesoft.util.error.GxExitCodeException;

class GxCommandLineModuleControllerTest {

    @Test
    void readsAndFetchesModuleRefsThroughGit(@TempDir Path tmp) throws Exception {
        final Path parentPath = tmp.resolve("parent.git");
        final Path modulePath = tmp.resolve("module.git");
        Git.init().setBare(true).setDirectory(parentPath.toFile()).call().close();
        Git.init().setBare(true).setDirectory(modulePath.toFile()).call().close();
        // The repository factory and the controller both get the executable name git, so this test
        // needs a git executable to run.
        final GxRepositoryFactory factory = GxRepositoryFactory.create("git", GxRepositoryFactory.CMDLINE, GxRepositoryFactory.REMOTE);
        final GxCommandLineModuleController controller = new GxCommandLineModuleController(new GxDefaultGitCommandFactory("git"));
        try (GxRepository parent = factory.createRepository(GxUrl.fromPath(parentPath));
             GxRepository module = factory.createRepository(GxUrl.fromPath(modulePath))) {
            final ObjectId commitId = commit(module);
            // zeroId as the old value stands for an absent ref, the usual git convention when
            // creating one.
            module.updateRef("refs/heads/main", commitId, ObjectId.zeroId());
            // The descriptor points at the module's path. The controller takes the module location
            // from the descriptor, not from the module GxRepository opened above.
            final GxModuleDescriptor descriptor = new GxModuleDescriptor("module", "module", GxUrl.fromPath(modulePath));

            assertEquals(new GxRefMap.Builder().addRef(new GxResolvedRef("refs/heads/main", commitId)).build(),
                    controller.readRefs(parent, descriptor));
            // Fetched refs land under the namespace and are returned without it.
            final GxRefMap fetched = controller.fetch(parent, descriptor, "refs/gx/tmp/x");
            assertEquals(Set.of("refs/heads/main"), fetched.getRefNames());
            // The parent now holds the module commit itself, reachable through the prefixed name.
            assertEquals(commitId, parent.resolve("refs/gx/tmp/x/refs/heads/main"));

            // A missing module repository fails with the git exit code.
            final GxModuleDescriptor missing = new GxModuleDescriptor("missing", "missing", GxUrl.fromPath(tmp.resolve("missing.git")));
            // The exception carries git's exit status, so a failed fetch surfaces as an error
            // instead of an empty ref map.
            assertThrows(GxExitCodeException.class, () -> controller.fetch(parent, missing, "refs/gx/tmp/y"));
        }
    }

    /**
     * Inserts an empty tree (a TreeFormatter with no entries) and a root commit on it. flush runs
     * before returning so the objects are written before the caller updates a ref to the id.
     */
    private static ObjectId commit(GxRepository repository) throws Exception {
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            final CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(inserter.insert(new TreeFormatter()));
            commit.setAuthor(new PersonIdent("Author", "author@example.com"));
            commit.setCommitter(commit.getAuthor());
            commit.setMessage("module commit");
            final ObjectId id = inserter.insert(commit);
            inserter.flush();
            return id;
        }
    }
}
