package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * A line of user-visible output; {@link #toString()} gives its text.
 */
public class GxOutputMessage {

    @NotNull
    private final String message;
    private final boolean error;

    public GxOutputMessage(@NotNull String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    /**
     * True for an error message.
     */
    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return message;
    }
}
