package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;

/**
 * A process, such as git, ended with a non-zero exit code.
 */
public class GxExitCodeException extends GxException {
    private final int exitCode;

    public GxExitCodeException(int exitCode, @NotNull String message) {
        super("%s", message);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
