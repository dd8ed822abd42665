/*
 * Contract for keeping a parent repository and its modules in step over a shared commit graph. It
 * covers setup and metadata updates, checks for ref changes on either side, object transfer in
 * both directions and ref updates, plus per-module cleanup. Modules are built from a descriptor
 * together with a parent view and a module view of refs. The default createModule supplies the
 * graph from getGraph and obtains the module view from createModuleView.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxModuleManager {

    @NotNull GxGraph getGraph();

    void setup();

    @NotNull GxRefsView createModuleView(@NotNull GxModuleDescriptor descriptor);

    void updateMetadata(@NotNull GxRepositoryOptionsEditor optionsEditor, GxProgressMonitor monitor);

    void checkParentRefUpdates();

    void checkModuleRefUpdates(@NotNull GxModule currentModule);

    void transferObjectsToParent();

    void transferObjectsToModule(@NotNull GxModule currentModule);

    void transferProtectedObjectsToParent(@NotNull List<ObjectId> remoteRefsTips);

    void updateParentRefs(@NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> deltas);

    void updateModuleInParentRefs(@NotNull GxModule currentModule, @NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> deltas);

    void updateModuleRefs(@NotNull GxModule currentModule, @NotNull GxProgressMonitor monitor);

    void cleanupModule(@NotNull GxModule currentModule);

    /**
     * Hook called with the ref deltas and metadata deltas before refs are updated; by default it
     * does nothing, so implementations override it only when they need a preparation step.
     */
    default void preUpdateRefs(
        @NotNull GxProgressMonitor monitor,
        @NotNull List<GxRefDelta> deltas,
        @NotNull Map<String, GxRefDelta> refMetadataDeltas
    ) {

    }

    /**
     * Builds a module from the shared graph and the given log, descriptor and options. For the
     * parent module the parent view is reused as the module view, so both setters receive the same
     * object and no new view is created; any other descriptor gets a fresh view from
     * createModuleView.
     */
    @NotNull
    default GxModule createModule(
        @NotNull GxProgressMonitor monitor,
        @NotNull GxModuleDescriptor descriptor,
        @NotNull GxRefsView parentView,
        @NotNull GxModuleLog moduleLog,
        @NotNull GxRepositoryOptions options) {
        GxRefsView moduleView;
        if (descriptor.isParentModule()) {
            moduleView = parentView;
        } else {
            moduleView = createModuleView(descriptor);
        }
        GxModule.Builder builder = new GxModule.Builder();
        builder.setMonitor(monitor);
        builder.setGraph(getGraph());
        builder.setModuleLog(moduleLog);
        builder.setDescriptor(descriptor);
        builder.setParentView(parentView);
        builder.setModuleView(moduleView);
        builder.setRepositoryOptions(options);
        return builder.build();
    }
}
