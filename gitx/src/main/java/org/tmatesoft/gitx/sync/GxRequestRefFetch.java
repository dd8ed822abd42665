/*
 * Points a pull-request ref at a base commit and then fetches the commits of one ref pair into it,
 * in the direction of a push or a pull. run first builds a rebase or merge scheduler from the
 * pair's merge type. It then force-updates the request ref in the pair's parent view to a base
 * commit. Finally it hands a ref scheduler that wraps all of this to GxFetch. Source and target
 * statuses swap with the operation, while the request ref always lives in the parent view. Any
 * operation other than PUSH or PULL raises GxException.
 */
package org.tmatesoft.gitx.sync;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxCompositeTreeAction;
import org.tmatesoft.gitx.options.GxSquashRule;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.pullrequest.GxRequestRef;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRequestRefFetch {

    @NotNull
    private final GxProgressMonitor monitor;
    @NotNull
    private final GxGraph graph;
    @NotNull
    private final GxCommandObjectFactory objectFactory;
    /**
     * Supplies the ref pair and the parent and module statuses read below.
     */
    @NotNull
    private final GxSyncIntent intent;
    /**
     * Chooses direction everywhere below; the status and interim-action getters throw for anything
     * but PUSH and PULL.
     */
    @NotNull
    private final GxOperation operation;
    /**
     * The configured tree action. Both schedulers and the ref scheduler receive it, and in object
     * scheduling it runs after the interim action.
     */
    @NotNull
    private final GxTreeAction action;

    public GxRequestRefFetch(@NotNull GxProgressMonitor monitor,
                             @NotNull GxGraph graph,
                             @NotNull GxCommandObjectFactory objectFactory,
                             @NotNull GxSyncIntent intent,
                             @NotNull GxOperation operation,
                             @NotNull GxTreeAction action) {
        this.monitor = monitor;
        this.graph = graph;
        this.objectFactory = objectFactory;
        this.intent = intent;
        this.operation = operation;
        this.action = action;
    }

    @NotNull
    private GxRefPair getRefPair() {
        return intent.getRefPair();
    }

    @NotNull
    private GxRequestRef getRequestRef() {
        // The request ref is looked up per operation, so push and pull can use different refs for
        // the same pair.
        return getRefPair().getRefPairOptions().getRequestRef(operation);
    }

    @NotNull
    private GxRefsView getTargetView() {
        // The parent view is used for both operations, unlike getTargetStatus, which swaps sides.
        return getRefPair().getParentView();
    }

    @NotNull
    private GxRefStatus getSourceStatus() {
        // For PUSH the parent side feeds the module; for PULL the module side feeds the parent.
        if (operation == GxOperation.PUSH) {
            return intent.getParentStatus();
        } else if (operation == GxOperation.PULL) {
            return intent.getModuleStatus();
        } else {
            throw new GxException("Unknown operation: %s", operation);
        }
    }

    @NotNull
    public GxRefStatus.Type getSourceStatusType() {
        return getSourceStatus().getType();
    }

    @NotNull
    public ObjectId getSourceObjectIdNotNull() {
        // Meant for statuses that carry an object, such as REWIND and NEW_CANONICAL; the id is
        // asserted to be present rather than checked.
        return GxAssert.assertNotNull(getSourceStatus().getObjectId());
    }

    @NotNull
    public ObjectId getSourceCanonicalObjectIdNotNull() {
        return GxAssert.assertNotNull(getSourceStatus().getCanonicalObjectId());
    }

    @NotNull
    private GxRefStatus getTargetStatus() {
        if (operation == GxOperation.PUSH) {
            return intent.getModuleStatus();
        } else if (operation == GxOperation.PULL) {
            return intent.getParentStatus();
        } else {
            throw new GxException("Unknown operation: %s", operation);
        }
    }

    @NotNull
    private GxTreeAction getInterimAction() {
        // Runs before the configured action: PUSH extracts the module, PULL extracts the tree, and
        // both then apply EXCLUDE.
        if (operation == GxOperation.PUSH) {
            return GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE);
        } else if (operation == GxOperation.PULL) {
            return GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_TREE, GxBasicTreeAction.EXCLUDE);
        } else {
            throw new GxException("Unknown operation: %s", operation);
        }
    }

    @NotNull
    private GxMergeType getMergeType() {
        return getRefPair().getRefPairOptions().getRefActionOptions(operation).getMergeStrategy();
    }

    /**
     * Order: the scheduler is built first, which for a merge also registers it on the monitor;
     * then the request ref is moved; only then does the fetch start from that ref.
     */
    public void run() {
        GxSyncCommandScheduler scheduler = createScheduler();

        ObjectId baseObjectId = findBaseObjectId();
        // A target status without an object id still resets the request ref, to the zero id, so
        // the ref is always rewritten on each run.
        if (baseObjectId == null) {
            getTargetView().forceUpdate(getRequestRef().toString(), ObjectId.zeroId());
        } else {
            getTargetView().forceUpdate(getRequestRef().toString(), baseObjectId);
        }

        // Receives the same request ref name and view that were just updated.
        GxRefScheduler refScheduler = new GxRefScheduler(scheduler, graph, action, getRequestRef().toString(), getTargetView());
        GxFetch.run(monitor, refScheduler, objectFactory);
    }

    @NotNull
    private GxSyncCommandScheduler createScheduler() {
        GxMergeType mergeType = getMergeType();
        // Only REBASE and SUBTREE are handled; any other type throws.
        if (mergeType == GxMergeType.REBASE) {
            return createRebaseScheduler();
        } else if (mergeType == GxMergeType.SUBTREE) {
            return createMergeScheduler();
        } else {
            throw new GxException("Unknown merge type: %s", mergeType);
        }
    }

    private GxRebaseScheduler createRebaseScheduler() {
        GxRebaseScheduler.Builder builder = new GxRebaseScheduler.Builder(monitor,
                graph.getRepositoryOptions(), action, operation);

        // MISSING adds a null source, REWIND adds both ids, and NEW_CANONICAL adds an object
        // scheduler. Any other status type adds no source to the builder.
        if (getSourceStatusType() == GxRefStatus.Type.MISSING) {
            builder.addNullSource(getRefPair(), action);
        } else if (getSourceStatusType() == GxRefStatus.Type.REWIND) {
            builder.addRewindSource(getRefPair(), action, getSourceObjectIdNotNull(), getSourceCanonicalObjectIdNotNull());
        } else if (getSourceStatusType() == GxRefStatus.Type.NEW_CANONICAL) {
            GxObjectScheduler objectScheduler = createObjectScheduler();

            builder.addSource(objectScheduler);
        }

        return builder.build();
    }

    @NotNull
    private GxObjectScheduler createObjectScheduler() {
        // Interim action first, then the configured one.
        List<GxTreeAction> actions = Arrays.asList(getInterimAction(), action);
        GxGraphObject source = graph.loadObject(getSourceObjectIdNotNull());
        GxSquashRule squashRule = getRefPair().getSquashRule(operation);
        return GxObjectScheduler.newInstance(graph,
                getRefPair(),
                source, squashRule, getRefPair().getFlags(),
                getRefPair().getModuleOptionsProvider(), operation, actions);
    }

    @NotNull
    private GxMergeScheduler createMergeScheduler() {
        GxMergeScheduler.Builder builder = new GxMergeScheduler.Builder(operation, action, graph.getRepositoryOptions());

        // Unlike the rebase path, REWIND and NEW_CANONICAL are treated alike here. The canonical
        // id is passed for both of the last two arguments.
        if (getSourceStatusType() == GxRefStatus.Type.MISSING) {
            builder.addNullSource(getRefPair(), getRefPair().getModuleOptions());
        } else if (getSourceStatusType() == GxRefStatus.Type.NEW_CANONICAL || getSourceStatusType() == GxRefStatus.Type.REWIND) {
            ObjectId sourceObjectId = getSourceObjectIdNotNull();
            ObjectId sourceCanonicalObjectId = getSourceCanonicalObjectIdNotNull();
            builder.addSource(getRefPair(), getRefPair().getModuleOptions(), sourceObjectId, sourceCanonicalObjectId, sourceCanonicalObjectId);
        }

        GxMergeScheduler mergeScheduler = builder.build();

        // The built scheduler is added as a monitor listener before it is returned.
        monitor.addListener(mergeScheduler);

        return mergeScheduler;
    }

    // The request ref starts at the target object, unless new commits are based elsewhere:
    // then it starts at the first parent of their tails.
    @Nullable
    private ObjectId findBaseObjectId() {
        // Null when the target status has no object; run maps that to the zero id.
        ObjectId base = getTargetStatus().getObjectId();
        // Example: if the tail parents are {A, B} and base is B, B is kept; if base is C, A is
        // returned as the first one found; with no tail parents, base is returned.
        if (getSourceStatusType() == GxRefStatus.Type.NEW_CANONICAL) {
            // This object scheduler is separate from any one built by createRebaseScheduler; it is
            // used only to read tails and their first commands.
            GxObjectScheduler objectScheduler = createObjectScheduler();
            Set<ObjectId> tailParents = collectTailParents(objectScheduler);
            if (tailParents.isEmpty()) {
                return base;
            } else if (tailParents.contains(base)) {
                return base;
            } else {
                return tailParents.iterator().next();
            }
        } else {
            return base;
        }
    }

    @NotNull
    private static Set<ObjectId> collectTailParents(@NotNull GxObjectScheduler objectScheduler) {
        // The LinkedHashSet drops duplicate parents but keeps first-seen order, so
        // findBaseObjectId picks parents of the first listed tail.
        return objectScheduler.getTails().stream().flatMap(tail -> collectTailParents(objectScheduler, tail).stream()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @NotNull
    private static List<ObjectId> collectTailParents(@NotNull GxObjectScheduler objectScheduler, @NotNull GxGraphObject tail) {
        // A tail with no next command adds no parents.
        GxSyncCommand command = objectScheduler.nextCommand(tail);
        if (command == null) {
            return Collections.emptyList();
        } else {
            return command.getParentIds();
        }
    }
}
