/*
 * Decides whether a graph object's mapping takes part in a push or pull limited to a list of
 * selected tree actions. accept first rejects mappings whose action no selected action includes,
 * then hands the decision to acceptPush or acceptPull. Both combine graph flags looked up in
 * GxMappingFlags for the operation and the mapping's action with a comparison of the module
 * options relevant to that action. Flags are read by object id from the shared graph; the filter
 * keeps no state between calls.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphFlag;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxMappingFilter;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxException;

public class GxCompositeMappingFilter
        implements GxMappingFilter {

    @NotNull
    private final GxGraph graph;

    @NotNull
    private final GxModuleOptions moduleOptions;

    @NotNull
    private final GxMappingFlags mappingFlags;

    @NotNull
    private final GxOperation operation;

    @NotNull
    private final List<GxTreeAction> actions;

    public GxCompositeMappingFilter(@NotNull GxGraph graph,
                                    @NotNull GxModuleOptions moduleOptions,
                                    @NotNull GxMappingFlags mappingFlags,
                                    @NotNull GxOperation operation,
                                    @NotNull List<GxTreeAction> actions) {
        this.graph = graph;
        this.moduleOptions = moduleOptions;
        this.mappingFlags = mappingFlags;
        this.operation = operation;
        this.actions = actions;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping) {
        GxTreeAction objectTreeAction = objectMapping.getTreeAction();

        if (actions.stream().noneMatch(a -> a.includes(objectTreeAction)))
            return false;

        if (operation == GxOperation.PUSH) {
            return acceptPush(objectMapping);
        } else if (operation == GxOperation.PULL) {
            return acceptPull(objectMapping);
        } else {
            // Only PUSH and PULL are handled; any other operation fails instead of being rejected
            // silently.
            throw new GxException("Unknown operation: %s", operation);
        }
    }

    private boolean acceptPush(@NotNull GxObjectMapping objectMapping) {
        GxTreeAction objectTreeAction = objectMapping.getTreeAction();

        // Module-extracting actions skip the target-flag test; every other action needs it to
        // pass.
        if (!objectTreeAction.extractsModule() && !hasTargetFlag(objectMapping, objectTreeAction))
            return false;

        // Options the action cares about must equal the module's, otherwise the mapping belongs to
        // a different configuration.
        if (!GxOptions.equal(moduleOptions, objectMapping, objectTreeAction.getRelevantOptions()))
            return false;

        // With no last-sync flag for this operation and action, nothing can be accepted.
        GxGraphFlag targetLastSyncFlag = mappingFlags.getTargetLastSyncFlag(operation, objectTreeAction);
        if (targetLastSyncFlag == null)
            return false;

        // Extracting actions and objects already marked as last synced are accepted; the rest pass
        // only if they carry the new flag.
        if (objectTreeAction.extractsModule() || graph.hasFlag(objectMapping.getObjectId(), targetLastSyncFlag))
            return true;

        return hasTargetNewFlag(objectMapping, objectTreeAction);
    }

    private boolean acceptPull(GxObjectMapping objectMapping) {
        GxTreeAction objectTreeAction = objectMapping.getTreeAction();

        if (!hasTargetFlag(objectMapping, objectTreeAction))
            return false;

        GxGraphFlag targetBaseAncestorFlag = mappingFlags.getTargetBaseAncestor(operation, objectTreeAction);
        if (targetBaseAncestorFlag == null)
            return false;

        // A base ancestor on the target is accepted even when its options differ from the
        // module's; only other objects must match the options and carry the new flag.
        if (graph.hasFlag(objectMapping.getObjectId(), targetBaseAncestorFlag))
            return true;

        if (!GxOptions.equal(moduleOptions, objectMapping, objectTreeAction.getRelevantOptions()))
            return false;

        return hasTargetNewFlag(objectMapping, objectTreeAction);
    }

    // The flag is only checked when one of the selected actions shares it.
    private boolean hasTargetFlag(@NotNull GxObjectMapping objectMapping, GxTreeAction objectTreeAction) {
        GxGraphFlag targetFlag = mappingFlags.getTargetFlag(operation, objectTreeAction);
        if (targetFlag == null)
            return false;

        // Flags are compared by identity; the first selected action with the same flag decides the
        // result from the graph. If no selected action shares it, the check is waived and true is
        // returned.
        for (GxTreeAction selectionTreeAction : actions) {
            GxGraphFlag selectionTargetFlag = mappingFlags.getTargetFlag(operation, selectionTreeAction);
            if (selectionTargetFlag == null)
                continue;

            if (selectionTargetFlag != targetFlag)
                continue;

            return graph.hasFlag(objectMapping.getObjectId(), targetFlag);
        }

        return true;
    }

    /**
     * Same scheme as hasTargetFlag, but for the new-on-target flag: no flag for the object's
     * action rejects, while no selected action sharing it accepts.
     */
    private boolean hasTargetNewFlag(@NotNull GxObjectMapping objectMapping, GxTreeAction objectTreeAction) {
        GxGraphFlag targetNewFlag = mappingFlags.getTargetNewFlag(operation, objectTreeAction);
        if (targetNewFlag == null)
            return false;

        for (GxTreeAction selectionTreeAction : actions) {
            GxGraphFlag selectionTargetNewFlag = mappingFlags.getTargetNewFlag(operation, selectionTreeAction);

            if (selectionTargetNewFlag == null)
                continue;

            if (selectionTargetNewFlag != targetNewFlag)
                continue;

            return graph.hasFlag(objectMapping.getObjectId(), targetNewFlag);
        }

        return true;
    }

}
