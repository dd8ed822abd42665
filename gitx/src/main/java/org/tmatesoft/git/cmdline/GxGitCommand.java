package org.tmatesoft.git.cmdline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;

/**
 * A git process, or a pipeline of them, run against one repository each. The repository is passed
 * as {@code --git-dir}; the variables that would point git at another repository or object
 * directory (including those git sets for hooks) are removed from the inherited environment.
 */
public class GxGitCommand {

    private static final Logger LOG = LoggerFactory.getLogger(GxGitCommand.class);

    private static final List<String> REMOVED_ENVIRONMENT = Collections.unmodifiableList(Arrays.asList(
            "GIT_DIR", "GIT_WORK_TREE", "GIT_INDEX_FILE",
            "GIT_OBJECT_DIRECTORY", "GIT_ALTERNATE_OBJECT_DIRECTORIES", "GIT_QUARANTINE_PATH"));

    @NotNull
    private final String gitExecutable;
    @NotNull
    private final Path gitDirectory;
    @NotNull
    private final List<String> arguments;
    /**
     * The command whose output feeds this one, or null for the first command of a pipeline.
     */
    @Nullable
    private final GxGitCommand upstream;

    public GxGitCommand(@NotNull String gitExecutable, @NotNull Path gitDirectory) {
        this(gitExecutable, gitDirectory, null);
    }

    private GxGitCommand(@NotNull String gitExecutable, @NotNull Path gitDirectory, @Nullable GxGitCommand upstream) {
        this.gitExecutable = gitExecutable;
        this.gitDirectory = gitDirectory;
        this.arguments = new ArrayList<>();
        this.upstream = upstream;
    }

    /**
     * Appends arguments to this command and returns it.
     */
    @NotNull
    public GxGitCommand command(@NotNull String... args) {
        Collections.addAll(arguments, args);
        return this;
    }

    /**
     * Starts a new command on the local repository at the URL whose standard input is this
     * command's standard output. Later {@link #command} calls on the result configure the new
     * command; call or start the last command of the pipeline.
     */
    @NotNull
    public GxGitCommand pipe(@NotNull GxUrl repositoryUrl) {
        final Path path = repositoryUrl.getLocalPath();
        if (path == null) {
            throw new GxException("Not a local repository: %s", repositoryUrl);
        }
        return new GxGitCommand(gitExecutable, path, this);
    }

    /**
     * Runs the command with empty input and returns its output. A non-zero exit code throws
     * {@link GxExitCodeException} with the error output in its message.
     */
    @NotNull
    public byte[] call() throws GxExitCodeException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final int exitCode = call(GxUtil.DUMMY_IN, out, err);
        if (exitCode != 0) {
            throw new GxExitCodeException(exitCode, failureMessage(exitCode, GxUtil.decode(err.toByteArray())));
        }
        return out.toByteArray();
    }

    /**
     * Runs the command feeding it the input and copying its output and error output to the
     * streams, none of which is closed. Returns the exit code, that of the first failed process
     * for a pipeline.
     */
    public int call(@NotNull InputStream in, @NotNull OutputStream out, @NotNull OutputStream err) throws GxException {
        final List<Process> processes = startProcesses(ProcessBuilder.Redirect.PIPE, ProcessBuilder.Redirect.PIPE, ProcessBuilder.Redirect.PIPE);
        final List<Thread> pumps = new ArrayList<>();
        for (Process process : processes) {
            pumps.add(pump(process.getErrorStream(), err, false));
        }
        pumps.add(pump(in, processes.get(0).getOutputStream(), true));
        try {
            processes.get(processes.size() - 1).getInputStream().transferTo(out);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        return waitFor(processes, pumps);
    }

    /**
     * Starts the command and returns at once.
     *
     * @param input  true to write the standard input through {@link GitProcess#getInput()};
     *               otherwise it is empty
     * @param output true to pass the standard output to this process's own; otherwise it is
     *               discarded
     * @param error  true to pass the error output to this process's own; otherwise it is kept for
     *               the failure message
     */
    @NotNull
    public GitProcess start(boolean input, boolean output, boolean error) throws GxException {
        final List<Process> processes = startProcesses(ProcessBuilder.Redirect.PIPE,
                output ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.DISCARD,
                error ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.PIPE);
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final List<Thread> pumps = new ArrayList<>();
        if (!error) {
            for (Process process : processes) {
                pumps.add(pump(process.getErrorStream(), err, false));
            }
        }
        final GitProcess gitProcess = new GitProcess(processes, pumps, err);
        if (!input) {
            GxUtil.close(processes.get(0).getOutputStream());
        }
        return gitProcess;
    }

    /**
     * A started command. Closing its input, or the process itself, waits for every process of the
     * pipeline and throws {@link GxExitCodeException} if one of them failed.
     */
    public final class GitProcess implements AutoCloseable {

        @NotNull
        private final List<Process> processes;
        @NotNull
        private final List<Thread> pumps;
        @NotNull
        private final ByteArrayOutputStream err;
        @NotNull
        private final OutputStream input;
        private boolean closed;

        private GitProcess(@NotNull List<Process> processes, @NotNull List<Thread> pumps, @NotNull ByteArrayOutputStream err) {
            this.processes = processes;
            this.pumps = pumps;
            this.err = err;
            final OutputStream stdin = processes.get(0).getOutputStream();
            this.input = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    stdin.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    stdin.write(b, off, len);
                }

                @Override
                public void flush() throws IOException {
                    stdin.flush();
                }

                @Override
                public void close() {
                    GitProcess.this.close();
                }
            };
        }

        /**
         * The standard input of the first process.
         */
        @NotNull
        public OutputStream getInput() {
            return input;
        }

        @Override
        public synchronized void close() throws GxExitCodeException {
            if (closed) {
                return;
            }
            closed = true;
            IOException closeFailure = null;
            try {
                processes.get(0).getOutputStream().close();
            } catch (IOException e) {
                closeFailure = e;
            }
            final int exitCode = waitFor(processes, pumps);
            if (exitCode != 0) {
                final String message;
                synchronized (err) {
                    message = GxUtil.decode(err.toByteArray());
                }
                throw new GxExitCodeException(exitCode, failureMessage(exitCode, message));
            }
            if (closeFailure != null) {
                throw GxException.wrap(closeFailure);
            }
        }
    }

    @NotNull
    private List<Process> startProcesses(@NotNull ProcessBuilder.Redirect input, @NotNull ProcessBuilder.Redirect output, @NotNull ProcessBuilder.Redirect error) {
        final List<GxGitCommand> chain = new ArrayList<>();
        for (GxGitCommand command = this; command != null; command = command.upstream) {
            chain.add(0, command);
        }
        final List<ProcessBuilder> builders = new ArrayList<>();
        for (int i = 0; i < chain.size(); i++) {
            final ProcessBuilder builder = chain.get(i).createProcessBuilder();
            builder.redirectInput(i == 0 ? input : ProcessBuilder.Redirect.PIPE);
            builder.redirectOutput(i == chain.size() - 1 ? output : ProcessBuilder.Redirect.PIPE);
            builder.redirectError(error);
            builders.add(builder);
        }
        LOG.debug("running {}", this);
        try {
            return ProcessBuilder.startPipeline(builders);
        } catch (IOException e) {
            throw GxException.wrap(e, "Failed to run '%s': %s", this, e.getMessage());
        }
    }

    @NotNull
    private ProcessBuilder createProcessBuilder() {
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(gitExecutable);
        commandLine.add("--git-dir=" + gitDirectory);
        commandLine.addAll(arguments);
        final ProcessBuilder builder = new ProcessBuilder(commandLine);
        final Map<String, String> environment = builder.environment();
        REMOVED_ENVIRONMENT.forEach(environment::remove);
        return builder;
    }

    /**
     * Copies the stream in a daemon thread; broken pipes are ignored, as the process reports its
     * own failure.
     */
    @NotNull
    private static Thread pump(@NotNull InputStream from, @NotNull OutputStream to, boolean closeTarget) {
        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[8192];
            try {
                for (int read = from.read(buffer); read >= 0; read = from.read(buffer)) {
                    synchronized (to) {
                        to.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                LOG.debug("stream copy ended: {}", e.getMessage());
            } finally {
                if (closeTarget) {
                    GxUtil.close(to);
                }
            }
        }, "git-stream-pump");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static int waitFor(@NotNull List<Process> processes, @NotNull List<Thread> pumps) {
        int exitCode = 0;
        try {
            for (Process process : processes) {
                final int code = process.waitFor();
                if (exitCode == 0) {
                    exitCode = code;
                }
            }
            for (Thread pump : pumps) {
                pump.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            processes.forEach(Process::destroy);
            throw GxException.wrap(e);
        }
        return exitCode;
    }

    @NotNull
    private String failureMessage(int exitCode, @NotNull String errorOutput) {
        return GxUtil.format("'%s' failed with exit code %d%s", this, exitCode, errorOutput.isBlank() ? "" : ": " + errorOutput.trim());
    }

    @Override
    public String toString() {
        final String command = "git --git-dir=" + gitDirectory + arguments.stream().map(arg -> " " + arg).collect(Collectors.joining());
        return upstream == null ? command : upstream + " | " + command;
    }
}
