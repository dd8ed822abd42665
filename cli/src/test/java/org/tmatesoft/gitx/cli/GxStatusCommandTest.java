/*
 * Follows one module through its life and checks the lines printed by status after each step:
 * scheduled by add-module --no-sync, synced, synced again, deleted with --no-sync, and added again
 * at the root. Each line holds a one-character mark, the module path, the module URL and branch,
 * and, once synced, the module commit id. The verbose form adds the mode, the merge type and the
 * squash rule. An unknown ref or commit ends with exit code 1.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.bare;
import static org.tmatesoft.gitx.cli.GxCli.commit;
import static org.tmatesoft.gitx.cli.GxCli.gx;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxStatusCommandTest {

    @Test
    void marksScheduledSyncedAndDeletedModules(@TempDir Path tmp) {
        final Path parent = bare(tmp, "parent.git");
        final Path module = bare(tmp, "module.git");
        commit(parent, "master", "p1", "README", "parent");
        final String firstModuleCommit = commit(module, "master", "m1", "A", "a");
        // This is the middle part shared by every status line below; only the leading mark and the
        // trailing commit id vary.
        final String line = "lib " + module + " refs/heads/master";

        assertEquals(0, gx("add-module", "--no-sync", "--git-dir", parent, module, "lib").code());
        // A '+' marks a module that was added but not yet synced, so no module commit is shown.
        assertEquals(List.of("Status for refs/heads/master:", "+ " + line), status(parent));

        assertEquals(0, gx("sync", "--git-dir", parent).code());
        assertEquals(List.of("Status for refs/heads/master:", "  " + line + " " + firstModuleCommit), status(parent));
        final GxCli.Result verbose = gx("st", "-v", "--git-dir", parent);
        // The st alias with -v appends the mode, merge type and squash rule that this module got
        // from add-module without options.
        assertEquals(List.of("Status for refs/heads/master:", "  " + line + " " + firstModuleCommit + " pull+push merge never"), verbose.outLines());

        // At an older COMMIT of a short-named REF, the module commit synced then is shown.
        final String secondModuleCommit = commit(module, "master", "m2", "A", "a2");
        assertEquals(0, gx("sync", "--git-dir", parent).code());
        assertEquals(List.of("Status for refs/heads/master:", "  " + line + " " + secondModuleCommit), status(parent));
        // The short name master is resolved to refs/heads/master, as the header shows, and
        // master~1 is the parent commit left by the first sync, so status there shows the module
        // commit synced at that time.
        assertEquals(List.of("Status for refs/heads/master:", "  " + line + " " + firstModuleCommit), status(parent, "master", "master~1"));

        assertEquals(0, gx("delete-module", "--no-sync", "--git-dir", parent, "master", "lib").code());
        // A '-' marks a module scheduled for deletion, and the line keeps the last synced module
        // commit.
        assertEquals(List.of("Status for refs/heads/master:", "- " + line + " " + secondModuleCommit), status(parent));

        // A module scheduled at the root is stored with no path and pairs by the root path.
        assertEquals(0, gx("add-module", "--no-sync", "--git-dir", parent, module, "/").code());
        // The two spaces after '+' are the mark's separator followed by an empty path, so the root
        // module is printed with no path at all.
        assertEquals(List.of("Status for refs/heads/master:", "+  " + module + " refs/heads/master", "- " + line + " " + secondModuleCommit), status(parent));

        final GxCli.Result unknownRef = gx("status", "--git-dir", parent, "refs/heads/nope");
        assertEquals(1, unknownRef.code());
        assertTrue(unknownRef.err().contains("Cannot resolve reference 'refs/heads/nope'"), unknownRef.err());
        final GxCli.Result unknownCommit = gx("status", "--git-dir", parent, "master", "nope");
        assertEquals(1, unknownCommit.code());
        assertTrue(unknownCommit.err().contains("Cannot resolve 'nope' to commit id"), unknownCommit.err());
    }

    /**
     * Runs status with an optional ref and commit, asserts success with standard error as the
     * failure message, and returns the output lines.
     */
    private static List<String> status(Path parent, String... refAndCommit) {
        final Object[] args = new Object[3 + refAndCommit.length];
        args[0] = "status";
        args[1] = "--git-dir";
        args[2] = parent;
        System.arraycopy(refAndCommit, 0, args, 3, refAndCommit.length);
        final GxCli.Result result = gx(args);
        assertEquals(0, result.code(), result.err());
        return result.outLines();
    }
}
