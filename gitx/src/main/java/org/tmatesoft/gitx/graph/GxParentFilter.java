/*
 * Predicate deciding whether the parent at position idx of a graph object is accepted. Its and and
 * or mirror GxMappingFilter: identity checks against ANY and NONE short-circuit before a
 * GxCompositeFilter is built.
 */
package org.tmatesoft.gitx.graph;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GxParentFilter {

    GxParentFilter ANY = (object, parent, idx) -> true;
    GxParentFilter NONE = (object, parent, idx) -> false;

    boolean accept(@NotNull GxGraphObject object, @NotNull GxGraphObject parent, int idx);

    @NotNull
    default GxParentFilter and(@Nullable GxParentFilter filter) {
        // Null counts as ANY for and, and as NONE for or; unlike GxMappingFilter, no inverse is
        // offered.
        if (filter == null || filter == ANY) {
            return this;
        }
        if (this == ANY) {
            return filter;
        }
        if (this == NONE || filter == NONE) {
            return NONE;
        }
        return GxCompositeFilter.and(this, filter);
    }

    @NotNull
    default GxParentFilter or(@Nullable GxParentFilter filter) {
        if (filter == null || filter == NONE) {
            return this;
        }
        if (this == NONE) {
            return filter;
        }
        if (this == ANY || filter == ANY) {
            return ANY;
        }
        return GxCompositeFilter.or(this, filter);
    }
}
