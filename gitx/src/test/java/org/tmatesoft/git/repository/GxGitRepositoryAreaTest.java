package org.tmatesoft.git.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GxGitRepositoryAreaTest {

    @Test
    void findsRepositoryUpwardsAndStopsAtCeiling(@TempDir Path tmp) throws Exception {
        final Path work = tmp.resolve("work");
        Git.init().setDirectory(work.toFile()).call().close();
        final Path bare = tmp.resolve("bare.git");
        Git.init().setBare(true).setDirectory(bare.toFile()).call().close();
        final Path deep = Files.createDirectories(work.resolve("a/b"));

        // A working tree is found through its ".git" directory, a bare repository as itself.
        assertEquals(work.resolve(".git"), GxGitRepositoryArea.findGitRepository(deep, List.of(tmp)));
        assertEquals(bare, GxGitRepositoryArea.findGitRepository(bare.resolve("refs/heads"), List.of(tmp)));
        // The search never moves up into a ceiling directory, so "work" is not examined.
        assertNull(GxGitRepositoryArea.findGitRepository(deep, List.of(work)));
    }
}
