/*
 * Exercises add-module against two bare repositories that are made fresh for each test. The cases
 * are a plain merge of a whole module, a squashed and rebased subtree taken from a non-default
 * branch with an exclusion, and a pull-only module that later refuses parent changes. The last
 * case rejects an unknown ref or a malformed subtree before anything is recorded. Results are read
 * back with git through GxCli: the tree, the parent ids and the refs of the parent repository.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.bare;
import static org.tmatesoft.gitx.cli.GxCli.commit;
import static org.tmatesoft.gitx.cli.GxCli.files;
import static org.tmatesoft.gitx.cli.GxCli.git;
import static org.tmatesoft.gitx.cli.GxCli.gx;
import static org.tmatesoft.gitx.cli.GxCli.rev;
import static org.tmatesoft.gitx.cli.GxCli.show;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxAddModuleCommandTest {

    @TempDir
    Path tmp;

    /**
     * These are set anew by createRepositories before each test; parentStart holds the id of the
     * parent's only commit on master, which the tests compare against commit parents and the
     * branch tip.
     */
    Path parent;
    Path module;
    String parentStart;

    @BeforeEach
    void createRepositories() {
        parent = bare(tmp, "parent.git");
        module = bare(tmp, "module.git");
        parentStart = commit(parent, "master", "p1", "README", "parent");
    }

    @Test
    void insertsModuleTreeAndMergesItsHistory() throws Exception {
        commit(module, "master", "m1", "src/core/A.java", "a", "build.log", "log");
        final String moduleHead = commit(module, "master", "m2", "src/B.java", "b");

        // With no further options, the whole tree of module master, build.log included, is placed
        // under lib, and the result is the two-parent commit checked below.
        final GxCli.Result result = gx("add-module", "--git-dir", parent, module, "lib");
        assertEquals(0, result.code(), result.err());

        assertEquals(List.of("README", "lib/build.log", "lib/src/B.java", "lib/src/core/A.java"), files(parent, "master"));
        // MERGE: the old parent tip and the module tip are the parents of the new commit.
        assertEquals(parentStart + " " + moduleHead, git(parent, "log", "-1", "--format=%P", "master"));
        // git() fails the test on a non-zero exit, so this line only asserts that the metadata ref
        // exists, without looking at its content.
        git(parent, "rev-parse", "--verify", "refs/gx/metadata");
        // The command also leaves a pre-receive hook in the parent and writes a log under gx/logs.
        assertTrue(Files.isRegularFile(parent.resolve("hooks/pre-receive")));
        assertTrue(Files.readString(parent.resolve("gx/logs/add-module.log")).contains("Command started: add-module"));
    }

    @Test
    void takesSubtreeOfModuleBranchWithoutExcludedPathsAsOneRebasedCommit() {
        commit(module, "dev", "m1", "src/core/A", "a", "src/gen/G", "g", "build.log", "log");
        commit(module, "dev", "m2", "src/B", "b");

        final GxCli.Result result = gx("add-module", "--git-dir", parent, "--subtree", "src", "--exclude-path", "gen",
                "--ref", "refs/heads/master:refs/heads/dev", "--merge-type", "REBASE", "--squash-rule", "ALWAYS", module, "lib");
        assertEquals(0, result.code(), result.err());

        // Traced: src/core/A becomes lib/core/A and src/B becomes lib/B, while src/gen/G is
        // dropped, so the exclude path counts from the subtree; build.log lies outside src and is
        // not taken at all.
        assertEquals(List.of("README", "lib/B", "lib/core/A"), files(parent, "master"));
        // Both module commits are squashed into one commit right on top of the old parent tip.
        assertEquals(parentStart, git(parent, "log", "-1", "--format=%P", "master"));
    }

    @Test
    void pullOnlyModuleIsNotSentParentChanges() {
        commit(module, "master", "m1", "A", "a");
        assertEquals(0, gx("add-module", "--git-dir", parent, "--pull-only", module, "lib").code());
        final String moduleHead = commit(module, "master", "m2", "B", "b");
        // commit() moved module master by a fetch, which runs no hooks, so the parent only learns
        // of m2 through this explicit sync.
        assertEquals(0, gx("sync", "--git-dir", parent).code());
        assertEquals("b", show(parent, "master:lib/B"));

        // A parent change of the module directory is refused, and the module repository keeps its tip.
        commit(parent, "master", "p2", "lib/A", "changed in parent");
        final GxCli.Result sync = gx("sync", "--git-dir", parent);
        // The refusal shows up as exit code 1, with the reason on standard error.
        assertEquals(1, sync.code());
        assertTrue(sync.err().contains("failed to synchronize"), sync.err());
        assertEquals(moduleHead, rev(module, "master"));
    }

    @Test
    void rejectsUnknownRefAndBadSubtrees() {
        commit(module, "master", "m1", "lib/core/A", "a");

        final GxCli.Result unknownRef = gx("add-module", "--git-dir", parent, "--ref", "refs/heads/nope:refs/heads/master", module, "lib");
        assertEquals(1, unknownRef.code());
        assertTrue(unknownRef.err().contains("No such Git reference: 'refs/heads/nope'"), unknownRef.err());
        // No hook is left behind by the failed command, so the ref is checked before any hook is
        // written.
        assertTrue(Files.notExists(parent.resolve("hooks/pre-receive")));

        // Rejected in turn are an empty subtree, a leading slash, a trailing slash and an empty
        // path component in the middle.
        for (String subtree : List.of("", "/lib", "lib/", "lib//core")) {
            final GxCli.Result result = gx("add-module", "--git-dir", parent, "--subtree", subtree, module, "lib");
            assertEquals(1, result.code(), subtree);
            assertTrue(result.err().contains("Incorrect subtree '" + subtree + "'"), result.err());
        }
        // Nothing was recorded and the branch is as it was.
        assertEquals("", git(parent, "for-each-ref", "refs/gx"));
        assertEquals(parentStart, rev(parent, "master"));
    }
}
