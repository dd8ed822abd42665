package org.tmatesoft.util.cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A handle on data held by a {@link GxCache}; the data is gone once the cache has evicted it.
 */
public class GxCacheEntry<T> {

    @Nullable
    private volatile T data;
    private final long size;

    GxCacheEntry(@NotNull T data, long size) {
        this.data = data;
        this.size = size;
    }

    /**
     * The cached data, or null once the entry has been evicted.
     */
    @Nullable
    public T getData() {
        return data;
    }

    long getSize() {
        return size;
    }

    void evict() {
        data = null;
    }
}
