/*
 * Reacts to each command result by marking the result's object in the graph with flags taken from
 * the ref pair's flag set. First it walks the command's ref commands. It adds the repository flag
 * or the module flag when a ref command hits this pair's parent-view repository ref or module-view
 * module ref and the ref filter accepts the object. It then walks the command's module mappings
 * that describe this same pair. For each one it adds target flags picked by operation and reversed
 * tree action, and it lets a sync base finder carry flags from the object. All flag state lives on
 * graph objects, so other code reading the same graph sees these marks.
 */
package org.tmatesoft.gitx.sync;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphFlag;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.graph.GxSyncBaseFinder;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.EventListener;

public class GxFlagsUpdater {

        @NotNull
        private final GxGraph graph;
        @NotNull
        private final GxRefPair refPair;

        public GxFlagsUpdater(@NotNull GxGraph graph, @NotNull GxRefPair refPair) {
            this.graph = graph;
            this.refPair = refPair;
        }

        /**
         * The object is loaded once, before both loops, so every flag from every ref command and
         * mapping lands on the same graph object.
         */
        @EventListener
        public void onResult(@NotNull GxCommandResult result) {
            final GxOperation operation = result.getCommand().getOperation();
            final ObjectId objectId = result.getObjectId();
            final GxGraphObject object = graph.loadObject(objectId);
            for (GxRefCommand refCommand : result.getCommand().getRefCommands()) {
                if (isRepositoryObject(refCommand, object)) {
                    object.addFlag(refPair.getFlags().getRepositoryFlag());
                }
                if (isModuleObject(refCommand, object)) {
                    object.addFlag(refPair.getFlags().getModuleFlag());
                }
            }
            for (GxModuleMapping moduleMapping : result.getCommand().getModuleMappings()) {
                if (!isInteresting(moduleMapping)) {
                    continue;
                }
                final GxObjectMapping objectMapping = moduleMapping.getObjectMapping();
                // Flags are looked up by the reverse of the mapping's tree action, not by the
                // action itself.
                final GxTreeAction treeAction = objectMapping.getTreeAction().reverse();
                final GxGraphFlag targetFlag = refPair.getFlags().getTargetFlag(operation, treeAction);
                final GxGraphFlag targetBaseAncestorFlag = refPair.getFlags().getTargetBaseAncestor(operation, treeAction);
                final GxGraphFlag targetLastSyncFlag = refPair.getFlags().getTargetLastSyncFlag(operation, treeAction);
                final GxGraphFlag targetNewFlag = refPair.getFlags().getTargetNewFlag(operation, treeAction);
                // All four flags must exist for this operation and action. If any is missing, an
                // exception is thrown, but flags added for earlier mappings in this loop stay on
                // the object.
                if (targetFlag == null || targetBaseAncestorFlag == null || targetLastSyncFlag == null || targetNewFlag == null) {
                    throw new GxException("Tree action '%s' is not supported in operation %s", treeAction, operation);
                }
                object.addFlag(targetFlag);
                // The new flag marks objects that carry neither the base-ancestor nor the
                // last-sync flag. For example, an object that already has the last-sync flag gets
                // only the target flag.
                if (!object.hasFlag(targetBaseAncestorFlag) && !object.hasFlag(targetLastSyncFlag)) {
                    object.addFlag(targetNewFlag);
                }
                // A fresh finder is built for each mapping. Both filters must be set before
                // carryFlags, or flag propagation would run without them.
                final GxSyncBaseFinder baseFinder = graph.newSyncBaseFinder(refPair.getFlags());
                baseFinder.setParentFilter(refPair.getParentFilter());
                baseFinder.setMappingFilter(refPair.getMappingFilter());
                baseFinder.carryFlags(object);
            }
        }

        /**
         * A mapping counts only when all four match this pair: views compared by descriptor, and
         * both the repository ref and the module ref compared by equals.
         */
        private boolean isInteresting(@NotNull GxModuleMapping moduleMapping) {
            return refPair.getParentView().getDescriptor().equals(moduleMapping.getRefPair().getParentView().getDescriptor()) && refPair.getModuleView().getDescriptor().equals(moduleMapping.getRefPair().getModuleView().getDescriptor()) && refPair.getRepositoryRef().equals(moduleMapping.getRefPair().getRepositoryRef()) && refPair.getModuleRef().equals(moduleMapping.getRefPair().getModuleRef());
        }

        /**
         * Both the parent-view descriptor and the repository ref must match before the ref filter
         * is consulted.
         */
        private boolean isRepositoryObject(@NotNull GxRefCommand refCommand, @NotNull GxGraphObject object) {
            if (!refCommand.getView().getDescriptor().equals(refPair.getParentView().getDescriptor())) {
                return false;
            }
            if (!refCommand.getRef().equals(refPair.getRepositoryRef())) {
                return false;
            }
            return refPair.getRefFilter().acceptRepositoryRef(refCommand.getRef(), object);
        }

        /**
         * Mirrors the repository check but uses the module view, the module ref and the module
         * side of the ref filter.
         */
        private boolean isModuleObject(@NotNull GxRefCommand refCommand, @NotNull GxGraphObject object) {
            if (!refCommand.getView().getDescriptor().equals(refPair.getModuleView().getDescriptor())) {
                return false;
            }
            if (!refCommand.getRef().equals(refPair.getModuleRef())) {
                return false;
            }
            return refPair.getRefFilter().acceptModuleRef(refCommand.getRef(), object);
        }

}
