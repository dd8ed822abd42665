/*
 * Predicate over a graph object and its object mapping, with combinators. and and or first compare
 * by reference against the ANY and NONE constants to simplify, and only then build a
 * GxCompositeFilter; inverse wraps the filter in GxInverseMappingFilter.
 */
package org.tmatesoft.gitx.graph;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.GxObjectMapping;

public interface GxMappingFilter {

    GxMappingFilter ANY = (object, objectMapping) -> true;
    GxMappingFilter NONE = (object, objectMapping) -> false;

    boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping);

    @NotNull
    default GxMappingFilter and(@Nullable GxMappingFilter filter) {
        // Null counts as ANY here, so a.and(null) returns a unchanged.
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
    default GxMappingFilter or(@Nullable GxMappingFilter filter) {
        // Null counts as NONE here; only the constants themselves are recognized, not other
        // lambdas that happen to behave the same.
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

    @NotNull
    default GxMappingFilter inverse() {
        return new GxInverseMappingFilter(this);
    }
}
