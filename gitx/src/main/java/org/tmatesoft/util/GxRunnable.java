package org.tmatesoft.util;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.event.GxProgressMonitor;

/**
 * One operation driven by a progress monitor.
 */
public interface GxRunnable {

    /**
     * The shared no-op runnable.
     */
    GxRunnable NULL = monitor -> {
    };

    void run(@NotNull GxProgressMonitor monitor);
}
