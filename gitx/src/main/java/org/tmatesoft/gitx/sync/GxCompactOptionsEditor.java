/*
 * Wraps a repository options editor and forwards almost every call to it unchanged; only
 * addObjectMapping differs, returning a wrapper whose commit compacts and prunes mappings. On
 * commit, an empty mapping of an object onto itself is deleted instead of stored. After a non-zero
 * target is stored, mappings from the same source to the target's parents that hold identical
 * options are deleted. setGraph must be called before committing any mapping whose target is not
 * the zero id, because that step loads the target from the graph.
 */
package org.tmatesoft.gitx.sync;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.gc.GxCommitProtector;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.options.GxBasicTreeAction;
import org.tmatesoft.gitx.options.GxBuildVersion;
import org.tmatesoft.gitx.options.GxCoreOptionsEditor;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxObjectMappingEditor;
import org.tmatesoft.gitx.options.GxObjectOptions;
import org.tmatesoft.gitx.options.GxObjectOptionsEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.gitx.options.GxOptionsEditor;
import org.tmatesoft.gitx.options.GxPlainObjectMapping;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxCompactOptionsEditor implements GxRepositoryOptionsEditor {
    private static final Logger LOG = LoggerFactory.getLogger(GxCompactOptionsEditor.class);

    @NotNull
    private final GxRepositoryOptionsEditor delegate;

    /**
     * Stays null until setGraph is called; commit asserts it is non-null only when a parent lookup
     * is needed.
     */
    private GxGraph graph;

    /**
     * The graph is left unset here, so a graph-free editor can still commit mappings to the zero
     * id or empty self mappings.
     */
    public GxCompactOptionsEditor(@NotNull GxRepositoryOptionsEditor delegate) { 
        this.delegate = delegate;
        graph = null;
    }

    public void setGraph(@NotNull GxGraph graph) {
        this.graph = graph;
    }

    @Override
    public boolean hasModuleUpdates(@NotNull String ref) throws GxException {
        return delegate.hasModuleUpdates(ref);
    }

    @Override
    @NotNull
    public
    List<? extends GxModuleOptionsEditor> getModulesByRef(@NotNull String ref) throws GxException {
        return delegate.getModulesByRef(ref);
    }

    @Override
    @NotNull
    public GxModuleOptionsEditor addModuleToRef(@NotNull String ref) throws GxException {
        return delegate.addModuleToRef(ref);
    }

    @Override
    @NotNull
    public List<? extends GxModuleOptions> getOldModulesByRef(@NotNull String ref) throws GxException {
        return delegate.getOldModulesByRef(ref);
    }

    @Override
    @NotNull
    public List<? extends GxModuleOptionsEditor> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return delegate.getModulesByObject(objectId);
    }

    @Override
    public boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return delegate.hasModulesByObject(objectId);
    }

    @Override
    @NotNull 
    public GxModuleOptionsEditor addModuleToObject(@NotNull ObjectId objectId) throws GxException {
        return delegate.addModuleToObject(objectId);
    }

    @Override
    @NotNull 
    public List<? extends GxObjectMappingEditor> getObjectMappings(@NotNull ObjectId objectId) throws GxException {
        return delegate.getObjectMappings(objectId);
    }

    @Override
    @NotNull 
    public GxObjectMappingEditor addObjectMapping(@NotNull ObjectId source) throws GxException {
        // The wrapper keeps the source id, since the self-mapping check and the later lookup of
        // sibling mappings both need it.
        return new CompactMappingEditor(source, delegate.addObjectMapping(source));
    }

    @Override
    @NotNull 
    public GxObjectOptions getObjectOptions(@NotNull ObjectId objectId) throws GxException {
        return delegate.getObjectOptions(objectId);
    }

    @Override
    @NotNull
    public GxObjectOptionsEditor getObjectOptionsEditor(@NotNull ObjectId objectId) {
        return delegate.getObjectOptionsEditor(objectId);
    }

    @Override
    @NotNull 
    public GxCoreOptionsEditor getCoreOptions() throws GxException {
        return delegate.getCoreOptions();
    }

    @Override
    @NotNull 
    public GxBuildVersion getVersion() {
        return delegate.getVersion();
    }

    @Override
    public void close() throws GxException {
        delegate.close();
    }

    /**
     * Applies whatever the delegate has gathered, including the mapping deletions made by the
     * wrappers' commits.
     */
    @Override
    public void apply(GxProgressMonitor monitor) {
        delegate.apply(monitor);
    }

    @Override
    @NotNull 
    public GxCommitProtector getCommitProtector() {
        return delegate.getCommitProtector();
    }

    @Override
    @NotNull 
    public Map<String, GxRefDelta> getRequestedMetadataRefUpdates() {
        return delegate.getRequestedMetadataRefUpdates();
    }

    /**
     * Non-static so commit can reach the outer graph and the outer getObjectMappings, which reads
     * through the repository delegate.
     */
    private class CompactMappingEditor implements GxObjectMappingEditor {

        @NotNull
        private final ObjectId source;

        @NotNull
        private final GxObjectMappingEditor delegate;

        private CompactMappingEditor(@NotNull ObjectId source, @NotNull GxObjectMappingEditor delegate) {
            this.source = source;
            this.delegate = delegate;
        }

        @Override
        @NotNull 
        public GxOptions getDefaults() {
            return delegate.getDefaults();
        }

        @Override
        @Nullable 
        public <T> T getNoDefault(@NotNull GxOption<T> option) throws GxException {
            return delegate.getNoDefault(option);
        }

        @Override
        @NotNull 
        public <T> GxObjectMappingEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException {
            // Returns this wrapper rather than the delegate's result, so chained set calls still
            // end in the compacting commit.
            delegate.set(option, value);
            return this;
        }

        @Override
        @NotNull 
        public GxObjectMapping commit() throws GxException {

            // Checked before anything is written, so a mapping without a target leaves the stored
            // metadata untouched.
            ObjectId target = delegate.getObjectIdOrNull();
            if (target == null) {
                throw new GxException("Unable to update metadata: mapped object is null");
            }

            GxTreeAction newTreeAction = delegate.getCompactTreeAction();

            // A mapping with no tree action from an object to itself carries no information. For
            // example, source A mapped to A with an empty compact action is deleted, and a plain
            // A-to-A mapping with an empty action is returned without committing.
            if (newTreeAction.isEmpty() && source.equals(target)) {
                delegate.delete();
                LOG.debug("skipped empty self mapping {} {}", source.name(), delegate.toPrettyString());
                return new GxPlainObjectMapping()
                    .setObjectId(source)
                    .setTreeAction(GxBasicTreeAction.EMPTY);
            }

            // An empty compact action does not overwrite the tree action already held by the
            // delegate.
            if (!newTreeAction.isEmpty()) {
                delegate.setTreeAction(newTreeAction);
            }

            // The new mapping is stored first, and the pruning below then compares older mappings
            // against the options just written.
            GxObjectMapping result = delegate.commit();

            LOG.debug("stored object mapping {} {}", source.name(), result.toPrettyString());

            // The zero id is never looked up in the graph, so these mappings skip the parent
            // pruning.
            if (target.equals(ObjectId.zeroId())) {
                return result;
            }

            // drop mappings to the target's parents that carry the same options as this one
            GxGraphObject object = GxAssert.assertNotNull(graph).loadObject(target);
            // Parents are collected as a set of ids so that each existing mapping needs a single
            // membership test.
            Set<ObjectId> parents = Arrays.stream(object.getParentObjects())
                .map(GxGraphObject::getObjectId)
                .collect(Collectors.toSet());

            // Every option except OBJECT_ID must match. For example, if A maps to C with options X
            // and C's parent is P, an existing A-to-P mapping with X is deleted, while an A-to-P
            // mapping with different options, or an A-to-Q mapping where Q is not a parent, is
            // kept.
            getObjectMappings(source).stream()
                .filter(mapping -> parents.contains(mapping.getObjectId()))
                .filter(mapping -> GxOptions.equal(delegate, mapping, GxOption.getAllOptionsExcept(GxOption.OBJECT_ID)))
                .forEach(GxOptionsEditor::delete);

            // The returned mapping is the one committed above; the deletions do not change it.
            return result;
        }

        @Override
        public void delete() throws GxException {
            delegate.delete();
        }
    }
}
