/*
 * Checks the sync command under both repository access modes, which are chosen by a system
 * property. A module change reaches the parent, a parent change reaches the module, and edits of
 * the same file on both sides fail without moving either branch. A second test checks that a
 * module turning a directory into a file, over a path that the parent keeps as excluded, is
 * reported as a conflict.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.bare;
import static org.tmatesoft.gitx.cli.GxCli.commit;
import static org.tmatesoft.gitx.cli.GxCli.gx;
import static org.tmatesoft.gitx.cli.GxCli.rev;
import static org.tmatesoft.gitx.cli.GxCli.show;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class GxSyncCommandTest {

    /**
     * This is the system property that selects how repositories are accessed; the values tried
     * here are cmdline and file.
     */
    private static final String ACCESS = "gx.repositoryAccess";

    @AfterEach
    void clearAccessMode() {
        // gx runs in the test JVM, so the property is cleared after each test to keep the chosen
        // mode out of later tests.
        System.clearProperty(ACCESS);
    }

    @ParameterizedTest
    @ValueSource(strings = {"cmdline", "file"})
    void syncsBothWaysAndReportsConflicts(String access, @TempDir Path tmp) {
        System.setProperty(ACCESS, access);
        final Path parent = bare(tmp, "parent.git");
        final Path module = bare(tmp, "module.git");
        commit(parent, "master", "p1", "README", "parent");
        commit(module, "master", "m1", "A", "a");
        assertEquals(0, gx("add-module", "--git-dir", parent, module, "lib").code());

        // module -> parent
        commit(module, "master", "m2", "B", "from module");
        assertSync(0, parent);
        assertEquals("from module", show(parent, "master:lib/B"));

        // parent -> module; the parent commit is written without running the parent's hook
        commit(parent, "master", "p2", "lib/C", "from parent");
        assertSync(0, parent);
        assertEquals("from parent", show(module, "master:C"));

        // Both sides change the same file: the sync fails and both commits stay where they are.
        final String moduleHead = commit(module, "master", "m3", "A", "module side");
        final String parentHead = commit(parent, "master", "p3", "lib/A", "parent side");
        final GxCli.Result conflict = assertSync(1, parent);
        assertTrue(conflict.err().contains("failed to synchronize"), conflict.err());
        assertEquals(moduleHead, rev(module, "master"));
        assertEquals(parentHead, rev(parent, "master"));
    }

    @Test
    void reportsModuleFileOverExcludedParentDirectoryAsConflict(@TempDir Path tmp) {
        final Path parent = bare(tmp, "parent.git");
        final Path module = bare(tmp, "module.git");
        commit(parent, "master", "p1", "README", "parent");
        commit(module, "master", "m1", "d/y", "y");
        // d/sub is excluded, so the parent's lib/d/sub/x stays in the parent only, and the first
        // sync succeeds.
        assertEquals(0, gx("add-module", "--git-dir", parent, "--exclude-path", "d/sub", module, "lib").code());
        commit(parent, "master", "p2", "lib/d/sub/x", "parent only");
        assertSync(0, parent);
        final String parentHead = rev(parent, "master");

        // The module replaces directory d by a file (delete d/y, then the empty d, then write d).
        commit(module, "master", "m2", "d/y", null, "d", null, "d", "file");
        final GxCli.Result conflict = assertSync(1, parent);
        // The parent still holds lib/d/sub/x beneath d, which the module now makes a plain file,
        // so the two trees cannot be joined.
        assertTrue(conflict.err().contains("Exclusion-obstruction conflict"), conflict.err());
        assertEquals(parentHead, rev(parent, "master"));
    }

    /**
     * Runs sync on the parent, asserts the expected exit code with standard error as the failure
     * message, and returns the result.
     */
    private static GxCli.Result assertSync(int code, Path parent) {
        final GxCli.Result result = gx("sync", "--git-dir", parent);
        assertEquals(code, result.code(), result.err());
        return result;
    }
}
