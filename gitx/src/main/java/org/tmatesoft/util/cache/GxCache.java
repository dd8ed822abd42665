package org.tmatesoft.util.cache;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

/**
 * A cache bounded by the total size of its entries, as measured by the estimator. Adding an entry
 * evicts the oldest entries while the total exceeds the limit; the newest entry always stays, even
 * when it alone exceeds the limit.
 */
public class GxCache<T> {

    @NotNull
    private final GxSizeEstimator<T> estimator;
    private final long limit;
    @NotNull
    private final Deque<GxCacheEntry<T>> entries;
    private long size;

    public GxCache(@NotNull GxSizeEstimator<T> estimator, long limit) {
        this.estimator = estimator;
        this.limit = limit;
        this.entries = new ArrayDeque<>();
    }

    @NotNull
    public synchronized GxCacheEntry<T> add(@NotNull T data) {
        final GxCacheEntry<T> entry = new GxCacheEntry<>(data, estimator.estimate(data));
        entries.addLast(entry);
        size += entry.getSize();
        while (size > limit && entries.peekFirst() != entry) {
            final GxCacheEntry<T> oldest = entries.removeFirst();
            size -= oldest.getSize();
            oldest.evict();
        }
        return entry;
    }
}
