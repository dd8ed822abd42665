/*
 * Wraps another module manager and forwards every call to it, changing only the three ref-update
 * calls. preUpdateRefs, updateParentRefs and updateModuleInParentRefs pass their deltas through
 * the replaceParentRef overloads first, so the delegate writes to pullRequestRef wherever
 * parentRef was named. The two ref names and the old commit id are set at construction and shared
 * by all calls, and the wrapper keeps no other state.
 */
package org.tmatesoft.gitx.pullrequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.sync.GxModule;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxModuleManager;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxPullRequestModuleManager implements GxModuleManager {

    @NotNull
    private final GxModuleManager delegate;
    @NotNull
    private final String parentRef;
    /**
     * Every redirected delta uses this as its expected old value, in place of whatever old id the
     * parent-ref delta carried.
     */
    @NotNull
    private final ObjectId oldPullRequestCommitId;
    @NotNull
    private final String pullRequestRef;

    public GxPullRequestModuleManager(@NotNull GxModuleManager moduleManager, @NotNull String parentRef, @NotNull ObjectId oldPullRequestCommitId, @NotNull String pullRequestRef) {
        delegate = moduleManager;
        this.parentRef = parentRef;
        this.oldPullRequestCommitId = oldPullRequestCommitId;
        this.pullRequestRef = pullRequestRef;
    }

    @NotNull
    @Override
    public GxGraph getGraph() {
        return delegate.getGraph();
    }

    @Override
    public void setup() {
        delegate.setup();
    }

    @NotNull
    @Override
    public GxRefsView createModuleView(@NotNull GxModuleDescriptor descriptor) {
        return delegate.createModuleView(descriptor);
    }

    @Override
    public void updateMetadata(@NotNull GxRepositoryOptionsEditor editor, GxProgressMonitor monitor) {
        delegate.updateMetadata(editor, monitor);
    }

    @Override
    public void checkParentRefUpdates() {
        delegate.checkParentRefUpdates();
    }

    @Override
    public void checkModuleRefUpdates(@NotNull GxModule module) {
        delegate.checkModuleRefUpdates(module);
    }

    @Override
    public void transferObjectsToParent() {
        delegate.transferObjectsToParent();
    }

    @Override
    public void transferObjectsToModule(@NotNull GxModule module) {
        delegate.transferObjectsToModule(module);
    }

    @Override
    public void transferProtectedObjectsToParent(@NotNull List<ObjectId> objects) {
        delegate.transferProtectedObjectsToParent(objects);
    }

    @Override
    public void preUpdateRefs(@NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> parentRefUpdates, @NotNull Map<String, GxRefDelta> requestedRefMetadataUpdates) {
        // Both the list and the map keys are rewritten, so a metadata update keyed by the parent
        // ref is filed under the pull request ref.
        delegate.preUpdateRefs(monitor, replaceParentRef(parentRefUpdates), replaceParentRef(requestedRefMetadataUpdates));
    }

    @Override
    public void updateParentRefs(@NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> refUpdates) {
        delegate.updateParentRefs(monitor, replaceParentRef(refUpdates));
    }

    @Override
    public void updateModuleInParentRefs(@NotNull GxModule module, @NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> refUpdates) {
        delegate.updateModuleInParentRefs(module, monitor, replaceParentRef(refUpdates));
    }

    @Override
    public void updateModuleRefs(@NotNull GxModule module, @NotNull GxProgressMonitor monitor) {
        delegate.updateModuleRefs(module, monitor);
    }

    @Override
    public void cleanupModule(@NotNull GxModule module) {
        delegate.cleanupModule(module);
    }

    @NotNull
    private List<GxRefDelta> replaceParentRef(@NotNull List<GxRefDelta> refDeltas) {
        // Builds a new list in the same order; deltas for other refs are kept as the same objects.
        return refDeltas.stream().map(this::replaceParentRef).collect(Collectors.toList());
    }

    @NotNull
    private Map<String, GxRefDelta> replaceParentRef(@NotNull Map<String, GxRefDelta> requestedRefUpdates) {
        // Only keys are renamed and values go through unchanged. If both parentRef and
        // pullRequestRef are keys, they collide and Collectors.toMap throws IllegalStateException.
        return requestedRefUpdates.entrySet().stream().collect(Collectors.toMap(entry -> replaceParentRef(entry.getKey()), Map.Entry::getValue));
    }

    // An update of the parent ref is redirected to the pull request ref, starting from its old commit
    @NotNull
    private GxRefDelta replaceParentRef(@NotNull GxRefDelta refDelta) {
        // Example: with parentRef refs/heads/main, a delta on main from A to B becomes a delta on
        // pullRequestRef from oldPullRequestCommitId to B, so only B is kept from the original.
        return parentRef.equals(refDelta.getRefName()) ?
            new GxRefDelta(pullRequestRef, oldPullRequestCommitId, refDelta.getNewObjectId()) :
            refDelta;
    }

    @NotNull
    private String replaceParentRef(@NotNull String ref) {
        // Exact string match: any other name, including one that only starts with parentRef, is
        // returned unchanged.
        return parentRef.equals(ref) ? pullRequestRef : ref;
    }
}
