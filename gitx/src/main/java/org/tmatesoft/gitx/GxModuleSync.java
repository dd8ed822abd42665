/*
 * Runs one synchronization pass between a parent repository graph and its modules. doRun sets up
 * the module manager and discovers the module log, then creates one module per generated
 * descriptor. For every ref pair of every module it classifies the parent side and the module
 * side, combines them into a pair status, and turns that into a sync intent such as pull, push,
 * request, skip or fail. The intents then drive view ref updates, request refs, object transfer,
 * commit protection, SYNC-stage metadata marking and finally the ref updates. The graph, options
 * editor and module manager are mutated as the steps run, so the step order in doRun matters.
 */
package org.tmatesoft.gitx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.gc.GxCommitProtector;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.error.GxSyncException;
import org.tmatesoft.gitx.event.GxModuleSyncActivity;
import org.tmatesoft.gitx.event.GxOutputGenerator;
import org.tmatesoft.gitx.event.GxWalkActivity;
import org.tmatesoft.gitx.graph.GxBoundaryPredicateWalk;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphFlag;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxMappingFilter;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.graph.GxSyncBaseFinder;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxObjectMappingEditor;
import org.tmatesoft.gitx.options.GxRefAction;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxSyncStage;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.pullrequest.GxRequestRef;
import org.tmatesoft.gitx.sync.GxCommandObjectFactory;
import org.tmatesoft.gitx.sync.GxCompositeMapping;
import org.tmatesoft.gitx.sync.GxDeleteScheduler;
import org.tmatesoft.gitx.sync.GxFetch;
import org.tmatesoft.gitx.sync.GxModule;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxModuleDescriptorGenerator;
import org.tmatesoft.gitx.sync.GxModuleManager;
import org.tmatesoft.gitx.sync.GxModuleSyncCleaner;
import org.tmatesoft.gitx.sync.GxObjectScheduler;
import org.tmatesoft.gitx.sync.GxRefFetch;
import org.tmatesoft.gitx.sync.GxRefPairStatus;
import org.tmatesoft.gitx.sync.GxRefStatus;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.gitx.sync.GxRequestRefFetch;
import org.tmatesoft.gitx.sync.GxSyncAction;
import org.tmatesoft.gitx.sync.GxSyncFailure;
import org.tmatesoft.gitx.sync.GxSyncIntent;
import org.tmatesoft.util.GxRunnable;
import org.tmatesoft.util.ToDiscuss;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.tmatesoft.gitx.options.GxSyncStage.SYNC;

public class GxModuleSync implements GxRunnable {
    /**
     * Shared object graph; flags added during status detection stay on it and are read by later
     * detection and commit-protection steps.
     */
    @NotNull
    private final GxGraph graph;
    /**
     * Options editor; its commit protector is registered as a progress listener, and its object
     * mappings are rewritten to the SYNC stage during detection and metadata update.
     */
    @NotNull
    private final GxRepositoryOptionsEditor editor;
    /**
     * Produces the module log that every created module receives.
     */
    @NotNull
    private final GxModuleDiscovery moduleDiscovery;
    /**
     * Builds module descriptors from the parent view's descriptor plus the module URLs collected
     * from the parent's visible refs.
     */
    @NotNull
    private final GxModuleDescriptorGenerator descriptorGenerator;
    /**
     * Performs setup, object transfer, ref checks, metadata writing, ref updates and per-module
     * cleanup.
     */
    @NotNull
    private final GxModuleManager moduleManager;
    /**
     * Passed to every GxFetch, GxRefFetch and GxRequestRefFetch run.
     */
    @NotNull
    private final GxCommandObjectFactory objectFactory;
    /**
     * Runs once at the very end of cleanup, after every non-parent module has been cleaned.
     */
    @NotNull
    private final GxModuleSyncCleaner cleaner;

    public GxModuleSync(@NotNull GxGraph graph,
                        @NotNull GxRepositoryOptionsEditor editor,
                        @NotNull GxModuleDiscovery moduleDiscovery,
                        @NotNull GxModuleDescriptorGenerator descriptorGenerator,
                        @NotNull GxModuleManager moduleManager,
                        @NotNull GxCommandObjectFactory objectFactory,
                        @NotNull GxModuleSyncCleaner cleaner) {
        this.graph = graph;
        this.editor = editor;
        this.moduleDiscovery = moduleDiscovery;
        this.descriptorGenerator = descriptorGenerator;
        this.moduleManager = moduleManager;
        this.objectFactory = objectFactory;
        this.cleaner = cleaner;
    }

    /**
     * Package-private access to the graph for code in the same package.
     */
    @NotNull
    GxGraph getGraph() {
        return graph;
    }

    @Override
    public void run(@NotNull GxProgressMonitor progressMonitor) {
        // The sub-monitor carries a module-sync activity and an output generator bound to the
        // outer monitor; try-with-resources closes it even when doRun throws.
        try (GxProgressMonitor moduleSyncMonitor = progressMonitor.newSubMonitor(
                new GxModuleSyncActivity(), new GxOutputGenerator(progressMonitor))) {
            doRun(moduleSyncMonitor);
        }
    }

    private void doRun(GxProgressMonitor progressMonitor) {
        // Setup happens before discovery, so module creation and transfers rely on it.
        moduleManager.setup();
        // The commit protector starts listening before discovery and fetches report progress
        // through this monitor.
        progressMonitor.addListener(editor.getCommitProtector());
        GxModuleLog log = moduleDiscovery.run(progressMonitor);
        // Modules are loaded outside the try block, so if discovery or loading throws, the finally
        // cleanup is never reached.
        List<GxModule> modules = loadModules(log, progressMonitor);
        try {
            List<GxSyncIntent> syncIntents = generateSyncIntents(progressMonitor, modules);
            // Computed from the intents before the views change; updateRefs uses these names to
            // route the refs through the parent module's view rather than the parent view.
            List<String> refsToRunHook = getRefsToRunHook(syncIntents);
            // Throws GxSyncException if any intent is FAIL, before old modules are deleted or any
            // objects are transferred.
            updateViews(syncIntents, progressMonitor);
            deleteOldModules(progressMonitor);
            transferObjects(modules);
            // Ref updates are checked after object transfer and checked again after metadata is
            // updated, before updateRefs writes anything.
            checkRefUpdates(modules);
            updateMetadata(syncIntents, progressMonitor);
            checkRefUpdates(modules);
            // The requested metadata ref updates are read from the editor only after
            // updateMetadata has run.
            updateRefs(modules, refsToRunHook, editor.getRequestedMetadataRefUpdates(), progressMonitor);
        } finally {
            // Non-parent modules are cleaned up even when a step above throws, including a
            // GxSyncException from updateViews.
            cleanup(modules);
        }
    }

    @NotNull
    private List<GxSyncIntent> generateSyncIntents(GxProgressMonitor progressMonitor, List<GxModule> modules) {
        // Produces one intent per ref pair, in module order and then in ref-pair order, all under
        // a single walk activity.
        return progressMonitor.run(new GxWalkActivity(), () -> modules.stream()
                .flatMap(module -> module.getRefPairs().stream())
                .map(refPair -> generateSyncIntent(progressMonitor, refPair))
                .collect(Collectors.toList()));
    }

    @NotNull
    private GxSyncIntent generateSyncIntent(@NotNull GxProgressMonitor progressMonitor, @NotNull GxRefPair refPair) {
        // Detection is repeated at most once: if the second status is still a conflict, it goes to
        // the conflict-resolution rules as is.
        GxRefPairStatus refPairStatus = detectRefPairStatus(refPair, progressMonitor);
        if (refPairStatus.getType() == GxRefPairStatus.Type.CONFLICT) {
            // on a conflict, attempt to update `sync-stage` metadata on mappings missing them
            updateSyncStage(refPair, progressMonitor);
            refPairStatus = detectRefPairStatus(refPair, progressMonitor);
        }
        return getSyncIntent(refPairStatus);
    }

    @NotNull
    private GxRefPairStatus detectRefPairStatus(@NotNull GxRefPair refPair,
                                                @NotNull GxProgressMonitor progressMonitor) {
        // The parent side is resolved first because its object id, which is null when the parent
        // ref is missing, seeds the module-side sync-base walk.
        GxRefStatus parentStatus = detectParentStatus(progressMonitor, refPair);
        GxRefStatus moduleStatus = detectModuleStatus(progressMonitor, refPair, parentStatus.getObjectId());
        GxRefPairStatus.Type type = detectRefPairStatus(parentStatus, moduleStatus);
        return new GxRefPairStatus(refPair, parentStatus, moduleStatus, type);
    }

    /**
     * Works through a cascade. The status is missing when the ref does not resolve or its filter
     * rejects it. Next, SYNC mappings recorded for the ref commit itself mean up-to-date.
     * Otherwise a canonical object is generated with PUSH and EXTRACT_MODULE+EXCLUDE. A new target
     * gives new-canonical and a last-sync target gives canonical-up-to-date. Failing both, the
     * first target of the generated mapping is treated as new-canonical, and no target at all is
     * an internal error.
     */
    @NotNull
    private GxRefStatus detectParentStatus(@NotNull GxProgressMonitor progressMonitor, @NotNull GxRefPair refPair) {
        GxGraphObject repositoryObject = resolveParentObject(refPair);
        if (repositoryObject == null) {
            return GxRefStatus.createMissing(refPair.getRepositoryRef());
        }

        // Besides collecting mappings, this walk puts the ref pair's repository flag on every
        // object it visits; isReachableFromParentOrModule reads that flag later.
        List<GxCompositeMapping> compositeMappings = detectLastSync(repositoryObject, refPair);
        addLastSyncFlags(refPair, compositeMappings);
        // Non-null only when one of the collected mappings has the ref commit itself as its
        // source; a mapping found on an ancestor leads to generation instead.
        GxCompositeMapping mapping = extractCanonicalMapping(repositoryObject, compositeMappings);
        if (mapping != null && !mapping.getTargets().isEmpty()) {
            return GxRefStatus.createUpToDate(
                    refPair.getRepositoryRef(),
                    repositoryObject.getObjectId(),
                    mapping.getLastTarget()
            );
        }

        // Reached when the ref commit has no recorded canonical target, so a canonical object is
        // generated by pushing it through module extraction with exclusions.
        GxTreeAction treeAction = GxCompositeTreeAction.create(
                GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE
        );
        mapping = generateCanonicalObject(progressMonitor, refPair, repositoryObject,
                GxOperation.PUSH, treeAction);
        GxGraphObject target = graph.getNewTarget(
                refPair.getFlags(), mapping, GxOperation.PUSH, treeAction
        );
        if (target != null) {
            return GxRefStatus.createNewCanonical(
                    refPair.getRepositoryRef(), repositoryObject.getObjectId(), target.getObjectId()
            );
        }

        // No new target was produced, so the generated result must match what was already synced;
        // the CANONICAL_UP_TO_DATE status records that.
        target = graph.getLastSyncTarget(
                refPair.getFlags(), mapping, GxOperation.PUSH, treeAction
        );
        if (target != null) {
            return GxRefStatus.createCanonicalUpToDate(
                    refPair.getRepositoryRef(), repositoryObject.getObjectId(), target.getObjectId()
            );
        }

        // Last fallback: any target of the generated mapping is reported as a new canonical
        // object.
        Set<ObjectId> targets = mapping.getTargets();
        if (targets.isEmpty()) {
            throw new GxException(
                    "Internal error: failed to extract canonical object for %s",
                    repositoryObject.getObjectId().name()
            );
        }
        // With several targets, the pick follows the set's iteration order.
        return GxRefStatus.createNewCanonical(
                refPair.getRepositoryRef(), repositoryObject.getObjectId(), targets.iterator().next()
        );
    }

    /**
     * Returns null both when the repository ref does not resolve and when the ref filter rejects
     * the loaded object; callers treat both as a missing parent.
     */
    @Nullable
    private GxGraphObject resolveParentObject(GxRefPair refPair) {
        ObjectId repositoryObjectId = refPair.resolveRepositoryRef();
        if (repositoryObjectId == null) {
            return null;
        }
        GxGraphObject repositoryObject = graph.loadObject(repositoryObjectId);
        if (!refPair.getRefFilter().acceptRepositoryRef(refPair.getRepositoryRef(), repositoryObject)) {
            return null;
        }
        return repositoryObject;
    }

    /**
     * Each collected mapping is flagged starting from the EMPTY tree action; the recursive
     * overload builds up deeper actions.
     */
    private void addLastSyncFlags(GxRefPair refPair, List<GxCompositeMapping> compositeMappings) {
        for (GxCompositeMapping mapping : compositeMappings) {
            addLastSyncFlags(refPair, mapping, GxBasicTreeAction.EMPTY);
        }
    }

    /**
     * Marks the mapping's source with the PUSH target flag and target last-sync flag for the
     * accumulated tree action. For a non-final mapping it recurses into each segment's tails,
     * appending the segment head's action. For example, a head with action X sends its tails down
     * with EMPTY.append(X), so each level is flagged for its combined action. Throws when the
     * flags object has no flag for that combination.
     */
    private void addLastSyncFlags(@NotNull GxRefPair refPair,
                                  @NotNull GxCompositeMapping mapping,
                                  @NotNull GxTreeAction action) {
        GxGraphFlag targetFlag = refPair.getFlags().getTargetFlag(GxOperation.PUSH, action);
        GxGraphFlag syncFlag = refPair.getFlags().getTargetLastSyncFlag(GxOperation.PUSH, action);
        if (syncFlag == null || targetFlag == null) {
            throw new GxException("Tree action '%s' is not supported", action);
        }

        graph.addFlag(mapping.getSource(), targetFlag);
        graph.addFlag(mapping.getSource(), syncFlag);

        if (!mapping.isFinal()) {
            for (GxCompositeMapping.Segment segment : mapping.getSegments()) {
                addLastSyncFlags(refPair, segment.getTails(), action.append(segment.getHead().getTreeAction()));
            }
        }
    }

    /**
     * Picks the mapping whose source is the ref commit and narrows it to the
     * EXTRACT_MODULE+EXCLUDE sub-mapping; returns null when no collected mapping starts at that
     * commit.
     */
    private GxCompositeMapping extractCanonicalMapping(GxGraphObject repositoryObject,
                                                       List<GxCompositeMapping> compositeMappings) {
        for (GxCompositeMapping mapping : compositeMappings) {
            if (repositoryObject.getObjectId().equals(mapping.getSource())) {
                GxTreeAction action = GxCompositeTreeAction.create(
                        GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE
                );
                return mapping.getSubMapping(action);
            }
        }
        return null;
    }

    /**
     * Conflict recovery. The walk runs from the parent ref commit, and the predicate returns true
     * for objects that already have a SYNC-stage mapping. Objects that carry the PUSH source-base
     * flag or source-base-ancestor flag get all their mappings, and the matching reverse mappings,
     * set to SYNC. Other objects are left unchanged and yield false. Returns without changes when
     * the parent ref is missing or filtered out.
     */
    private void updateSyncStage(@NotNull GxRefPair refPair, @NotNull GxProgressMonitor progressMonitor) {
        GxGraphObject repositoryObject = resolveParentObject(refPair);
        if (repositoryObject == null) {
            return;
        }

        GxTreeAction action = GxCompositeTreeAction.create(
                GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE
        );
        GxGraphFlag lastSyncFlag = refPair.getFlags().getSourceBase(GxOperation.PUSH, action);
        GxGraphFlag lastSyncAncestorFlag = refPair.getFlags().getSourceBaseAncestor(GxOperation.PUSH, action);
        // Both flags are needed to decide which objects may be promoted, so their absence is an
        // internal error.
        if (lastSyncFlag == null || lastSyncAncestorFlag == null) {
            throw new GxException("Internal error: failed to determine repository sync-base flag");
        }

        Predicate<ObjectId> predicate = objectId -> {
            GxModuleOptions moduleOptions = refPair.getModuleOptionsProvider().getModuleOptions(
                    objectId, GxOperation.PUSH
            );
            // All sync stages are requested here, unlike detectLastSync, which asks only for SYNC,
            // so mappings in other stages can be found and promoted.
            GxCompositeMapping compositeMapping = editor.getObjectMappingsByModule(
                    objectId, moduleOptions, EnumSet.allOf(GxSyncStage.class), action
            );
            List<GxObjectMapping> mappings = compositeMapping.getSegments()
                    .stream()
                    .map(GxCompositeMapping.Segment::getHead)
                    .collect(Collectors.toList());
            if (mappings.stream().anyMatch(m -> m.getStageOrUnknown() == GxSyncStage.SYNC)) {
                return true;
            }
            if (!graph.hasFlag(objectId, lastSyncFlag) && !graph.hasFlag(objectId, lastSyncAncestorFlag)) {
                return false;
            }
            for (GxObjectMapping mapping : mappings) {
                // The forward mapping is committed first, because its updated form is what the
                // reverse mapping is located or created from.
                GxObjectMappingEditor mappingEditor = editor.findOrAddObjectMapping(objectId, mapping);
                GxObjectMapping updatedMapping = mappingEditor.setStage(SYNC).commit();
                GxObjectMappingEditor reverseMappingEditor = editor.findOrAddReverseObjectMapping(objectId, updatedMapping);
                reverseMappingEditor.setStage(SYNC).commit();
            }
            return false;
        };
        GxBoundaryPredicateWalk walk = new GxBoundaryPredicateWalk(
                graph, predicate, refPair.getParentFilter(), refPair.getMappingFilter(), repositoryObject
        );
        walk.run();
    }

    /**
     * Works through a cascade. The status is missing when the module ref does not resolve or is
     * filtered out. If a target of the module commit's EXTRACT_TREE+EXCLUDE mapping has the PULL
     * last-sync flag, the status is up-to-date when the commit itself has the source last-sync
     * flag, and canonical-up-to-date otherwise. Otherwise the sync-base finder runs and a
     * canonical object is generated with PULL, and the last-sync check is repeated. If that fails,
     * a new target gives new-canonical and anything else is a rewind to the last target.
     */
    @NotNull
    private GxRefStatus detectModuleStatus(@NotNull GxProgressMonitor progressMonitor,
                                           @NotNull GxRefPair refPair,
                                           @Nullable ObjectId parentObjectId) {
        GxGraphObject moduleObject = resolveModuleObject(refPair);
        if (moduleObject == null) {
            return GxRefStatus.createMissing(refPair.getModuleRef());
        }

        GxTreeAction action = GxCompositeTreeAction.create(
                GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE
        );
        GxCompositeMapping compositeMapping = graph.getCompositeMapping(moduleObject,GxMappingFilter.ANY, action);
        ObjectId canonical = findLastSyncCanonicalObject(compositeMapping, refPair.getFlags(), action);
        if (canonical != null) {
            if (moduleHasNoChanges(moduleObject, refPair.getFlags())) {
                return GxRefStatus.createUpToDate(
                        refPair.getModuleRef(), moduleObject.getObjectId(), canonical
                );
            } else {
                return GxRefStatus.createCanonicalUpToDate(
                        refPair.getModuleRef(), moduleObject.getObjectId(), canonical
                );
            }
        }

        // The sync-base finder runs over the parent commit, when there is one, and the module
        // commit, so its results are on the graph before the canonical object is generated.
        walk(refPair, parentObjectId, moduleObject);

        compositeMapping = generateCanonicalObject(progressMonitor, refPair,
                moduleObject, GxOperation.PULL, action);
        // Generation may land on an object already flagged as last-synced, which is reported as
        // canonical-up-to-date rather than new.
        canonical = findLastSyncCanonicalObject(compositeMapping, refPair.getFlags(), action);
        if (canonical != null) {
            return GxRefStatus.createCanonicalUpToDate(
                    refPair.getModuleRef(), moduleObject.getObjectId(), canonical
            );
        }

        GxGraphObject target = graph.getNewTarget(
                refPair.getFlags(), compositeMapping, GxOperation.PULL, action
        );
        if (target != null) {
            return GxRefStatus.createNewCanonical(
                    refPair.getModuleRef(), moduleObject.getObjectId(), target.getObjectId()
            );
        }

        // Neither a last-synced nor a new target exists, so the module ref is treated as rewound
        // to the mapping's last target.
        return GxRefStatus.createRewind(
                refPair.getModuleRef(), moduleObject.getObjectId(), compositeMapping.getLastTarget()
        );
    }

    /**
     * Mirrors resolveParentObject for the module ref: returns null both when the ref does not
     * resolve and when the filter rejects it.
     */
    @Nullable
    private GxGraphObject resolveModuleObject(GxRefPair refPair) {
        ObjectId moduleObjectId = refPair.resolveModuleRef();
        if (moduleObjectId == null) {
            return null;
        }
        GxGraphObject moduleObject = graph.loadObject(moduleObjectId);
        if (!refPair.getRefFilter().acceptModuleRef(refPair.getModuleRef(), moduleObject)) {
            return null;
        }
        return moduleObject;
    }

    /**
     * True only when the module commit itself has the PULL source last-sync flag for the EMPTY
     * action; a null flag is treated as a configuration error.
     */
    private boolean moduleHasNoChanges(@NotNull GxGraphObject moduleObject,
                                       @NotNull GxMappingFlags mappingFlags) {
        GxGraphFlag lastSyncFlag = mappingFlags.getSourceLastSyncFlag(
                GxOperation.PULL, GxBasicTreeAction.EMPTY
        );
        if (lastSyncFlag == null) {
            throw new GxException("Module last-sync flag must not be null");
        }
        return moduleObject.hasFlag(lastSyncFlag);
    }

    /**
     * Returns the first target, in getTargets iteration order, that has the PULL target last-sync
     * flag for the given action; returns null when none does or the target set is empty.
     */
    @Nullable
    private ObjectId findLastSyncCanonicalObject(@NotNull GxCompositeMapping compositeMapping,
                                                 @NotNull GxMappingFlags mappingFlags,
                                                 @NotNull GxTreeAction action) {
        GxGraphFlag lastSyncFlag = mappingFlags.getTargetLastSyncFlag(GxOperation.PULL, action);
        if (lastSyncFlag == null) {
            throw new GxException("Unsupported action: %s", action);
        }
        return compositeMapping.getTargets()
                .stream()
                .filter(target -> graph.hasFlag(target, lastSyncFlag))
                .findFirst()
                .orElse(null);
    }

    /**
     * Configures a sync-base finder with the ref pair's flags, parent filter and mapping filter.
     * The parent commit is added only when the parent ref resolved, so a missing parent leaves
     * only the module commit as a start point.
     */
    private void walk(@NotNull GxRefPair refPair, @Nullable ObjectId parentObjectId,
                      @NotNull GxGraphObject moduleObject) {
        GxSyncBaseFinder walk = graph.newSyncBaseFinder(refPair.getFlags());
        if (parentObjectId != null) {
            GxGraphObject repositoryObject = graph.loadObject(parentObjectId);
            walk.addRepositoryObject(repositoryObject);
        }
        walk.addModuleObject(moduleObject);
        walk.setParentFilter(refPair.getParentFilter());
        walk.setMappingFilter(refPair.getMappingFilter());
        walk.run();
    }

    /**
     * Builds a scheduler for exactly one tree action, using the ref pair's squash rule for the
     * operation. GxFetch then runs it, and the scheduler's final mapping for the source is
     * returned.
     */
    @NotNull
    private GxCompositeMapping generateCanonicalObject(@NotNull GxProgressMonitor progressMonitor,
                                                       @NotNull GxRefPair refPair, @NotNull GxGraphObject source,
                                                       @NotNull GxOperation operation, @NotNull GxTreeAction action) {
        GxObjectScheduler scheduler = GxObjectScheduler.newInstance(
                graph, refPair, source, refPair.getSquashRule(operation), refPair.getFlags(),
                refPair.getModuleOptionsProvider(), operation, Collections.singletonList(action)
        );
        GxFetch.run(progressMonitor, scheduler, objectFactory);
        return scheduler.getFinalMapping(source);
    }

    /**
     * Decides the pair status. A missing parent gives CLEAN_PULL whatever the module status. A
     * parent without changes gives UP_TO_DATE when the module also has none, otherwise CLEAN_PULL.
     * An updated parent gives CLEAN_PUSH when the module has no changes, otherwise CONFLICT. Any
     * other parent status is rejected with an exception.
     */
    @NotNull
    private GxRefPairStatus.Type detectRefPairStatus(@NotNull GxRefStatus parentStatus,
                                                     @NotNull GxRefStatus moduleStatus) {
        if (parentStatus.isMissing()) {
            return GxRefPairStatus.Type.CLEAN_PULL;
        }

        if (parentStatus.hasNoChanges()) {
            if (moduleStatus.hasNoChanges()) {
                return GxRefPairStatus.Type.UP_TO_DATE;
            } else {
                return GxRefPairStatus.Type.CLEAN_PULL;
            }
        } else if (parentStatus.isUpdated()) {
            if (moduleStatus.hasNoChanges()) {
                return GxRefPairStatus.Type.CLEAN_PUSH;
            } else {
                return GxRefPairStatus.Type.CONFLICT;
            }
        } else {
            throw new GxException("Unsupported parent status: %s", parentStatus);
        }
    }

    /**
     * Rules are checked in order and the first match wins. A clean pull into a repository ref that
     * is pushed is skipped. A clean push on a pull-only ref action fails. A conflict goes to the
     * configured resolution. Everything else maps directly from the status type.
     */
    @NotNull
    private GxSyncIntent getSyncIntent(@NotNull GxRefPairStatus status) {
        GxSyncIntent intent;
        if (status.getRefPair().isRepositoryRefPushed() && status.getType() == GxRefPairStatus.Type.CLEAN_PULL) {
            intent = new GxSyncIntent(status, GxSyncAction.SKIP, null);
        } else if (status.getRefPair().getRefActionType() == GxRefAction.Type.PULL &&
                status.getType() == GxRefPairStatus.Type.CLEAN_PUSH) {
            // fail if the push action is prohibited by the current configuration rules
            intent = new GxSyncIntent(status, GxSyncAction.FAIL, GxSyncFailure.PUSH_TO_READONLY_MODULE);
        } else if (status.getType() == GxRefPairStatus.Type.CONFLICT) {
            intent = getConflictIntent(status);
        } else {
            GxSyncAction action = chooseNonConflictSyncAction(status.getType());
            intent = new GxSyncIntent(status, action, null);
        }
        return intent;
    }

    @NotNull
    private GxSyncIntent getConflictIntent(@NotNull GxRefPairStatus status) {
        // Each resolution maps one-to-one onto a sync action; only FAIL carries a failure reason,
        // CONFLICT.
        GxConflictResolution resolution = status.getRefPair().getRefPairOptions().getConflictResolution();
        switch (resolution) {
            case PULL:
                return new GxSyncIntent(status, GxSyncAction.PULL, null);
            case PUSH:
                return new GxSyncIntent(status, GxSyncAction.PUSH, null);
            case REQUEST_PULL:
                return new GxSyncIntent(status, GxSyncAction.REQUEST_PULL, null);
            case REQUEST_PUSH:
                return new GxSyncIntent(status, GxSyncAction.REQUEST_PUSH, null);
            case FAIL:
                return new GxSyncIntent(status, GxSyncAction.FAIL, GxSyncFailure.CONFLICT);
            case SKIP:
                return new GxSyncIntent(status, GxSyncAction.SKIP, null);
            default:
                throw new GxException("Unknown conflict resolution rule: %s", resolution);
        }
    }

    /**
     * Maps CLEAN_PULL to PULL, CLEAN_PUSH to PUSH and UP_TO_DATE to SKIP; any other type,
     * including CONFLICT, throws.
     */
    @NotNull
    private GxSyncAction chooseNonConflictSyncAction(GxRefPairStatus.Type type) {
        if (type == GxRefPairStatus.Type.CLEAN_PULL) {
            return GxSyncAction.PULL;
        } else if (type == GxRefPairStatus.Type.CLEAN_PUSH) {
            return GxSyncAction.PUSH;
        } else if (type == GxRefPairStatus.Type.UP_TO_DATE) {
            return GxSyncAction.SKIP;
        } else if (type == GxRefPairStatus.Type.CONFLICT) {
            // should have been handled in a previous case
            throw new GxException("Conflict status is not expected at this point");
        } else {
            throw new GxException("Unsupported status: %s", type);
        }
    }

    /**
     * Collects the module refs of intents whose module is the parent module and whose action is
     * exactly PUSH. REQUEST_PUSH does not qualify.
     */
    private List<String> getRefsToRunHook(List<GxSyncIntent> intents) {
        return intents.stream()
                .filter(intent -> intent.getModule().getDescriptor().isParentModule())
                .filter(intent -> intent.getAction() == GxSyncAction.PUSH)
                .map(intent -> intent.getRefPair().getModuleRef())
                .collect(Collectors.toList());
    }

    /**
     * For each intent, the candidate canonical commits that carry neither the repository flag nor
     * the module flag are handed to the protector. The same ids are also collected for transfer to
     * the parent.
     */
    @ToDiscuss
    private void protectCommits(List<GxSyncIntent> intents, GxCommitProtector protector) {
        List<ObjectId> objectIds = new ArrayList<>();
        for (GxSyncIntent intent : intents) {
            // peek records each id in objectIds while forEach registers it with the protector, so
            // both see the same ids in the same order.
            findCommitsToProtect(intent).stream()
                    .filter(objectId -> !isReachableFromParentOrModule(intent, objectId))
                    .peek(objectIds::add)
                    .forEach(protector::addCommit);
        }
        // Called even when no commit needed protection, with an empty list.
        moduleManager.transferProtectedObjectsToParent(objectIds);
    }

    /**
     * Picks which new canonical commits an intent produces. A PULL with a new module canonical
     * returns that id alone. Failing that, a PUSH with a new parent canonical returns that id
     * alone. Failing both, a conflict returns whichever of the two sides are new canonical, module
     * first, so up to two ids. Because the first two checks come first, a conflict resolved to
     * PULL with a new module canonical yields only the module id.
     */
    @NotNull
    private List<ObjectId> findCommitsToProtect(@NotNull GxSyncIntent intent) {
        GxSyncAction action = intent.getAction();
        if (action == GxSyncAction.PULL && intent.getModuleStatus().getType() == GxRefStatus.Type.NEW_CANONICAL) {
            ObjectId canonicalObjectId = intent.getModuleStatus().getCanonicalObjectId();
            if (canonicalObjectId != null) {
                return Collections.singletonList(canonicalObjectId);
            }
        }
        if (action == GxSyncAction.PUSH && intent.getParentStatus().getType() == GxRefStatus.Type.NEW_CANONICAL) {
            ObjectId canonicalObjectId = intent.getParentStatus().getCanonicalObjectId();
            if (canonicalObjectId != null) {
                return Collections.singletonList(canonicalObjectId);
            }
        }
        if (intent.getRefPairStatus().getType() == GxRefPairStatus.Type.CONFLICT) {
            List<ObjectId> objectIds = new ArrayList<>(2);
            if (intent.getModuleStatus().getType() == GxRefStatus.Type.NEW_CANONICAL) {
                ObjectId canonicalObjectId = intent.getModuleStatus().getCanonicalObjectId();
                if (canonicalObjectId != null) {
                    objectIds.add(canonicalObjectId);
                }
            }
            if (intent.getParentStatus().getType() == GxRefStatus.Type.NEW_CANONICAL) {
                ObjectId canonicalObjectId = intent.getParentStatus().getCanonicalObjectId();
                if (canonicalObjectId != null) {
                    objectIds.add(canonicalObjectId);
                }
            }
            return objectIds;
        }
        return Collections.emptyList();
    }

    /**
     * True when the object has the ref pair's repository flag or module flag; detectLastSync adds
     * the repository flag to every object its walk visits.
     */
    private boolean isReachableFromParentOrModule(GxSyncIntent intent, ObjectId objectId) {
        return graph.hasFlag(objectId, intent.getRefPair().getFlags().getRepositoryFlag()) ||
                graph.hasFlag(objectId, intent.getRefPair().getFlags().getModuleFlag());
    }

    private void deleteOldModules(GxProgressMonitor progressMonitor) {
        // Runs a delete scheduler over the graph through the same fetch machinery as the other
        // transfers.
        GxFetch.run(progressMonitor, new GxDeleteScheduler(graph), objectFactory);
    }

    @NotNull
    private List<GxModule> loadModules(@NotNull GxModuleLog moduleLog,
                                       GxProgressMonitor progressMonitor) {
        // The module set follows from the parent view's descriptor and the module URLs the editor
        // collects from the parent's visible ref names.
        GxModuleDescriptor parentModuleDescriptor = graph.getParentView().getDescriptor();
        Set<String> visibleRefs = graph.getParentView().getVisibleRefs().getRefNames();
        Set<GxUrl> moduleUrls = editor.collectModuleUrls(visibleRefs);
        List<GxModuleDescriptor> moduleDescriptors = descriptorGenerator.generateModuleDescriptors(
                parentModuleDescriptor, moduleUrls
        );
        // One module is created per descriptor, in descriptor order, each sharing the parent view,
        // module log and editor.
        return moduleDescriptors.stream()
                .map(moduleDescriptor -> moduleManager.createModule(
                        progressMonitor, moduleDescriptor, graph.getParentView(), moduleLog, editor
                ))
                .collect(toList());
    }

    @NotNull
    private List<GxCompositeMapping> detectLastSync(@NotNull GxGraphObject repositoryObject,
                                                    @NotNull GxRefPair refPair) {
        // Keyed by mapping source so each source is recorded once; the LinkedHashMap keeps the
        // order in which the walk found them.
        Map<ObjectId, GxCompositeMapping> mappings = new LinkedHashMap<>();
        // Every visited object gets the repository flag. An object counts as a sync point, and the
        // predicate returns true, only when its SYNC-stage mappings have at least one target.
        // Objects without targets return false.
        Predicate<ObjectId> predicate = objectId -> {
            graph.addFlag(objectId, refPair.getFlags().getRepositoryFlag());
            GxModuleOptions moduleOptions = refPair.getModuleOptionsProvider().getModuleOptions(
                    objectId, GxOperation.PUSH
            );
            GxCompositeMapping compositeMapping = graph.getRepositoryOptions().getObjectMappingsByModule(
                    objectId, moduleOptions, EnumSet.of(SYNC)
            );
            Set<ObjectId> targets = compositeMapping.getTargets();
            if (targets.isEmpty()) {
                return false;
            }
            // putIfAbsent keeps the first mapping seen for a source if the walk reaches it again.
            mappings.putIfAbsent(compositeMapping.getSource(), compositeMapping);
            return true;
        };
        GxBoundaryPredicateWalk walk = new GxBoundaryPredicateWalk(
                graph, predicate, refPair.getParentFilter(), refPair.getMappingFilter(), repositoryObject
        );
        walk.run();
        return new ArrayList<>(mappings.values());
    }

    private void updateViews(@NotNull List<GxSyncIntent> intents,
                             @NotNull GxProgressMonitor progressMonitor) {
        // Failures are checked first, so when any intent fails, no view refs or request refs are
        // touched.
        handleFailures(intents);
        updateViewRefs(intents, progressMonitor);
        updateViewRequests(intents, progressMonitor);
        // Stale request refs are removed last, after the request fetches have written the ones
        // still wanted.
        cleanRequestRefs(intents);
    }

    private void cleanRequestRefs(@NotNull List<GxSyncIntent> intents) {
        // delete the request refs of intents that don't request a pull or push
        for (GxSyncIntent intent : intents) {
            // An intent with action REQUEST_PULL keeps its pull request ref but loses its push
            // one; any action other than the two requests removes both.
            if (intent.getAction() != GxSyncAction.REQUEST_PULL) {
                deleteRequestRef(intent, GxOperation.PULL);
            }
            if (intent.getAction() != GxSyncAction.REQUEST_PUSH) {
                deleteRequestRef(intent, GxOperation.PUSH);
            }
        }
    }

    private void deleteRequestRef(@NotNull GxSyncIntent intent, GxOperation operation) {
        GxRefsView refsView = intent.getRefPair().getParentView();
        GxRequestRef requestRef = intent.getRefPair().getRefPairOptions().getRequestRef(operation);
        // The ref is forced to the zero id only when it exists in the parent view, so absent
        // request refs produce no update.
        if (refsView.getRefs().getRef(requestRef.toString()) != null) {
            refsView.forceUpdate(requestRef.toString(), ObjectId.zeroId());
        }
    }

    private void updateViewRefs(@NotNull List<GxSyncIntent> intents,
                                @NotNull GxProgressMonitor progressMonitor) {
        List<GxSyncIntent> pushIntents = intents.stream()
                .filter(intent -> intent.getAction().isPush())
                .collect(toList());
        // Module refs written by pushes of the parent module itself; a pull that would write the
        // same name into the repository is dropped below.
        Set<String> pushRefs = pushIntents.stream()
                .filter(intent -> intent.getModule().getDescriptor().isParentModule())
                .map(intent -> intent.getRefPair().getModuleRef())
                .collect(toSet());

        // Example: the parent module pushes module ref "refs/heads/a" while another intent would
        // pull into repository ref "refs/heads/a"; that pull is left out and the push stands.
        List<GxSyncIntent> pullIntents = intents.stream()
                .filter(intent -> intent.getAction().isPull())
                // skip pulls into refs that are pushed
                .filter(intent -> !intent.getRefPair().isRepositoryRefPushed())
                .filter(intent -> !pushRefs.contains(intent.getRefPair().getRepositoryRef()))
                .collect(toList());

        // Pushes expand trees and pulls expand modules, both including content. The push fetch
        // runs before the pull fetch.
        GxRefFetch pushFetch = new GxRefFetch(progressMonitor, graph, objectFactory, pushIntents, GxOperation.PUSH,
                GxCompositeTreeAction.create(GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_TREE));
        GxRefFetch pullFetch = new GxRefFetch(progressMonitor, graph, objectFactory, pullIntents, GxOperation.PULL,
                GxCompositeTreeAction.create(GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_MODULE));
        pushFetch.run();
        pullFetch.run();
    }

    /**
     * One request fetch runs per request intent, all pull requests before all push requests, with
     * the same tree actions as the plain pulls and pushes.
     */
    private void updateViewRequests(List<GxSyncIntent> intents, GxProgressMonitor progressMonitor) {
        List<GxSyncIntent> pullRequests = intents.stream()
                .filter(intent -> intent.getAction() == GxSyncAction.REQUEST_PULL)
                .collect(toList());
        List<GxSyncIntent> pushRequests = intents.stream()
                .filter(intent -> intent.getAction() == GxSyncAction.REQUEST_PUSH)
                .collect(toList());
        for (GxSyncIntent intent : pullRequests) {
            GxRequestRefFetch fetch = new GxRequestRefFetch(progressMonitor, this.graph, this.objectFactory, intent,
                    GxOperation.PULL, GxCompositeTreeAction.create(GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_MODULE));
            fetch.run();
        }
        for (GxSyncIntent intent : pushRequests) {
            GxRequestRefFetch fetch = new GxRequestRefFetch(progressMonitor, this.graph, this.objectFactory, intent,
                    GxOperation.PUSH, GxCompositeTreeAction.create(GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_TREE));
            fetch.run();
        }
    }

    /**
     * Every failing intent is reported together in one GxSyncException rather than stopping at the
     * first.
     */
    private void handleFailures(List<GxSyncIntent> intents) {
        List<GxSyncIntent> failureIntents = intents.stream()
                .filter(intent -> intent.getAction() == GxSyncAction.FAIL)
                .collect(toList());
        if (!failureIntents.isEmpty()) {
            throw new GxSyncException(failureIntents);
        }
    }

    /**
     * The parent refs are checked first, then each module whose descriptor is not the parent
     * module.
     */
    private void checkRefUpdates(@NotNull List<GxModule> modules) {
        moduleManager.checkParentRefUpdates();
        for (GxModule module : modules) {
            if (!module.getDescriptor().isParentModule()) {
                moduleManager.checkModuleRefUpdates(module);
            }
        }
    }

    /**
     * Commit protection runs first, then SYNC stages are marked, and only then does the module
     * manager write metadata through the editor, so both earlier steps are reflected in it.
     */
    private void updateMetadata(@NotNull List<GxSyncIntent> intents, GxProgressMonitor progressMonitor) {
        protectCommits(intents, editor.getCommitProtector());
        markSyncStageMappings(intents);
        moduleManager.updateMetadata(editor, progressMonitor);
    }

    /**
     * Only intents with exactly PULL or PUSH are marked; requests, skips and failures leave
     * mapping stages as they are.
     */
    private void markSyncStageMappings(@NotNull List<GxSyncIntent> intents) {
        for (GxSyncIntent intent : intents) {
            GxSyncAction action = intent.getAction();
            if (action == GxSyncAction.PULL || action == GxSyncAction.PUSH) {
                markSyncStageMappings(intent.getRefPair());
            }
        }
    }

    /**
     * Walks from the parent ref commit. Objects with no mapping matching the module options, or
     * with a matching mapping already in SYNC, return true. Otherwise every matching mapping and
     * its reverse mapping are set to SYNC and the predicate returns false. Nothing happens when
     * the parent ref is missing or filtered out.
     */
    private void markSyncStageMappings(@NotNull GxRefPair refPair) {
        GxGraphObject repositoryObject = resolveParentObject(refPair);
        if (repositoryObject == null) {
            return;
        }
        Predicate<ObjectId> predicate = objectId -> {
            GxModuleOptions moduleOptions = refPair.getModuleOptionsProvider().getModuleOptions(
                    objectId, GxOperation.PUSH
            );
            // Unlike updateSyncStage, mappings here are selected by matching them against the
            // module options instead of being looked up by module.
            List<GxObjectMappingEditor> mappings = editor.getObjectMappings(objectId)
                    .stream()
                    .filter(moduleOptions::matchesObjectMapping)
                    .collect(toList());
            if (mappings.isEmpty()) {
                return true;
            }
            if (mappings.stream().anyMatch(m -> m.getStageOrUnknown() == SYNC)) {
                return true;
            }
            // The forward mappings are all committed before the reverse mappings are located or
            // added from them.
            mappings.forEach(m -> m.setStage(SYNC).commit());
            mappings.forEach(m -> editor.findOrAddReverseObjectMapping(objectId, m)
                    .setStage(SYNC)
                    .commit());
            return false;
        };
        GxBoundaryPredicateWalk walk = new GxBoundaryPredicateWalk(
                graph, predicate, refPair.getParentFilter(), refPair.getMappingFilter(), repositoryObject
        );
        walk.run();
    }

    /**
     * Objects go to the parent first, then to each module whose descriptor is not the parent
     * module.
     */
    private void transferObjects(List<GxModule> modules) {
        moduleManager.transferObjectsToParent();
        for (GxModule module : modules) {
            if (!module.getDescriptor().isParentModule()) {
                moduleManager.transferObjectsToModule(module);
            }
        }
    }

    /**
     * Parent deltas named in pushedRefs are kept out of the parent update. The parent module's own
     * module view supplies those names instead, through updateModuleInParentRefs. Example: with
     * pushedRefs ["refs/heads/main"], the parent delta for main is dropped and the parent module's
     * delta for main is applied, while a delta for "refs/heads/dev" stays with the parent.
     */
    private void updateRefs(@NotNull List<GxModule> modules,
                            @NotNull List<String> pushedRefs,
                            @NotNull Map<String, GxRefDelta> metadataRefUpdates,
                            GxProgressMonitor progressMonitor) {
        List<GxRefDelta> parentRefUpdates = graph.getParentView().getRefUpdates()
                .stream()
                .filter(refDelta -> !pushedRefs.contains(refDelta.getRefName()))
                .collect(toList());

        // The pre-update step sees the filtered parent deltas and the metadata deltas before any
        // module or parent ref is written.
        moduleManager.preUpdateRefs(progressMonitor, parentRefUpdates, metadataRefUpdates);

        for (GxModule module : modules) {
            if (!module.getDescriptor().isParentModule()) {
                moduleManager.updateModuleRefs(module, progressMonitor);
            } else {
                List<GxRefDelta> moduleRefUpdates = module.getModuleView().getRefUpdates()
                        .stream()
                        .filter(refDelta -> pushedRefs.contains(refDelta.getRefName()))
                        .collect(toList());
                moduleManager.updateModuleInParentRefs(module, progressMonitor, moduleRefUpdates);
            }
        }

        // Parent refs are written last, after every module's refs.
        moduleManager.updateParentRefs(progressMonitor, parentRefUpdates);
    }

    /**
     * Only modules whose descriptor is not the parent module are cleaned individually; the shared
     * cleaner then runs once.
     */
    private void cleanup(@NotNull List<GxModule> modules) {
        for (GxModule module : modules) {
            if (!module.getDescriptor().isParentModule()) {
                moduleManager.cleanupModule(module);
            }
        }
        cleaner.cleanup();
    }
}
