/*
 * Accepts a graph object during mapping only when its object mapping's tree action is in a fixed
 * set; the object itself is not examined.
 */
package org.tmatesoft.gitx.sync;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxMappingFilter;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxTreeAction;

public class GxTreeActionFilter implements GxMappingFilter {

    @NotNull
    private final Set<GxTreeAction> actions;

    @NotNull
    public static GxTreeActionFilter newExactFilter(@NotNull GxTreeAction action) {
        // Matches just this one action.
        return new GxTreeActionFilter(Collections.singleton(action));
    }

    // Accepts the action itself and all of its same-source sub-actions.
    @NotNull
    public static GxTreeActionFilter newSameSourceFilter(@NotNull GxTreeAction action) {
        Set<GxTreeAction> actions = new HashSet<>();
        actions.add(action);
        // The HashSet collapses any sub-action that equals action itself.
        actions.addAll(action.getSameSourceSubActions());
        return new GxTreeActionFilter(actions);
    }

    public GxTreeActionFilter(@NotNull Set<GxTreeAction> actions) {
        // The given set is stored directly, so later changes to it change what the filter accepts.
        this.actions = actions;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping) {
        return actions.contains(objectMapping.getTreeAction());
    }
}
