/*
 * Drains a command scheduler: each command it returns is run against the object factory and its
 * result published to the monitor, until the scheduler returns null.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxFetch {
    @NotNull private final GxSyncCommandScheduler scheduler;
    @NotNull private final GxCommandObjectFactory objectFactory;

    public static void run(
        @NotNull GxProgressMonitor monitor,
        @NotNull GxSyncCommandScheduler scheduler,
        @NotNull GxCommandObjectFactory objectFactory
    ) {
        new GxFetch(scheduler, objectFactory).run(monitor);
    }

    public GxFetch(
        @NotNull GxSyncCommandScheduler scheduler,
        @NotNull GxCommandObjectFactory objectFactory
    ) {
        this.scheduler = scheduler;
        this.objectFactory = objectFactory;
    }

    public void run(GxProgressMonitor monitor) {
        while (true) {
            // The loop ends only on a null command; an exception thrown by a command stops it with
            // later commands never requested.
            GxSyncCommand command = scheduler.nextCommand();
            if (command == null) {
                // no more commands scheduled
                return;
            }
            GxCommandResult result = command.run(objectFactory, monitor);
            monitor.publish(result);
        }
    }
}
