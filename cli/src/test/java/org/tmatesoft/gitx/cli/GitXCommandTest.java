/*
 * Checks the top-level output of the command line, run in this process through GxCli.gx. --version
 * prints one non-blank line, and --help names every listed command but neither install nor
 * uninstall. The add-module help shows the same options whether it is reached through the help
 * command or through the --help flag.
 */
package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tmatesoft.gitx.cli.GxCli.gx;

import java.util.List;

import org.junit.jupiter.api.Test;

class GitXCommandTest {

    @Test
    void printsVersionAndHelp() {
        final GxCli.Result version = gx("--version");
        assertEquals(0, version.code());
        final List<String> versionLines = version.outLines();
        assertEquals(1, versionLines.size(), version.out());
        assertFalse(versionLines.get(0).isBlank());

        // The full description lists the commands but not the hidden install and uninstall.
        final GxCli.Result help = gx("--help");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("X-Modules"), help.out());
        for (String command : List.of("add-module", "delete-module", "status", "sync", "demo")) {
            // The name must be followed by a space or a comma, so a line for some other command
            // that only begins with the same letters does not count as a match.
            assertTrue(help.outLines().stream().anyMatch(line -> line.matches("  " + command + "[ ,].*")), command);
        }
        assertTrue(help.outLines().stream().noneMatch(line -> line.startsWith("  install") || line.startsWith("  uninstall")));

        // "gx help COMMAND" and "gx COMMAND --help" print the same command options.
        final GxCli.Result helpAddModule = gx("help", "add-module");
        assertEquals(0, helpAddModule.code());
        for (String option : List.of("--subtree", "--merge-type", "--squash-rule", "--pull-only", "--exclude-path", "--ref", "--no-sync", "--git-dir")) {
            assertTrue(helpAddModule.out().contains(option), option);
        }
        assertEquals(helpAddModule.out(), gx("add-module", "--help").out());
    }
}
