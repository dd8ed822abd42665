/*
 * Manages module repositories as local Git repositories opened through a repository factory,
 * alongside the parent repository. Module repository handles are cached by local URL and reused by
 * view creation, ref checks and ref updates until cleanupModule removes and closes them. Moving
 * objects into the parent or a module goes through a missing-objects fetcher built for each call.
 * Metadata ref deltas passed to preUpdateRefs are stored by ref name. They are applied in
 * updateParentRefs only after the matching parent ref update succeeds, so preUpdateRefs must be
 * called first for them to take effect.
 */
package org.tmatesoft.gitx.sync;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.cmdline.GxGitCommandFactory;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.repository.GxGitRepositoryFactory;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxProtectedObjectsDetector;
import org.tmatesoft.gitx.GxPushDetails;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxMediatedModuleManager implements GxModuleManager {

    private static final Logger LOG = LoggerFactory.getLogger(GxMediatedModuleManager.class);

    @NotNull
    private final GxRepository repository;
    @NotNull
    private final GxGraph graph;
    @NotNull
    private final GxGitRepositoryFactory repositoryFactory;
    @NotNull
    private final GxGitCommandFactory commandFactory;
    /**
     * Keyed by the local URL from getLocalUrl, so descriptors that resolve to the same URL share
     * one open handle.
     */
    @NotNull
    private final Map<GxUrl, GxGitRepository> moduleRepositories;
    /**
     * Keyed by parent ref name; filled by preUpdateRefs and read by updateParentRefs.
     */
    @NotNull
    private final Map<String, GxRefDelta> requestedRefMetadataUpdates;

    public GxMediatedModuleManager(@NotNull GxRepository repository, @NotNull GxGraph graph, @NotNull GxGitRepositoryFactory repositoryFactory, @NotNull GxGitCommandFactory commandFactory) {
        this.repository = repository;
        this.graph = graph;
        this.repositoryFactory = repositoryFactory;
        this.commandFactory = commandFactory;
        this.moduleRepositories = new LinkedHashMap<>();
        this.requestedRefMetadataUpdates = new HashMap<>();
    }

    @NotNull
    @Override
    public GxGraph getGraph() {
        return graph;
    }

    @NotNull
    protected GxGitRepositoryFactory getRepositoryFactory() {
        return repositoryFactory;
    }

    @NotNull
    protected GxUrl getLocalUrl(@NotNull GxModuleDescriptor descriptor) {
        // The descriptor picks its local URL with the factory's supports test.
        return descriptor.getLocalUrl(repositoryFactory::supports);
    }

    @NotNull
    private GxGitRepository getModuleRepository(@NotNull GxModuleDescriptor descriptor) {
        // The first request for a URL creates the repository; later requests return the cached
        // handle.
        return moduleRepositories.computeIfAbsent(getLocalUrl(descriptor), repositoryFactory::createGitRepository);
    }

    @Override
    public void setup() {
        final GxPushDetails pushDetails = graph.getParentView().getPushDetails();
        // Moves objects from the push's quarantine path into the parent repository, passing along
        // the push's ref updates.
        repository.getRepository().moveQuarantineObjects(pushDetails.getRefUpdates(), pushDetails.getQuarantinePath());
    }

    @Override
    @NotNull
    public GxRefsView createModuleView(@NotNull GxModuleDescriptor descriptor) {
        final GxGitRepository moduleRepository = getModuleRepository(descriptor);
        // A missing module repository yields a placeholder view, and the module is not added to
        // the graph.
        if (!moduleRepository.exists()) {
            return GxRefsView.forMissingRepository(descriptor);
        }
        final GxRefMap moduleRefs = moduleRepository.resolveAllRefs();
        // Refs are resolved before the module is registered with the graph, and the view is built
        // from that snapshot.
        graph.addModule(descriptor, moduleRepository);
        return new GxRefsView(descriptor, moduleRefs);
    }

    @Override
    public void updateMetadata(@NotNull GxRepositoryOptionsEditor optionsEditor, GxProgressMonitor progressMonitor) {
        optionsEditor.apply(progressMonitor);
    }

    @Override
    public void checkParentRefUpdates() {
        repository.checkExpectedRefs(graph.getParentView());
    }

    @Override
    public void checkModuleRefUpdates(@NotNull GxModule module) {
        // Returning early when nothing is to be updated also avoids opening or caching the module
        // repository.
        if (module.getModuleView().getRefUpdates().isEmpty()) {
            return;
        }
        final GxGitRepository moduleRepository = getModuleRepository(module.getDescriptor());
        moduleRepository.checkExpectedRefs(module.getModuleView().getPrePushRefs(), module.getModuleView().getRefUpdates());
    }

    @Override
    public void transferObjectsToParent() {
        // No fetcher is built when the parent view has no ref updates.
        if (graph.getParentView().getRefUpdates().isEmpty()) {
            return;
        }
        final GxMissingObjectsFetcher objectFetcher = new GxMissingObjectsFetcher(graph, commandFactory);
        objectFetcher.run(graph.getParentView());
    }

    @Override
    public void transferObjectsToModule(@NotNull GxModule module) {
        if (module.getModuleView().getRefUpdates().isEmpty()) {
            return;
        }
        final GxMissingObjectsFetcher objectFetcher = new GxMissingObjectsFetcher(graph, commandFactory);
        objectFetcher.run(module.getModuleView());
    }

    @Override
    public void transferProtectedObjectsToParent(@NotNull List<ObjectId> metaDataPushedObjectsIds) {
        final GxMissingObjectsFetcher objectFetcher = new GxMissingObjectsFetcher(graph, commandFactory);
        final GxRefsView parentView = graph.getParentView();
        // The detector receives the ids of objects pushed with metadata and uses them to choose
        // which objects the fetcher brings into the parent.
        objectFetcher.run(parentView, new GxProtectedObjectsDetector(graph, parentView, metaDataPushedObjectsIds));
    }

    @Override
    public void preUpdateRefs(@NotNull GxProgressMonitor progressMonitor, @NotNull List<GxRefDelta> parentRefUpdates, @NotNull Map<String , GxRefDelta> metaRefUpdates) {
        // Only the metadata deltas are kept here; they wait until updateParentRefs runs.
        requestedRefMetadataUpdates.putAll(metaRefUpdates);
    }

    @Override
    public void updateParentRefs(@NotNull GxProgressMonitor progressMonitor, @NotNull List<GxRefDelta> refUpdates) {
        final GxBatchRefUpdate.Result batchResult = repository.newBatchRefUpdate(refUpdates).run(true, progressMonitor);
        for (GxRefUpdate.Result refResult : batchResult.getRefUpdateResults()) {
            // Each batch result is matched to its metadata delta by ref name. Example: if
            // refs/heads/main succeeds and a delta was stored under that name, its auxiliary ref
            // is moved from the delta's old id to its new id.
            final GxRefDelta metaRefDelta = requestedRefMetadataUpdates.get(refResult.getRef());
            if (refResult.isSuccessful()) {
                if (metaRefDelta != null) {
                    try {
                        // Update auxiliary refs
                        repository.updateRef(metaRefDelta.getRefName(), metaRefDelta.getNewObjectId(), metaRefDelta.getOldObjectId());
                    } catch (GxException e) {
                        // A failed metadata update is only logged, so the remaining results are
                        // still processed.
                        LOG.info("meta reference '{}' has not been updated", metaRefDelta.getRefName());
                        LOG.info(e.getMessage(), e);
                    }
                }
            } else if (metaRefDelta != null) {
                // When the parent ref update fails, its metadata ref is left untouched.
                LOG.info("meta reference '{}' has not been updated, error on reference update: '{}'", metaRefDelta.getRefName(), refResult.getErrorMessage());
            }
        }
    }

    @Override
    public void updateModuleInParentRefs(@NotNull GxModule module, @NotNull GxProgressMonitor progressMonitor, @NotNull List<GxRefDelta> refUpdates) {
        // These ref updates go into the parent repository, not into the module repository.
        repository.newBatchRefUpdate(refUpdates).run(true, progressMonitor);
    }

    @Override
    public void updateModuleRefs(@NotNull GxModule module, @NotNull GxProgressMonitor progressMonitor) {
        final GxGitRepository moduleRepository = getModuleRepository(module.getDescriptor());
        final List<GxRefDelta> moduleRefUpdates = module.getModuleView().getRefUpdates();
        // Applies the module view's own ref updates to the cached module repository.
        moduleRepository.newBatchRefUpdate(moduleRefUpdates).run(true, progressMonitor);
    }

    @Override
    public void cleanupModule(@NotNull GxModule module) {
        // Each resource is closed in its own try block, so the repository is still closed even
        // when closing the reader fails. If both fail, the repository error is thrown and the
        // reader error is logged. If only the reader fails, its error is thrown.
        Throwable readerErr = null;
        try {
            final ObjectReader moduleReader = graph.getObjectReader().getModuleObjectReader(module.getDescriptor());
            if (moduleReader != null) {
                moduleReader.close();
            }
        } catch (Throwable ure) {
            readerErr = ure;
        }

        Throwable repositoryErr = null;
        try {
            // Removing the entry first means a later request for this module opens a new handle
            // rather than reusing the closed one.
            GxGitRepository moduleRepository = moduleRepositories.remove(getLocalUrl(module.getDescriptor()));
            if (moduleRepository != null) {
                moduleRepository.close();
            }
        } catch (Throwable e) {
            repositoryErr = e;
        }

        if (repositoryErr != null) {
            if (readerErr != null) {
                LOG.error("Failed to close object reader for module " + module.getDescriptor(), readerErr);
            }
            throw GxException.wrap(repositoryErr);
        } else if (readerErr != null) {
            throw GxException.wrap(readerErr);
        }
    }

}
