/*
 * Runs the demo command into temporary folders and checks the repositories it creates by comparing
 * ids from git rev-parse. The default scenario puts both libraries and the app into the parent
 * repository, and the split-monorepo scenario gives each app repository the matching folder of the
 * monorepo. The --repos-only option prints the add-module commands without running them, and a
 * folder that is not empty is refused.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.files;
import static org.tmatesoft.gitx.cli.GxCli.gx;
import static org.tmatesoft.gitx.cli.GxCli.rev;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxDemoCommandTest {

    @Test
    void productRepoHoldsTheThreeModules(@TempDir Path tmp) {
        final Path dir = tmp.resolve("demo");
        assertEquals(0, gx("demo", dir).code());
        for (String module : List.of("libraryA", "libraryB", "app")) {
            // Equal tree ids prove that each module's whole master tree sits unchanged in the
            // parent master under the folder of the same name.
            assertEquals(rev(dir.resolve(module + ".git"), "master^{tree}"), rev(dir.resolve("parent.git"), "master:" + module), module);
        }
    }

    @Test
    void splitMonorepoGivesEachAppItsFolder(@TempDir Path tmp) {
        assertEquals(0, gx("demo", "--scenario", "split-monorepo", tmp).code());
        for (String app : List.of("app1", "app2", "app3")) {
            // Each app repository keeps its content under its own folder name rather than at its
            // root, so the same path names the same tree on both sides.
            assertEquals(rev(tmp.resolve("monorepo.git"), "master:" + app), rev(tmp.resolve(app + ".git"), "master:" + app), app);
        }
    }

    @Test
    void reposOnlyPrintsCommandsAndNonEmptyDirIsRefused(@TempDir Path tmp) {
        final GxCli.Result reposOnly = gx("demo", "--repos-only", tmp);
        assertEquals(0, reposOnly.code(), reposOnly.err());
        final Path libraryA = tmp.resolve("libraryA.git").toAbsolutePath();
        assertTrue(reposOnly.out().contains("\tgx add-module --merge-type MERGE --squash-rule NEVER " + libraryA + " libraryA\n"), reposOnly.out());
        // No path starting with libraryA/ exists in the parent master, which shows that the
        // printed command was not run.
        assertTrue(files(tmp.resolve("parent.git"), "master").stream().noneMatch(path -> path.startsWith("libraryA/")));

        // The folder now holds the repositories from the run above, so a second demo there is
        // refused.
        final GxCli.Result again = gx("demo", tmp);
        assertEquals(1, again.code());
        assertTrue(again.err().contains("already exists and is not an empty directory"), again.err());
    }
}
