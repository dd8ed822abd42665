/*
 * Describes an operation on trees that is either primitive or composite, where a composite can
 * always be flattened into an ordered list of basic actions. Appending builds a composite through
 * the builder, and the comparison helpers work on those flattened lists or on sub-action lists
 * that each implementation provides. Filters for the sync code are built from the action itself.
 */
package org.tmatesoft.gitx.options;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.sync.GxTreeActionFilter;

public interface GxTreeAction {

    boolean isPrimitive();

    default boolean isComposite() {
        return !isPrimitive();
    }

    @NotNull
    List<GxBasicTreeAction> toPrimitiveActions();

    @NotNull
    default GxTreeAction append(@NotNull GxTreeAction treeAction) {
        // The composite keeps this action first and the given one second.
        GxCompositeTreeAction.Builder builder = new GxCompositeTreeAction.Builder();

        builder.addTreeAction(this);
        builder.addTreeAction(treeAction);

        return builder.build();
    }

    @NotNull
    List<GxTreeAction> getSameSourceSubActions();

    default boolean startsWith(@NotNull GxTreeAction action) {
        // True when the actions are equal or when the given action is one of this action's
        // same-source sub-actions.
        return equals(action) || getSameSourceSubActions().contains(action);
    }

    default boolean includes(@NotNull GxTreeAction action) {
        if (equals(action)) {
            return true;
        }

        if (isPrimitive()) {
            return false;
        }

        // looks for the primitive actions of the given action as a contiguous run
        List<GxBasicTreeAction> sequence = toPrimitiveActions();
        List<GxBasicTreeAction> subsequence = action.toPrimitiveActions();

        for (int i = 0; i < sequence.size(); ++i) {
            // Skips start positions where too few steps remain; with 5 steps and a run of 2,
            // position 4 is skipped because 4 + 2 > 5.
            if (i + subsequence.size() > sequence.size()) {
                continue;
            }

            boolean found = true;

            for (int j = 0; j < subsequence.size(); ++j) {
                // Steps are compared by identity, so a match needs the very same basic action
                // instances. If the given action has no primitive steps, the inner loop does not
                // run and position 0 counts as a match.
                if (sequence.get(i + j) != subsequence.get(j)) {
                    found = false;
                    break;
                }
            }

            if (found) {
                return true;
            }
        }

        return false;
    }

    default boolean isEmpty() {
        // Emptiness means equality with the shared EMPTY action.
        return equals(GxBasicTreeAction.EMPTY);
    }

    @NotNull
    List<GxTreeAction> getSameTargetSubActions();

    @NotNull
    GxTreeAction getRemainingAction(@NotNull GxTreeAction subaction);

    @NotNull
    GxTreeAction reverse();

    @NotNull
    Collection<GxOption<?>> getRelevantOptions();

    @NotNull
    Collection<GxOption<?>> getMandatoryOptions();

    @NotNull
    GxPath getSourcePath(@NotNull GxObjectMapping mapping);

    @NotNull
    GxPath getTargetPath(@NotNull GxObjectMapping mapping);

    @NotNull
    default GxTreeActionFilter getExactTreeActionFilter() {
        return GxTreeActionFilter.newExactFilter(this);
    }

    @NotNull
    default GxTreeActionFilter getSameSourceFilter() {
        return GxTreeActionFilter.newSameSourceFilter(this);
    }

    default boolean extractsModule() {
        // Only the first primitive step is checked, by identity against EXTRACT_MODULE.
        return toPrimitiveActions().get(0) == GxBasicTreeAction.EXTRACT_MODULE;
    }
}
