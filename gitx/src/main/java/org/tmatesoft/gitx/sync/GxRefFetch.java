/*
 * Groups sync intents by target module and target ref, then updates each target ref in two passes:
 * a rebase pass and then a subtree-merge pass. The grouping runs before any fetch, so an unknown
 * operation aborts the whole run before anything is fetched. Push and pull only swap which side of
 * each ref pair is the source and which is the target. Each pass builds its own scheduler from the
 * group's sources, wraps it in a GxRefScheduler for the target view and ref, and hands it to
 * GxFetch.run with the shared monitor and object factory.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRefFetch {

    @NotNull
    private final GxProgressMonitor monitor;
    @NotNull
    private final GxGraph graph;
    @NotNull
    private final GxCommandObjectFactory objectFactory;
    @NotNull
    private final List<GxSyncIntent> intents;
    @NotNull
    private final GxOperation operation;
    /**
     * Fetch-wide tree action. Every scheduler receives it, and each source's object scheduler
     * applies it after that source's interim action.
     */
    @NotNull
    private final GxTreeAction action;

    public GxRefFetch(@NotNull GxProgressMonitor monitor, @NotNull GxGraph graph,
                      @NotNull GxCommandObjectFactory objectFactory, @NotNull List<GxSyncIntent> intents,
                      @NotNull GxOperation operation, @NotNull GxTreeAction action) {
        this.monitor = monitor;
        this.graph = graph;
        this.objectFactory = objectFactory;
        this.intents = intents;
        this.operation = operation;
        this.action = action;
    }

    public void run() {
        // LinkedHashMap keeps groups in the order their first intent appears. Intents that share a
        // target module id and target ref are added to one group.
        Map<Key, RefFetch> map = new LinkedHashMap<Key, RefFetch>();

        for (GxSyncIntent intent : intents) {
            addSyncIntent(map, intent);
        }

        // Each group finishes both of its passes before the next group starts.
        for (RefFetch refFetch : map.values()) {
            refFetch.run();
        }
    }

    private void addSyncIntent(@NotNull Map<Key, RefFetch> map, @NotNull GxSyncIntent intent) {
        GxRefPairStatus status = intent.getRefPairStatus();

        GxRefsView targetView;
        ObjectId sourceObjectId;
        ObjectId canonicalObjectId;
        GxRefStatus.Type type;
        String sourceRef;
        String targetRef;
        GxTreeAction interimAction;

        // On push the parent side is the source and the module side is the target. The interim
        // action extracts the module tree with exclusions applied.
        if (operation == GxOperation.PUSH) {
            targetView = status.getModuleView();
            sourceObjectId = status.getParentStatus().getObjectId();
            canonicalObjectId = status.getParentStatus().getCanonicalObjectId();
            type = status.getParentStatus().getType();
            sourceRef = status.getParentRef();
            targetRef = status.getModuleRef();
            interimAction = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE);
        } else if (operation == GxOperation.PULL) {
            targetView = status.getParentView();
            sourceObjectId = status.getModuleStatus().getObjectId();
            canonicalObjectId = status.getModuleStatus().getCanonicalObjectId();
            type = status.getModuleStatus().getType();
            sourceRef = status.getModuleRef();
            targetRef = status.getParentRef();
            interimAction = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE);
        } else {
            throw new GxException("Unknown operation: %s", operation);
        }

        // The key includes the target view's module id, so the same ref name in two different
        // modules forms two separate groups.
        Key key = new Key(targetView.getDescriptor().getModuleId(), targetRef);
        RefFetch refFetch = map.computeIfAbsent(key, k -> new RefFetch(targetView, targetRef));
        refFetch.addRefPair(status.getRefPair(), sourceRef, targetRef, sourceObjectId, canonicalObjectId, type, interimAction);
    }

    /**
     * Map key with value equality on both module id and ref. toString joins them as
     * "moduleId:ref".
     */
    private static class Key {

        @NotNull
        private final String moduleId;
        @NotNull
        private final String ref;

        public Key(@NotNull String moduleId, @NotNull String ref) {
            this.moduleId = moduleId;
            this.ref = ref;
        }

        @NotNull
        public String getRef() {
            return ref;
        }

        @Override
        public String toString() {
            return moduleId + ":" + ref;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Key)) return false;
            Key key = (Key) obj;
            return moduleId.equals(key.moduleId) && ref.equals(key.ref);
        }

        @Override
        public int hashCode() {
            return Objects.hash(moduleId, ref);
        }
    }

    /**
     * One target ref in one view, plus every source that feeds it during this fetch.
     */
    private class RefFetch {
        @NotNull
        private final GxRefsView view;
        @NotNull
        private final String targetRef;
        @NotNull
        private final List<Source> sources;

        public RefFetch(@NotNull GxRefsView view, @NotNull String targetRef) {

            this.view = view;
            this.targetRef = targetRef;

            sources = new ArrayList<>();
        }

        private void addRefPair(@NotNull GxRefPair refPair, @NotNull String sourceRef, @NotNull String targetRef,
                                @Nullable ObjectId sourceObjectId, @Nullable ObjectId canonicalObjectId,
                                @NotNull GxRefStatus.Type type, @NotNull GxTreeAction interimAction) {
            // addSyncIntent passes the same ref it used for the key, so every source in a group
            // shares the group's target ref.
            GxAssert.assertEquals(this.targetRef, targetRef);
            sources.add(new Source(refPair, sourceRef, sourceObjectId, canonicalObjectId, type, interimAction));
        }

        /**
         * Order matters: the merge scheduler is only built after the rebase fetch has fully run.
         */
        private void run() {
            rebase();
            merge();
        }

        private void rebase() {
            GxRebaseScheduler rebaseScheduler = createRebaseScheduler();
            GxRefScheduler refScheduler = new GxRefScheduler(rebaseScheduler, graph, action, targetRef, view);

            GxFetch.run(monitor, refScheduler, objectFactory);
        }

        /**
         * Only sources whose merge strategy for the current operation is REBASE are used. MISSING
         * becomes a null source, REWIND becomes a rewind source, and NEW_CANONICAL becomes a
         * fast-forward source. Any other status type adds nothing.
         */
        private GxRebaseScheduler createRebaseScheduler() {
            GxRebaseScheduler.Builder builder = new GxRebaseScheduler.Builder(monitor, graph.getRepositoryOptions(), action, operation);

            for (Source source : sources) {
                if (getMergeType(source) == GxMergeType.REBASE) {
                    if (source.getType() == GxRefStatus.Type.MISSING) {
                        builder.addNullSource(source.getRefPair(), action);
                    } else if (source.getType() == GxRefStatus.Type.REWIND) {
                        // A REWIND source must carry both its source id and its canonical id, or
                        // the assertion fails.
                        ObjectId sourceObjectId = GxAssert.assertNotNull(source.getSourceObjectId());
                        ObjectId canonicalObjectId = GxAssert.assertNotNull(source.getCanonicalObjectId());
                        builder.addRewindSource(source.getRefPair(), action, sourceObjectId, canonicalObjectId);
                    } else if (source.getType() == GxRefStatus.Type.NEW_CANONICAL) {
                        // The fast-forward wraps the source's object scheduler together with the
                        // target ref's current id, read from the view's visible refs.
                        ObjectId targetObjectId = view.getVisibleRefs().getObjectId(targetRef);
                        builder.addSource(GxFastForwardScheduler.wrap(source.getObjectScheduler(), targetObjectId));
                    }
                }
            }

            return builder.build();
        }

        private void merge() {
            GxMergeScheduler mergeScheduler = createMergeScheduler();
            GxRefScheduler refScheduler = new GxRefScheduler(mergeScheduler, graph, action, targetRef, view);

            GxFetch.run(monitor, refScheduler, objectFactory);
        }

        @NotNull
        private GxMergeScheduler createMergeScheduler() {
            GxMergeScheduler.Builder builder = new GxMergeScheduler.Builder(operation, action, graph.getRepositoryOptions());

            for (Source source : sources) {
                GxMergeType mergeType = getMergeType(source);
                if (mergeType == GxMergeType.SUBTREE) {
                    if (source.getType() == GxRefStatus.Type.MISSING) {
                        builder.addNullSource(source.getRefPair(), source.getRefPair().getModuleOptions());
                    } else if (source.getType() == GxRefStatus.Type.NEW_CANONICAL || source.getType() == GxRefStatus.Type.REWIND) {
                        ObjectId sourceObjectId = GxAssert.assertNotNull(source.getSourceObjectId());
                        ObjectId canonicalObjectId = GxAssert.assertNotNull(source.getCanonicalObjectId());
                        builder.addSource(source.getRefPair(), source.getModuleOptions(), sourceObjectId,
                                canonicalObjectId, canonicalObjectId);
                    }
                }
            }

            GxMergeScheduler mergeScheduler = builder.build();

            // The scheduler is registered as a monitor listener before GxFetch runs it.
            monitor.addListener(mergeScheduler);

            return mergeScheduler;
        }

        @NotNull
        private GxMergeType getMergeType(Source source) {
            return source.getRefPair().
                    getRefPairOptions().
                    getRefActionOptions(operation).
                    getMergeStrategy();
        }
    }

    /**
     * One contributing ref pair: its source-side ref, the ids and status type taken when the
     * intent was grouped, and the interim action for its direction.
     */
    private class Source {

        @NotNull
        private final GxRefPair refPair;
        @NotNull
        private final String ref;
        @Nullable
        private final ObjectId sourceObjectId;
        @Nullable
        private final ObjectId canonicalObjectId;
        @NotNull
        private final GxRefStatus.Type type;
        @NotNull
        private final GxTreeAction interimAction;
        private GxObjectScheduler scheduler;

        public Source(@NotNull GxRefPair refPair, @NotNull String ref, @Nullable ObjectId sourceObjectId,
                      @Nullable ObjectId canonicalObjectId, @NotNull GxRefStatus.Type type,
                      @NotNull GxTreeAction interimAction) {

            this.ref = ref;
            this.refPair = refPair;
            this.sourceObjectId = sourceObjectId;
            this.canonicalObjectId = canonicalObjectId;
            this.type = type;
            this.interimAction = interimAction;
            this.scheduler = null;
        }


        @NotNull
        public GxRefPair getRefPair() {
            return refPair;
        }

        @NotNull
        public String getRef() {
            return ref;
        }

        @Nullable
        public ObjectId getSourceObjectId() {
            return sourceObjectId;
        }

        @Nullable
        public ObjectId getCanonicalObjectId() {
            return canonicalObjectId;
        }

        @NotNull
        public GxRefStatus.Type getType() {
            return type;
        }

        @NotNull
        public GxModuleOptions getModuleOptions() {
            // With no source id the pair's default module options are used. Otherwise the options
            // come from the pair's provider for that commit and the current operation.
            if (sourceObjectId == null) {
                return refPair.getModuleOptions();
            } else {
                return refPair.getModuleOptionsProvider().getModuleOptions(sourceObjectId, operation);
            }
        }

        @NotNull
        public GxMappingFlags getFlags() {
            return refPair.getFlags();
        }

        /**
         * Requires a source id. Each call loads the source object from the graph and builds a
         * fresh scheduler that applies the interim action and then the fetch-wide action. The new
         * scheduler replaces the one stored in the field.
         */
        @NotNull
        private GxObjectScheduler getObjectScheduler() {
            GxAssert.assertNotNull(sourceObjectId);

            List<GxTreeAction> actions = Arrays.asList(
                    interimAction,
                    GxRefFetch.this.action
            );

            GxGraphObject source = graph.loadObject(sourceObjectId);

            GxSquashRule squashRule = refPair.getSquashRule(operation);

            scheduler = GxObjectScheduler.newInstance(graph, refPair, source, squashRule, refPair.getFlags(),
                    refPair.getModuleOptionsProvider(), operation, actions);

            return scheduler;
        }
    }
}
