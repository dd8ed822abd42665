package org.tmatesoft.util.cache;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the cost of one cache entry, in the units of the {@link GxCache} limit.
 */
public interface GxSizeEstimator<T> {

    long estimate(@NotNull T data);
}
