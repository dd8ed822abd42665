/*
 * Holds the finished activity; GxProgressMonitor publishes it after stopping the activity's clock,
 * so listeners reading getDurationString get the whole duration.
 */
package org.tmatesoft.util.event;

import org.jetbrains.annotations.NotNull;

/**
 * Published by {@link GxProgressMonitor} when an activity has completed.
 */
public class GxActivityCompletedEvent<T extends GxActivity> {

    @NotNull
    private final T activity;

    public GxActivityCompletedEvent(@NotNull T activity) {
        this.activity = activity;
    }

    @NotNull
    public T getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return activity + " completed";
    }
}
