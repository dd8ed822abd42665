/*
 * Wraps another mapping filter and reverses its decision for every object and mapping pair;
 * GxMappingFilter.inverse builds these.
 */
package org.tmatesoft.gitx.graph;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxObjectMapping;

public class GxInverseMappingFilter implements GxMappingFilter {

    /**
     * Consulted on each call and its answer negated, never cached.
     */
    @NotNull
    private final GxMappingFilter filter;

    public GxInverseMappingFilter(@NotNull GxMappingFilter filter) {
        this.filter = filter;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping) {
        return !filter.accept(object, objectMapping);
    }
}
