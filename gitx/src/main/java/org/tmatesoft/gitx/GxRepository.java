/*
 * GxRepository combines a GxGitRepository with a module descriptor generator, an options manager
 * and a module manager factory. Most of its methods pass straight through to the wrapped
 * repository. Its main logic assembles module sync runnables. It snapshots all refs into a
 * GxRefsView, loads repository options against those refs, and returns a no-op when syncing is
 * disabled. Otherwise it wires a graph, module discovery, module manager, command object factory
 * and cleaner into a GxModuleSync that shares one object reader and one inserter.
 */
package org.tmatesoft.gitx;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.repository.GxGitRepository;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxRefFilter;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditorAdapter;
import org.tmatesoft.gitx.pullrequest.GxPullRequestModuleManagerFactory;
import org.tmatesoft.gitx.pullrequest.GxRequestRef;
import org.tmatesoft.gitx.sync.GxCommandObjectFactory;
import org.tmatesoft.gitx.sync.GxCompactOptionsEditor;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;
import org.tmatesoft.gitx.sync.GxModuleDescriptorGenerator;
import org.tmatesoft.gitx.sync.GxModuleManager;
import org.tmatesoft.gitx.sync.GxModuleManagerFactory;
import org.tmatesoft.gitx.sync.GxModuleSyncCleaner;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.gitx.synclog.GxRepositorySyncLog;
import org.tmatesoft.gitx.synclog.GxSyncLog;
import org.tmatesoft.util.GxRunnable;
import org.tmatesoft.util.error.GxException;

/**
 * Closing an instance closes the wrapped GxGitRepository, so every reader, inserter and walk
 * handed out by this class comes from a repository that must stay open while they are in use.
 */
public class GxRepository implements AutoCloseable {

    @NotNull
    private final GxGitRepository repository;
    @NotNull
    private final GxModuleDescriptorGenerator descriptorGenerator;
    @NotNull
    private final GxOptionsManager optionsManager;
    @NotNull
    private final GxModuleManagerFactory moduleManagerFactory;

    public GxRepository(@NotNull GxGitRepository repository, @NotNull GxModuleDescriptorGenerator moduleDescriptorGenerator, @NotNull GxOptionsManager optionsManager, @NotNull GxModuleManagerFactory moduleManagerFactory) {
        this.repository = repository;
        this.descriptorGenerator = moduleDescriptorGenerator;
        this.optionsManager = optionsManager;
        this.moduleManagerFactory = moduleManagerFactory;
    }

    @NotNull
    public GxUrl getUrl() {
        return repository.getUrl();
    }

    @NotNull
    public String getDisplayName() {
        return repository.getDisplayName();
    }

    @NotNull
    public GxGitRepository getRepository() {
        return repository;
    }

    @NotNull
    public GxRepositoryOptions loadRepositoryOptions() {
        return optionsManager.loadRepositoryOptions(this);
    }

    /**
     * The options are loaded against a fresh refs view without push details, and the same view is
     * given to the editor. The adapter's close() closes that loaded options object, so the options
     * live exactly as long as the returned editor.
     */
    @NotNull
    public GxRepositoryOptionsEditor createOptionsEditor() {
        GxRefsView refsView = createRepositoryView();
        GxRepositoryOptions repositoryOptions = optionsManager.loadRepositoryOptions(this, refsView.getRefs());
        return new GxRepositoryOptionsEditorAdapter(optionsManager.editRepositoryOptions(this, refsView, repositoryOptions)) {
            @Override
            public void close() throws GxException {
                repositoryOptions.close();
            }
        };
    }

    /**
     * Delegates with GxPushDetails.EMPTY. The edit mode chosen later depends on whether those push
     * details report isEmpty().
     */
    @NotNull
    public GxRunnable createModuleSync() {
        return createModuleSync(GxPushDetails.EMPTY);
    }

    @NotNull
    public GxRunnable createModuleSync(@NotNull GxPushDetails pushDetails) {
        GxRefsView parentView = createRepositoryView(pushDetails);
        return createModuleSync(pushDetails, parentView, moduleManagerFactory);
    }

    /**
     * The pull request ref's current commit is read from the view's original refs. When the ref
     * does not exist yet, ObjectId.zeroId() is passed instead of null. This way the pull request
     * factory always receives a concrete old id and can treat zero as "no previous commit". The
     * parent view itself is built with empty push details.
     */
    @NotNull
    public GxRunnable createPullRequest(@NotNull String parentRef, @NotNull String pullRequestRef, @NotNull GxRefFilter moduleFilter) {
        GxPushDetails pushDetails = GxPushDetails.EMPTY;
        GxRefsView parentView = createRepositoryView(pushDetails);
        ObjectId oldPullRequestCommitId = parentView.getOriginalRefs().getObjectId(pullRequestRef);
        return createModuleSync(pushDetails, parentView, new GxPullRequestModuleManagerFactory(
                moduleManagerFactory,
                parentRef, oldPullRequestCommitId == null ? ObjectId.zeroId() : oldPullRequestCommitId, pullRequestRef));
    }

    /**
     * Shared assembly used by both the plain sync and the pull request entry points. They differ
     * only in the parent view and the module manager factory they pass in.
     */
    @NotNull
    private GxRunnable createModuleSync(@NotNull GxPushDetails pushDetails, @NotNull GxRefsView parentView, @NotNull GxModuleManagerFactory moduleManagerFactory) {
        GxRepositoryOptions repositoryOptions = optionsManager.loadRepositoryOptions(this, parentView.getRefs());
        // When syncing is disabled, no editor will take ownership of the loaded options, so they
        // are closed here before the no-op runnable is returned.
        if (!repositoryOptions.getCoreOptions().isEnabled()) {
            repositoryOptions.close();
            return GxRunnable.NULL;
        }

        // Empty push details select SYNC mode and any push details select PUSH mode, so the same
        // assembly serves both a background sync and a push-triggered sync.
        GxRepositoryOptionsEditor optionsEditor = optionsManager.editRepositoryOptions(
                this, parentView, repositoryOptions, pushDetails.isEmpty() ? GxRepositoryOptionsEditor.EditMode.SYNC : GxRepositoryOptionsEditor.EditMode.PUSH
        );
        GxCompactOptionsEditor compactOptionsEditor = new GxCompactOptionsEditor(optionsEditor);

        // One reader and one inserter are created per sync. The command object factory takes the
        // reader back from the graph, and the inserter is shared with the cleaner, so every object
        // written during the sync goes through the same inserter.
        ObjectReader objectReader = repository.newObjectReader();
        ObjectInserter objectInserter = repository.newObjectInserter();
        GxGraph graph = new GxGraph(
                parentView,
                objectReader,
                compactOptionsEditor
        );
        // The graph's constructor already takes the compact editor, so the editor can only learn
        // about the graph afterwards. The graph must be set before discovery and the factories
        // below use the editor.
        compactOptionsEditor.setGraph(graph);        // TODO: <-- move these 3 lines to creator
        GxModuleDiscovery moduleDiscovery = new GxModuleDiscovery(compactOptionsEditor, graph);
        GxModuleManager moduleManager = moduleManagerFactory.createModuleManager(this, graph, optionsManager);
        GxCommandObjectFactory objectFactory = new GxCommandObjectFactory(graph, compactOptionsEditor, graph.getObjectReader(), objectInserter);
        // The cleaner receives the raw options and the uncompacted editor rather than the compact
        // wrapper that the other collaborators use.
        GxModuleSyncCleaner cleaner = new GxModuleSyncCleaner(graph, repositoryOptions, optionsEditor, objectInserter);

        return new GxModuleSync(
                graph,
                compactOptionsEditor,
                moduleDiscovery,
                descriptorGenerator,
                moduleManager,
                objectFactory,
                cleaner
        );
    }

    /**
     * Each call builds a new parent descriptor and resolves all refs again, so the view is a fresh
     * snapshot that includes the given push details.
     */
    @NotNull
    public GxRefsView createRepositoryView(@NotNull GxPushDetails pushDetails) {
        GxModuleDescriptor parentDescriptor = descriptorGenerator.createParentDescriptor(this);
        return new GxRefsView(parentDescriptor, repository.resolveAllRefs(), pushDetails);
    }

    /**
     * Same snapshot as the overload above but without push details, as used for option editing.
     */
    @NotNull
    public GxRefsView createRepositoryView() {
        GxModuleDescriptor parentDescriptor = descriptorGenerator.createParentDescriptor(this);
        return new GxRefsView(parentDescriptor, repository.resolveAllRefs());
    }

    /**
     * Compares the view's pre-push refs with its planned ref updates through the wrapped
     * repository.
     */
    public void checkExpectedRefs(@NotNull GxRefsView view) {
        repository.checkExpectedRefs(view.getPrePushRefs(), view.getRefUpdates());
    }

    public void createOnFileSystem(boolean bare) {
        repository.createOnFileSystem(bare);
    }

    public boolean exists() {
        return repository.exists();
    }

    public void moveQuarantineObjects(@NotNull Collection<GxRefDelta> refDeltas, @Nullable String quarantine) {
        repository.moveQuarantineObjects(refDeltas, quarantine);
    }

    @Nullable
    public String resolveRefName(@NotNull String ref) {
        return repository.resolveRefName(ref);
    }

    @Nullable
    public ObjectId resolve(@NotNull String ref) throws GxException {
        return repository.resolve(ref);
    }

    /**
     * Unlike resolve, which is marked nullable, this variant is meant to yield a zero id for a ref
     * that cannot be resolved.
     */
    public ObjectId resolveOrZero(@NotNull String ref) {
        return repository.resolveOrZero(ref);
    }

    @NotNull
    public GxRefMap resolveRefs(@NotNull String prefix) throws GxException {
        return repository.resolveRefs(prefix);
    }

    @NotNull
    public GxRefMap resolveAllRefs() throws GxException {
        return repository.resolveAllRefs();
    }

    @NotNull
    public GxRefUpdate newRefUpdate(@NotNull GxRefDelta delta) throws GxException {
        return repository.newRefUpdate(delta);
    }

    @NotNull
    public GxBatchRefUpdate newBatchRefUpdate(@NotNull List<GxRefDelta> refUpdates) {
        return repository.newBatchRefUpdate(refUpdates);
    }

    public GxRefUpdate.Result updateRef(@NotNull String refName, @NotNull ObjectId objectId, @Nullable ObjectId expectedObjectId) throws GxException {
        return repository.updateRef(refName, objectId, expectedObjectId);
    }

    public GxRefUpdate.Result deleteRef(@NotNull String refName, @Nullable ObjectId expectedObjectId) throws GxException {
        return repository.deleteRef(refName, expectedObjectId);
    }

    /**
     * Refs under the request prefix that GxRequestRef.parseOrNull cannot parse come back as null
     * and are dropped by the filter, so only well-formed request refs are returned.
     */
    @NotNull
    public List<GxRequestRef> getRequestRefs() {
        return repository.getRefs("refs/gx/request/").stream()
                .map(GxRequestRef::parseOrNull).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Narrows the lookup to the prefix GxRequestRef derives from the target ref, with the same
     * dropping of unparseable refs.
     */
    @NotNull
    public List<GxRequestRef> getRequestRefs(@NotNull String targetRef) {
        return repository.getRefs(GxRequestRef.getRefPrefix(targetRef)).stream()
                .map(GxRequestRef::parseOrNull).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public ObjectReader newObjectReader() {
        return repository.newObjectReader();
    }

    public ObjectInserter newObjectInserter() {
        return repository.newObjectInserter();
    }

    public RevWalk newRevWalk() {
        return repository.newRevWalk();
    }

    public TreeWalk newTreeWalk() {
        return repository.newTreeWalk();
    }

    public Git git() {
        return repository.git();
    }

    /**
     * A new sync log object is created on every call rather than cached on this instance.
     */
    public GxSyncLog syncLog() {
        return GxRepositorySyncLog.create(this);
    }

    @Override
    public void close() {
        repository.close();
    }
}
