package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * Published by {@link GxProgressMonitor} when an activity was cancelled, that is ended by a
 * {@link java.util.concurrent.CancellationException}.
 */
public class GxActivityCancelledEvent<T extends GxActivity> {

    @NotNull
    private final T activity;
    @NotNull
    private final Throwable cancelException;

    public GxActivityCancelledEvent(@NotNull T activity, @NotNull Throwable cancelException) {
        this.activity = activity;
        this.cancelException = cancelException;
    }

    @NotNull
    public Throwable getCancelException() {
        return cancelException;
    }

    @Override
    public String toString() {
        return activity + " cancelled: " + cancelException.getMessage();
    }
}
