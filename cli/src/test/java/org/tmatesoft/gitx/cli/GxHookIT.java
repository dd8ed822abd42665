/*
 * Runs the packaged jar as a separate java process started in the temporary folder. One test
 * installs over an existing user hook and adds a module. It then pushes through a clone, so the
 * installed pre-receive hook forwards the change to the module and refuses a later conflicting
 * push, and finally it uninstalls and expects the user hook to be restored. The other test builds
 * the split-monorepo demo under a relative folder and checks that a push to an app repository
 * reaches the monorepo.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.bare;
import static org.tmatesoft.gitx.cli.GxCli.commit;
import static org.tmatesoft.gitx.cli.GxCli.git;
import static org.tmatesoft.gitx.cli.GxCli.rev;
import static org.tmatesoft.gitx.cli.GxCli.run;
import static org.tmatesoft.gitx.cli.GxCli.show;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged gx.jar as users do: install, uninstall, and pushes handled by the installed
 * pre-receive hook. Run by maven-failsafe after package.
 */
class GxHookIT {

    /**
     * The path is resolved against the working directory of the test run, so the jar must already
     * have been built under target before these tests start.
     */
    private static final Path GX_JAR = Paths.get("target/gx.jar").toAbsolutePath();

    @Test
    void hookSendsPushesToModuleAndRefusesConflicts(@TempDir Path tmp) throws Exception {
        assertTrue(Files.isRegularFile(GX_JAR), GX_JAR + " is built by 'mvn package'");
        final Path parent = bare(tmp, "parent.git");
        final Path module = bare(tmp, "module.git");
        commit(parent, "master", "p1", "README", "parent");
        commit(module, "master", "m1", "A", "a");
        // A hook of the user's own, which keeps the input it is given.
        final String userHook = "#!/bin/sh\ncat > user-hook-input\n";
        final Path hook = parent.resolve("hooks/pre-receive");
        Files.writeString(hook, userHook);
        // Git runs only hooks that are executable, so the mode bits are set explicitly.
        Files.setPosixFilePermissions(hook, PosixFilePermissions.fromString("rwxr-xr-x"));

        // This gx is the private helper at the end of the class, not GxCli.gx, so install runs in
        // a child process.
        final GxCli.Result install = gx(tmp, "install", parent);
        assertEquals(0, install.code(), install.err());
        assertTrue(install.out().contains("Binaries installed, version: "), install.out());
        // Install keeps the user's hook as user-pre-receive and puts its own hook in its place;
        // the input check after the first push shows that the user hook still runs.
        assertEquals(userHook, Files.readString(parent.resolve("hooks/user-pre-receive")));
        assertTrue(Files.readString(hook).contains("GxPreReceiveHook"));
        final Path lib = parent.resolve("gx/lib");
        assertTrue(Files.isRegularFile(lib.resolve(".files")));
        assertTrue(Files.isRegularFile(lib.resolve("version.properties")));
        try (var jars = Files.list(lib)) {
            // Exactly one jar is installed, next to its file list and version properties.
            assertEquals(1, jars.filter(path -> path.toString().endsWith(".jar")).count());
        }
        final GxCli.Result reinstall = gx(tmp, "install", parent);
        // Installing the same jar a second time still replaces the binaries and reports that it
        // did so.
        assertTrue(reinstall.out().contains("Installed binaries replaced in spite of having the same version"), reinstall.out());

        assertEquals(0, gx(tmp, "add-module", "--git-dir", parent, module, "lib").code());

        // A push that changes the module directory reaches the module repository.
        final Path clone = tmp.resolve("clone");
        git(tmp, "clone", "-q", parent, clone);
        Files.writeString(clone.resolve("lib/A"), "from parent");
        git(clone, "commit", "-q", "-am", "p2");
        // Unlike commit(), which moves branches by fetch, this push runs the installed hook, which
        // is what carries the change into the module.
        git(clone, "push", "-q", "origin", "master");
        assertEquals("from parent", show(module, "master:A"));
        assertTrue(Files.readString(parent.resolve("user-hook-input")).contains("refs/heads/master"));
        // The installed fat jar writes the components' versions as gx.jar does.
        assertFalse(git(parent, "log", "-1", "--format=%s", "refs/gx/metadata").contains("remove version"));
        assertTrue(show(parent, "refs/gx/metadata:version").contains("[component \"org.tmatesoft.git\"]"));

        // The module repository changed the same file meanwhile: the push is refused.
        commit(module, "master", "m2", "A", "from module");
        final String parentHead = rev(parent, "master");
        Files.writeString(clone.resolve("lib/A"), "from parent again");
        git(clone, "commit", "-q", "-am", "p3");
        final GxCli.Result conflict = run(clone, "git", "push", "origin", "master");
        assertNotEquals(0, conflict.code());
        assertTrue(conflict.err().contains("Conflict happened while synchronization."), conflict.err());
        // The refused push leaves both repositories unchanged.
        assertEquals(parentHead, rev(parent, "master"));
        assertEquals("from module", show(module, "master:A"));

        final GxCli.Result uninstall = gx(tmp, "uninstall", parent);
        assertEquals(0, uninstall.code(), uninstall.err());
        assertEquals(userHook, Files.readString(hook));
        assertFalse(Files.exists(parent.resolve("hooks/user-pre-receive")));
    }

    @Test
    void splitMonorepoDemoInRelativeFolderAcceptsPushes(@TempDir Path tmp) throws Exception {
        // The folder s1 is relative and resolves against tmp, the working directory of the child
        // process; the push below checks that the repositories created there still accept pushes.
        final GxCli.Result demo = gx(tmp, "demo", "--scenario", "split-monorepo", "s1");
        assertEquals(0, demo.code(), demo.err());
        final Path clone = tmp.resolve("clone");
        git(tmp, "clone", "-q", tmp.resolve("s1/app1.git"), clone);
        Files.writeString(clone.resolve("app1/main.c"), "from app1");
        git(clone, "commit", "-q", "-am", "change");
        git(clone, "push", "-q", "origin", "master");
        assertEquals("from app1", show(tmp.resolve("s1/monorepo.git"), "master:app1/main.c"));
    }

    private static GxCli.Result gx(Path dir, Object... args) {
        final Object[] command = new Object[args.length + 3];
        // The jar is started with the java binary of the JVM running the tests.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java");
        command[1] = "-jar";
        command[2] = GX_JAR;
        System.arraycopy(args, 0, command, 3, args.length);
        return run(dir, command);
    }
}
