/*
 * Adds a module at lib and then drives delete-module through three outcomes. An unknown path fails
 * and lists the valid module paths, and the real path removes lib from master. Repeating the
 * deletion then fails because master has no modules left.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.bare;
import static org.tmatesoft.gitx.cli.GxCli.commit;
import static org.tmatesoft.gitx.cli.GxCli.files;
import static org.tmatesoft.gitx.cli.GxCli.gx;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxDeleteModuleCommandTest {

    @Test
    void removesModuleDirectoryAndNamesValidPaths(@TempDir Path tmp) {
        final Path parent = bare(tmp, "parent.git");
        final Path module = bare(tmp, "module.git");
        commit(parent, "master", "p1", "README", "parent");
        commit(module, "master", "m1", "A", "a");
        assertEquals(0, gx("add-module", "--git-dir", parent, module, "lib").code());

        final GxCli.Result unknownPath = gx("delete-module", "--git-dir", parent, "master", "nope");
        assertEquals(1, unknownPath.code());
        // The message is matched exactly, including its newlines and tab, so any change in how the
        // valid paths are listed breaks this assertion.
        assertTrue(unknownPath.err().contains("Cannot find module at path 'nope' on branch 'master'\nValid modules paths are:\n\tlib\n"), unknownPath.err());

        final GxCli.Result delete = gx("delete-module", "--git-dir", parent, "master", "lib");
        assertEquals(0, delete.code(), delete.err());
        assertEquals(List.of("README"), files(parent, "master"));

        // The same path that succeeded before now fails with a different message, because the
        // branch has no modules at all rather than merely a wrong path.
        final GxCli.Result noModules = gx("delete-module", "--git-dir", parent, "master", "lib");
        assertEquals(1, noModules.code());
        assertTrue(noModules.err().contains("There're no modules on that branch"), noModules.err());
    }
}
