/*
 * Pairs an activity with the RuntimeException or Error that ended it; run publishes this after
 * stopping the clock, then rethrows the error.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * Published by {@link GxProgressMonitor} when an activity ended with an exception.
 */
public class GxActivityFailedEvent<T extends GxActivity> {

    @NotNull
    private final T activity;
    @NotNull
    private final Throwable error;

    public GxActivityFailedEvent(@NotNull T activity, @NotNull Throwable error) {
        this.activity = activity;
        this.error = error;
    }

    @NotNull
    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // The error's toString also shows its class name.
        return activity + " failed: " + error;
    }
}
