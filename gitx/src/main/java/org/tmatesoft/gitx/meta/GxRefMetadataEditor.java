/*
 * Tracks a module configuration for each ordinary ref, stored as config text in a blob under a
 * metadata ref named "refs/gx/" plus the ref name, and compares it with a baseline config loaded
 * from the ref's own object. A lazy load pass pairs each metadata ref with the ref it describes
 * and gives every other ordinary ref a copy of its object config. Callers read or edit those
 * configs through getRefConfig and getModulesByRef. commitChanges deletes metadata refs whose
 * modules match the baseline and, only in EDIT mode, writes edited configs as blobs and moves
 * their metadata refs in one batch.
 */
package org.tmatesoft.gitx.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxModuleSection;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxOptionsValidator;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRefMetadataEditor {
    private static final Logger LOG = LoggerFactory.getLogger(GxRefMetadataEditor.class);

    /**
     * Metadata refs are the described ref's full name under "refs/gx/", so "refs/heads/main" is
     * described by "refs/gx/refs/heads/main".
     */
    private final static String METADATA_REF_PREFIX = "refs/gx/refs/";

    private final static Predicate<GxResolvedRef> METADATA_REFS_FILTER = ref -> ref.getName().startsWith(METADATA_REF_PREFIX);

    /**
     * Excludes the whole "refs/gx/" namespace, not just metadata refs, so no metadata ref is ever
     * treated as an ordinary ref with metadata of its own.
     */
    private final static Predicate<GxResolvedRef> NORMAL_REFS_FILTER = ref -> !ref.getName().startsWith("refs/gx/");

    private final GxRefMap refsMap;
    private final GxRepositoryOptionsEditor.EditMode editMode;
    /**
     * Supplies the baseline config for a ref's target object; a null result is replaced by an
     * empty config in loadObjectConfig.
     */
    private final Function<ObjectId, GxConfig> objectConfigLoader;
    private final ObjectReader objectReader;

    /**
     * Keyed by the described ref name, not the metadata ref name; filled by load and by
     * getRefConfig for refs not seen in the map.
     */
    private final Map<String, RefConfig> configs;
    /**
     * Filled only during load in SYNC mode, with one deletion delta per existing metadata ref;
     * nothing here applies these deltas.
     */
    private final Map<String, GxRefDelta> requestedUpdates;

    /**
     * Guards load so the ref map is read once; every public method except getRequestedRefUpdates
     * calls load first.
     */
    private boolean loaded;

    public GxRefMetadataEditor(GxRefsView refsView, ObjectReader objectReader, GxRepositoryOptionsEditor.EditMode editMode, Function<ObjectId, GxConfig> objectConfigLoader) {
        this(refsView.getRefs(), objectReader, editMode, objectConfigLoader);
    }

    public GxRefMetadataEditor(GxRefMap refsMap, ObjectReader objectReader, GxRepositoryOptionsEditor.EditMode editMode, Function<ObjectId, GxConfig> objectConfigLoader) {
        this.editMode = editMode;
        this.refsMap = refsMap;
        this.objectConfigLoader = objectConfigLoader;

        this.objectReader = objectReader;

        this.configs = new HashMap<>();
        this.requestedUpdates = new HashMap<>();

        this.loaded = false;
    }

    /**
     * Returns the live map, so its contents depend on whether a load has already happened.
     */
    public Map<String, GxRefDelta> getRequestedRefUpdates() {
        return requestedUpdates;
    }

    private void load() {
        if (loaded) {
            return;
        }

        GxRefMap refs = refsMap.filterBy(NORMAL_REFS_FILTER);
        GxRefMap metadataRefs = refsMap.filterBy(METADATA_REFS_FILTER);

        for (String metaRefName : metadataRefs.getRefNames()) {
            // Cuts only "refs/gx/", leaving "refs/..." as the described ref name, e.g.
            // "refs/gx/refs/tags/v" gives "refs/tags/v".
            String refName = metaRefName.substring("refs/gx/".length());

            ObjectId refConfigObjectId = metadataRefs.getObjectId(metaRefName);
            ObjectId refObjectId = refs.getObjectId(refName);

            // If the described ref no longer exists its object id is null, and the baseline
            // becomes an empty config.
            GxConfig objectConfig = loadObjectConfig(refObjectId);
            GxConfig refConfig = loadRefConfig(refConfigObjectId);

            // The zero id marks a config that has no stored blob yet; hasEditRequest and
            // commitChanges both test for it.
            configs.put(refName, new RefConfig(metaRefName, refConfig, objectConfig, refConfigObjectId != null ? refConfigObjectId : ObjectId.zeroId()));

            // if ref has metadata it means module updates are not deleted yet
            if (refConfigObjectId != null && editMode == GxRepositoryOptionsEditor.EditMode.SYNC) {
                requestedUpdates.put(refName, new GxRefDelta(metaRefName, refConfigObjectId, ObjectId.zeroId()));
            }
        }

        // The first loop has already registered refs with metadata, so only refs without it get a
        // config here.
        for (String refName : refs.getRefNames()) {
            if (configs.containsKey(refName)) {
                continue;
            }

            ObjectId refObjectId = refs.getObjectId(refName);

            GxConfig objectConfig = loadObjectConfig(refObjectId);
            // The editable config is a copy, so caller edits leave the object config intact as the
            // baseline for comparison.
            GxConfig refConfig = objectConfig.copy();

            configs.put(refName, new RefConfig("refs/gx/" + refName, refConfig, objectConfig, ObjectId.zeroId()));
        }

        loaded = true;
    }

    public boolean hasModuleUpdates(String ref) {
        load();

        if (configs.containsKey(ref)) {
            return configs.get(ref).hasEditRequest();
        }

        return false;
    }

    /**
     * Builds each module over the stored config itself, with the caller's defaults; unknown refs
     * give an empty list rather than creating an entry.
     */
    public List<? extends GxModuleOptions> getModulesByRef(String ref, GxDefaults defaults) {
        load();

        if (configs.containsKey(ref)) {
            GxConfig config = configs.get(ref).refConfig;

            return config
                    .getSubsections("module")
                    .stream()
                    .map(name -> new GxModuleSection(config, name, defaults))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    public void commitChanges(GxRepository repository, GxProgressMonitor monitor) {
        load();
        //first, remove redundant updates

        List<GxRefDelta> redundantRefDeletions = new ArrayList<>();

        for (String refName : configs.keySet()) {
            RefConfig config = configs.get(refName);

            // A stored blob whose modules match the baseline carries no request, so its metadata
            // ref is removed; configs never stored are skipped.
            if (!config.hasEditRequest() && !ObjectId.zeroId().equals(config.refConfigObjectId)) {
                redundantRefDeletions.add(new GxRefDelta(config.metaRefName, config.refConfigObjectId, ObjectId.zeroId()));
            }
        }

        if (!redundantRefDeletions.isEmpty()) {
            // Each delta expects the metadata ref to still point at the blob read during load.
            GxBatchRefUpdate.Result results = repository.newBatchRefUpdate(redundantRefDeletions).run(false, monitor);

            for (GxRefUpdate.Result result : results.getRefUpdateResults()) {
                // configs is keyed by the described ref, the metadata ref name without "refs/gx/".
                configs.remove(result.getRef().substring("refs/gx/".length()));

                // Failed deletions are only logged; the entry has already been dropped from
                // configs above, so it is not revisited below.
                if (result.isFailure()) {
                    LOG.info("redundant edit request '{}', failed to remove: '{}'", result.getRef(), result.getErrorMessage());
                } else {
                    LOG.info("redundant edit request '{}', removed", result.getRef());
                }
            }
        }

        // In SYNC and any other mode, only the cleanup above runs; new requests are written only
        // when editing.
        if (editMode != GxRepositoryOptionsEditor.EditMode.EDIT) {
            return;
        }

        List<GxRefDelta> refUpdates = new ArrayList<>();
        // next, request update
        try (ObjectInserter inserter = repository.newObjectInserter()) {
            for (String refName : configs.keySet()) {
                RefConfig config = configs.get(refName);

                // Validation runs on every edited config before its blob is written, using empty
                // defaults so only explicit values are checked.
                if (config.hasEditRequest()) {
                    List<GxModuleSection> sections = config.refConfig.getSubsections("module")
                            .stream()
                            .map(name -> new GxModuleSection(config.refConfig, name, GxDefaults.EMPTY))
                            .collect(Collectors.toList());

                    GxOptionsValidator validator = new GxOptionsValidator(sections);
                    validator.validate();

                    byte[] text = config.refConfig.toText().getBytes(GxUtil.DEFAULT_ENCODING);

                    ObjectId newObjectId = GxGitUtil.writeBlob(inserter, text);

                    // Old id is the zero id for configs that had no metadata ref, so the batch
                    // creates those refs and updates the rest from their loaded blob.
                    refUpdates.add(new GxRefDelta(config.metaRefName, config.refConfigObjectId, newObjectId));
                }
            }
        }

        if (!refUpdates.isEmpty()) {
            repository.newBatchRefUpdate(refUpdates).run(true, monitor);
        }
    }

    @NotNull
    private GxConfig loadObjectConfig(@Nullable ObjectId objectId) throws GxException {
        // A null id, as for a metadata ref whose described ref is gone, skips the loader entirely.
        GxConfig config = objectId != null ? objectConfigLoader.apply(objectId) : null;
        return config != null ? config : GxConfig.newEmptyConfig();
    }

    @NotNull
    private GxConfig loadRefConfig(@Nullable ObjectId blobId) throws GxException {
        // The blob is read through the shared reader and parsed as config text; a null id yields
        // an empty config.
        GxConfig config = blobId != null ? GxConfig.readText(GxGitUtil.loadBlob(blobId, objectReader), null) : null;
        return config != null ? config : GxConfig.newEmptyConfig();
    }

    /**
     * Returns the live editable config, so changes made by the caller are what commitChanges later
     * compares and writes.
     */
    @NotNull
    public GxConfig getRefConfig(@NotNull String ref) {
        load();

        if (configs.containsKey(ref)) {
            return configs.get(ref).refConfig;
        }

        GxConfig config = GxConfig.newEmptyConfig();

        // A ref absent from the repository gets an empty baseline, so any module added to the
        // returned config counts as an edit request.
        configs.put(ref, new RefConfig("refs/gx/" + ref, config, config.copy(), ObjectId.zeroId()));

        return config;
    }

    @NotNull
    private static List<GxModuleSection> getModulesByConfig(@Nullable GxConfig config) {
        // Null gives an empty list, which compares like a config with no module subsections.
        if (config == null) {
            return Collections.emptyList();
        }
        return config.getSubsections("module")
                .stream()
                .map(name -> new GxModuleSection(monitor -> {}, config, name, GxDefaults.EMPTY))
                .collect(Collectors.toList());
    }

    /**
     * Holds, for one described ref, its metadata ref name, the editable config, the baseline
     * object config and the id of the stored blob (zero if none).
     */
    private static class RefConfig {
        @NotNull
        private final String metaRefName;
        @NotNull
        private final GxConfig refConfig;
        @NotNull
        private final GxConfig objectConfig;
        @NotNull
        private final ObjectId refConfigObjectId;

        private RefConfig(@NotNull String metaRefName, @NotNull GxConfig refConfig, @NotNull GxConfig objectConfig, @NotNull ObjectId refConfigObjectId) {
            this.metaRefName = metaRefName;
            this.refConfig = refConfig;
            this.objectConfig = objectConfig;
            this.refConfigObjectId = refConfigObjectId;
        }

        public boolean hasEditRequest() {
            //configuration modified
            if (ObjectId.zeroId().equals(refConfigObjectId)) {
                if (!refConfig.isModified()) {
                    return false;
                }
            }

            List<GxModuleSection> refModules = getModulesByConfig(refConfig);
            List<GxModuleSection> objectModules = getModulesByConfig(objectConfig);

            // With a stored blob, a request exists exactly when the module lists differ, e.g. a
            // blob repeating the object's modules gives false and is deleted by commitChanges.
            return !GxModuleOptions.equal(refModules, objectModules);
        }
    }
}
