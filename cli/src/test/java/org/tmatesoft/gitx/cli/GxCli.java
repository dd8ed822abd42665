package org.tmatesoft.gitx.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import picocli.CommandLine;

/**
 * Runs gx commands the way GitXCommand runs them, and prepares bare repositories with the git
 * executable for the CLI tests.
 */
final class GxCli {

    /** Exit code and captured output of a command. */
    record Result(int code, String out, String err) {
        List<String> outLines() {
            return out.lines().map(String::stripTrailing).toList();
        }
    }

    private GxCli() {
    }

    /** Runs gx in this process with System.out and System.err captured. */
    static Result gx(Object... args) {
        final PrintStream oldOut = System.out;
        final PrintStream oldErr = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            final String[] strings = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
            final int code = new CommandLine(new GitXCommand()).execute(strings);
            System.out.flush();
            System.err.flush();
            return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    /** Runs a process in the directory, with a git identity in its environment. */
    static Result run(Path dir, Object... command) {
        final List<String> strings = new ArrayList<>();
        for (Object arg : command) {
            strings.add(String.valueOf(arg));
        }
        final ProcessBuilder builder = new ProcessBuilder(strings).directory(dir.toFile());
        final Map<String, String> env = builder.environment();
        env.put("GIT_AUTHOR_NAME", "Test");
        env.put("GIT_AUTHOR_EMAIL", "test@example.com");
        env.put("GIT_COMMITTER_NAME", "Test");
        env.put("GIT_COMMITTER_EMAIL", "test@example.com");
        try {
            final Path outFile = Files.createTempFile("gx-test", ".out");
            final Path errFile = Files.createTempFile("gx-test", ".err");
            try {
                final Process process = builder.redirectOutput(outFile.toFile()).redirectError(errFile.toFile()).start();
                process.getOutputStream().close();
                final int code = process.waitFor();
                return new Result(code, Files.readString(outFile), Files.readString(errFile));
            } finally {
                Files.delete(outFile);
                Files.delete(errFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs git in the directory and returns its trimmed output; fails the test on a non-zero exit. */
    static String git(Path dir, Object... args) {
        final Object[] command = new Object[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        final Result result = run(dir, command);
        assertEquals(0, result.code(), () -> "git " + Arrays.toString(args) + ": " + result.err());
        return result.out().strip();
    }

    /** A new bare repository DIR/NAME whose HEAD is master. */
    static Path bare(Path dir, String name) {
        git(dir, "init", "-q", "--bare", name);
        final Path repository = dir.resolve(name);
        git(repository, "symbolic-ref", "HEAD", "refs/heads/master");
        return repository;
    }

    /**
     * Commits on top of BRANCH of the bare repository (starting it when missing) and moves BRANCH
     * to the commit by a fetch, so the repository's hooks do not run. pathsAndContents are pairs
     * of a path and its new content; a null content deletes the file. Returns the commit id.
     */
    static String commit(Path bare, String branch, String message, String... pathsAndContents) {
        try {
            final Path work = Files.createTempDirectory(bare.getParent(), "work");
            git(work, "init", "-q");
            final String ref = "refs/heads/" + branch;
            if (run(bare, "git", "rev-parse", "-q", "--verify", ref).code() == 0) {
                git(work, "fetch", "-q", bare, ref);
                git(work, "checkout", "-q", "FETCH_HEAD");
            }
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                final Path file = work.resolve(pathsAndContents[i]);
                if (pathsAndContents[i + 1] == null) {
                    Files.delete(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.writeString(file, pathsAndContents[i + 1]);
                }
            }
            git(work, "add", "-A");
            git(work, "commit", "-q", "-m", message);
            git(bare, "fetch", "-q", work, "HEAD:" + ref);
            return git(bare, "rev-parse", ref);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The paths of all files in the tree of REV. */
    static List<String> files(Path bare, String rev) {
        return git(bare, "ls-tree", "-r", "--name-only", rev).lines().toList();
    }

    static String show(Path bare, String revAndPath) {
        return git(bare, "show", revAndPath);
    }

    static String rev(Path bare, String rev) {
        return git(bare, "rev-parse", rev);
    }
}
