/*
 * Builds the project's unchecked exception, formatting messages with GxUtil.format in the English
 * locale, and turns other throwables into it through wrap.
 */
package org.tmatesoft.util.error;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.GxUtil;

/**
 * The project-wide unchecked exception. The message constructor sets no cause, so subclasses may
 * still call {@link #initCause(Throwable)}.
 */
public class GxException extends RuntimeException {

    public GxException(@NotNull String format, Object... args) {
        super(GxUtil.format(format, args));
    }

    public GxException(Throwable cause, @NotNull String format, Object... args) {
        super(GxUtil.format(format, args), cause);
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable cause) {
        // The one-argument wrap hands back an existing GxException as it is, keeping its message
        // and stack.
        if (cause instanceof GxException) {
            return (GxException) cause;
        }
        // A cause without a message uses its toString instead.
        return new GxException(cause, "%s", String.valueOf(cause.getMessage() == null ? cause : cause.getMessage()));
    }

    @NotNull
    public static GxException wrap(@NotNull Throwable cause, @NotNull String format, Object... args) {
        return new GxException(cause, format, args);
    }
}
