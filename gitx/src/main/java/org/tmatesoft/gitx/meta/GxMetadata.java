/*
 * Reads repository options out of one metadata commit, whose root tree holds a config blob, an
 * objects map from object ids to per-object configs, and a version blob. The commit is parsed on
 * first need through GxMetadataCommit, and the config, object map and version are each loaded on
 * first access and then cached in fields; nothing here synchronizes that caching. Per-ref module
 * queries go to a GxRefMetadataEditor, which reads object configs back through getObjectConfig. A
 * second parent of the commit, if present, is exposed as the protector commit id.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxCoreSection;
import org.tmatesoft.gitx.config.GxMappingSection;
import org.tmatesoft.gitx.config.GxMetaObjectSection;
import org.tmatesoft.gitx.config.GxModuleSection;
import org.tmatesoft.gitx.options.GxBuildVersion;
import org.tmatesoft.gitx.options.GxCoreOptions;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.error.GxException;

public class GxMetadata implements GxRepositoryOptions {
    public static final String REFS_GITX_PREFIX = "refs/gx/";
    public static final String REFS_GITX_REF_METADATA_PREFIX = "refs/gx/refs/";

    public static final String REFS_GITX_METADATA = "refs/gx/metadata";

    /**
     * Names of the root tree entries that GxMetadataCommit.load matches, ignoring case.
     */
    public static final String CONFIG_ENTRY = "config";
    public static final String REFS_ENTRY = "refs";
    public static final String OBJECTS_ENTRY = "objects";
    public static final String VERSION_ENTRY = "version";

    @NotNull
    private final ObjectId commitId;

    @NotNull
    private final GxRefMap refs;
    @NotNull
    private final GxDefaults defaults;

    @NotNull
    private final ObjectReader objectReader;

    //lazy loaded properties
    private GxMetadataCommit metadataCommit;
    private GxConfig config;
    private final GxRefMetadataEditor refMetadataEditor;
    private GxNoteMap objectMap;
    private GxBuildVersion version;

    //metadata protector support
    private boolean protectorCommitLoaded;
    /**
     * Kept apart from protectorCommitLoaded because null is a valid looked-up result, meaning the
     * commit has no second parent.
     */
    private ObjectId protectorCommitId;

    public GxMetadata(@NotNull ObjectId commitId, @NotNull GxRefMap refs, @NotNull GxDefaults defaults,
                      @NotNull ObjectReader objectReader) {
        this.commitId = commitId;

        this.refs = refs;
        this.defaults = defaults;

        this.objectReader = objectReader;

        this.metadataCommit = null;
        this.config = null;
        this.objectMap = null;
        this.version = null;

        // Built eagerly in EDIT mode and given getObjectConfig as a callback, so the editor
        // resolves object configs through this instance's lazily loaded object map.
        this.refMetadataEditor = new GxRefMetadataEditor(refs, objectReader, GxRepositoryOptionsEditor.EditMode.EDIT, this::getObjectConfig);
    }

    public @NotNull ObjectId getCommitId() {
        return commitId;
    }

    public @NotNull GxMetadataCommit getMetadataCommit() throws
            GxException {
        if (metadataCommit == null) {
            // On failure GxMetadataCommit.load throws an unchecked GxException before the field is
            // set, so the next call tries the parse again.
            metadataCommit = GxMetadataCommit.load(commitId, objectReader);
        }
        return metadataCommit;
    }

    @Nullable ObjectId getObjectMapId() {
        return getMetadataCommit().getObjectMapId();
    }

    @Nullable ObjectId getConfigId() {
        return getMetadataCommit().getConfigId();
    }

    @Nullable ObjectId getVersionId() {
        return getMetadataCommit().getVersionId();
    }

    //metadata protector support

    /**
     * The method is for support of metadata section protector
     * @return a protector commit id or null if not exists
     */
    public @Nullable ObjectId getProtectorCommitId() {
        // The flag makes the lookup run at most once per instance even when its result is null.
        if (!protectorCommitLoaded) {
            protectorCommitId = loadProtectorCommit();
            protectorCommitLoaded = true;
        }
        return protectorCommitId;
    }

    @Override
    public int hashCode() {
        return commitId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        GxMetadata that = (GxMetadata) o;
        // Equality and hashCode depend only on the commit id, so two instances over the same
        // commit but different refs, defaults or readers are equal.
        return Objects.equals(commitId.copy(), that.commitId.copy());
    }

    @Override
    public String toString() {
        return "Metadata[" + commitId.name() + "]";
    }

    private @Nullable ObjectId loadProtectorCommit() {
        // Reuses the already parsed commit instead of parsing it again; index 1 is the second
        // parent, so parents [A, B] give B, while a single-parent or root commit gives null.
        if (metadataCommit != null) {
            List<ObjectId> parentIds = metadataCommit.getParentIds();
            if (parentIds.size() >= 2) {
                return parentIds.get(1);
            }
            return null;
        }
        //here we load commit by ourselves.
        try (RevWalk walk = new RevWalk(objectReader)) {
            RevCommit commit = walk.parseCommit(commitId);
            if (commit.getParentCount() < 2) {
                return null;
            }
            return commit.getParent(1);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }


    /**
     * Each "module" subsection becomes a GxModuleSection over the same config and defaults; a null
     * config means the object has no entry in the map.
     */
    private @NotNull List<GxModuleSection> getModulesByConfig(@Nullable GxConfig config){
        if (config == null) {
            return Collections.emptyList();
        }
        return config.getSubsections("module").stream()
                .map(key -> new GxModuleSection(config, key, defaults))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasModuleUpdates(@NotNull String ref) throws GxException {
        return refMetadataEditor.hasModuleUpdates(ref);
    }

    @Override
    public @NotNull List<? extends GxModuleOptions> getModulesByRef(@NotNull String ref) throws GxException {
        return refMetadataEditor.getModulesByRef(ref, defaults);
    }

    @Override
    public @NotNull List<GxModuleSection> getOldModulesByRef(@NotNull String refName) throws GxException {
        // Reads modules from the config stored for the ref's current target object, bypassing
        // refMetadataEditor; a ref that does not resolve gives an empty list.
        ObjectId refId = refs.getObjectId(refName);
        if (refId == null) {
            return Collections.emptyList();
        }
        return getModulesByConfig(getObjectConfig(refId));
    }

    @Override
    public @NotNull List<GxModuleSection> getModulesByObject(@NotNull ObjectId objectId) {
        GxConfig config = getObjectConfig(objectId);
        if (config == null) {
            return Collections.emptyList();
        }
        return getModulesByConfig(config);
    }

    @Override
    public boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException {
        GxConfig config = getObjectConfig(objectId);
        if (config == null) {
            return false;
        }

        // True as soon as any module subsection exists; otherwise the answer depends only on an
        // "object" section being present and reporting the initial state.
        List<GxModuleSection> modules = getModulesByConfig(config);
        if (!modules.isEmpty()) {
            return true;
        }

        //config should have valid meta-object section if exists.
        GxMetaObjectSection metaObjectSection = getMetaObjectSection(config);
        if (metaObjectSection == null) {
            return false;
        }

        //we only check for initial state to quit quickly.
        return metaObjectSection.isInitial();
    }

    @Override
    public @NotNull List<GxMappingSection> getObjectMappings(@NotNull ObjectId objectId) throws GxException{
        return getObjectsByConfig(getObjectConfig(objectId));
    }

    private @NotNull List<GxMappingSection> getObjectsByConfig(@Nullable GxConfig config) {
        if (config == null) {
            return Collections.emptyList();
        }
        return config.getSubsections("map").stream()
                .map(key -> new GxMappingSection(config, key))
                .collect(Collectors.toList());
    }

    @Override
    public @NotNull GxObjectOptions getObjectOptions(@NotNull ObjectId objectId) throws GxException{
        GxConfig config = getObjectConfig(objectId);
        // getMetaObjectSection accepts the null config of an object with no map entry, so both
        // that case and a config without an "object" section end in GxObjectOptions.EMPTY.
        GxMetaObjectSection metaObjectSection = getMetaObjectSection(config);
        if (metaObjectSection == null) {
            return GxObjectOptions.EMPTY;
        }
        return metaObjectSection;
    }

    private @Nullable GxMetaObjectSection getMetaObjectSection(@Nullable GxConfig config) {
        if (config == null) {
            return null;
        }

        // Only the presence of the "object" section name is checked; its keys are left to
        // GxMetaObjectSection.
        if (!config.getSections().contains("object")) {
            return null;
        }

        return new GxMetaObjectSection(config);
    }

    public @Nullable GxConfig getObjectConfig(@NotNull ObjectId objectId) throws GxException {
        // The first call here loads the object map from the metadata commit, which may also
        // trigger the commit parse.
        return getObjectMap().getConfig(objectId);
    }

    private @NotNull GxNoteMap getObjectMap() throws GxException {
        if (objectMap == null) {
            objectMap = loadObjectMap(getMetadataCommit().getObjectMapId());
        }

        return objectMap;
    }

    private @NotNull GxNoteMap loadObjectMap(ObjectId objectMapId) {
        if (objectMapId == null) {
            // A metadata commit without an objects entry gets an empty map, so lookups still have
            // a map to query instead of failing on null.
            return GxNoteMap.newEmptyMap(objectReader, null);
        }
        // The map is loaded read-only, as this class only queries object configs.
        return GxNoteMap.loadReadOnly(objectMapId, objectReader);
    }

    @Override
    public @NotNull GxCoreOptions getCoreOptions() throws GxException {
        // A new GxCoreSection is built on every call, but it wraps the cached config together with
        // the defaults' core options.
        return new GxCoreSection(getConfig(), defaults.getCoreOptions());
    }

    @NotNull
    private GxConfig getConfig() {
        if (config == null) {
            config = loadConfig(getMetadataCommit().getConfigId());
        }
        return config;
    }

    private @NotNull GxConfig loadConfig(@Nullable ObjectId configId) {
        if (configId == null) {
            // A missing config entry yields an empty config, so core options can still be built
            // from the defaults.
            return GxConfig.newEmptyConfig();
        }
        // The blob is read through the shared objectReader and parsed as config text.
        return GxConfig.readText(GxGitUtil.loadBlob(configId, objectReader), null);
    }

    @Override
    public @NotNull GxBuildVersion getVersion() {
        if (version == null) {
            version = loadVersion();
        }

        return version;
    }

    private @NotNull GxBuildVersion loadVersion() {
        ObjectId versionId = getMetadataCommit().getVersionId();

        if (versionId == null) {
            // A commit with no version entry reports GxBuildVersion.UNKNOWN, and that value is
            // cached like a loaded one.
            return GxBuildVersion.UNKNOWN;
        }

        // The version blob uses the same config text format as the config entry and is then turned
        // into a GxBuildVersion.
        return GxBuildVersion.load(GxConfig.readText(GxGitUtil.loadBlob(versionId, objectReader), null));
    }

    @Override
    public void close() {
        // Closes the reader given to the constructor, which refMetadataEditor also uses.
        objectReader.close();
    }
}
