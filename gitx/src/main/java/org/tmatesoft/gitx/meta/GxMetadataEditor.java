/*
 * Edits gx metadata kept as a commit on refs/gx/metadata, whose root tree holds a "config" blob,
 * an "objects" note-map tree of per-object configs and a "version" blob. Per-object configs are
 * loaded lazily into a cache, and module, mapping and option sections edit those cached configs in
 * place. apply() enables the core options, commits ref-level changes, then writes a new commit
 * whose parents are the base commit and the commit protector's result. It then moves the ref from
 * the base commit id, or from the zero id when there is no base. close() releases the shared
 * reader and inserter.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.gc.GxCommitProtector;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.tree.GxTree;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxCoreSection;
import org.tmatesoft.gitx.config.GxMappingSection;
import org.tmatesoft.gitx.config.GxMetaObjectSection;
import org.tmatesoft.gitx.config.GxModuleSection;
import org.tmatesoft.gitx.options.GxBuildVersion;
import org.tmatesoft.gitx.options.GxCoreOptionsEditor;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxRuntimeDefaults;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxMetadataEditor implements GxRepositoryOptionsEditor {
  private static final ObjectId EMPTY_TREE_ID = Constants.EMPTY_TREE_ID;

  private static final int MAX_COMMIT_PROTECTOR_PARENTS_COUNT = 16;

  /**
   * Null when editing starts from no metadata; every later base check then treats config, object
   * map and version as absent.
   */
  @Nullable
  private final GxMetadata base;
  @NotNull
  private final GxRepository repository;
  @NotNull
  private final GxRefsView repositoryView;
  @NotNull
  private final GxDefaults defaults;
  @NotNull
  private final ObjectReader objectReader;
  @NotNull
  private final ObjectInserter objectInserter;
  @NotNull
  private final GxNoteMap noteMap;
  @NotNull
  private final GxConfig config;
  /**
   * Holds one config per object id, so repeated lookups return the same instance and edits
   * accumulate on it; writeNoteMap flushes the modified ones and then empties the cache.
   */
  @NotNull
  private final Map<ObjectId, GxConfig> objectCache;
  private final GxCommitProtector commitProtector;
  private final GxRefMetadataEditor refMetadataEditor;

  /**
   * The reader and inserter opened here are owned by the returned editor and released only by
   * close().
   */
  public static GxMetadataEditor create(@NotNull GxRepository repository, @NotNull GxRefsView repositoryView,
          @Nullable GxMetadata base, @NotNull GxDefaults defaults, @NotNull EditMode editMode) throws GxException {
    if (base == null) {
      return newEmpty(repository, repositoryView, defaults, editMode);
    }

    ObjectReader reader = repository.newObjectReader();
    ObjectInserter inserter = repository.newObjectInserter();

    // The map is loaded with the inserter so that writeNoteMap can later write a new tree from it.
    GxNoteMap noteMap = GxNoteMap.loadReadWrite(base.getObjectMapId(), reader, inserter);

    GxConfig config;
    ObjectId configId = base.getConfigId();
    // A base without a config id starts from an empty config, which writeConfig again omits if
    // nothing is added.
    if (configId == null) {
      config = GxConfig.newEmptyConfig();
    } else {
      config = GxConfig.readText(GxGitUtil.loadBlob(configId, reader), null);
    }

    return new GxMetadataEditor(base, repository, repositoryView, defaults, reader, inserter, noteMap, config, editMode);
  }

  public static GxMetadataEditor newEmpty(@NotNull GxRepository repository, @NotNull GxRefsView repositoryView,
          @NotNull GxDefaults defaults, @NotNull EditMode editMode) {
    ObjectReader reader = repository.newObjectReader();
    ObjectInserter inserter = repository.newObjectInserter();

    GxNoteMap noteMap = GxNoteMap.newEmptyMap(reader, inserter);
    GxConfig config = GxConfig.newEmptyConfig();

    return new GxMetadataEditor(null, repository, repositoryView, defaults, reader, inserter, noteMap, config, editMode);
  }

  public GxMetadataEditor(@Nullable GxMetadata base, @NotNull GxRepository repository,
          @NotNull GxRefsView repositoryView, @NotNull GxDefaults defaults, @NotNull ObjectReader objectReader,
          @NotNull ObjectInserter objectInserter, @NotNull GxNoteMap noteMap, @NotNull GxConfig config,
          @NotNull EditMode editMode) {
    this.base = base;
    this.repository = repository;
    this.repositoryView = repositoryView;
    this.defaults = defaults;
    this.objectReader = objectReader;
    this.objectInserter = objectInserter;
    this.noteMap = noteMap;
    this.objectCache = new HashMap<>();
    this.config = config;
    // The ref editor resolves object configs through this editor's cache, so its edits land in the
    // same configs that writeNoteMap flushes.
    this.refMetadataEditor = new GxRefMetadataEditor(repositoryView, objectReader, editMode, this::getObjectConfig);

    this.commitProtector = new GxCommitProtector(objectReader, objectInserter, GxMetadataEditor::getDefaultAuthor,
            MAX_COMMIT_PROTECTOR_PARENTS_COUNT);
    // The protector commit already recorded in the base is passed to markUninteresting before
    // protectCommits runs in doCommit.
    if (base != null) {
      ObjectId protectorCommitId = base.getProtectorCommitId();
      if (protectorCommitId != null) {
        this.commitProtector.markUninteresting(protectorCommitId);
      }
    }
  }

  @NotNull
  public GxConfig getRefConfig(@NotNull String ref) throws GxException {
    return refMetadataEditor.getRefConfig(ref);
  }

  /**
   * Resolves cache, then note map, then a new empty config; the empty one is cached too, so edits
   * to an object with no note are kept and written if the config reports itself modified.
   */
  @NotNull
  public GxConfig getObjectConfig(@NotNull ObjectId objectId) throws GxException {
    GxConfig config = objectCache.get(objectId);
    if (config == null) {
      config = noteMap.getConfig(objectId);
      if (config == null) {
        config = GxConfig.newEmptyConfig();
      }
      objectCache.put(objectId, config);
    }
    return config;
  }

  @Override
  public boolean hasModuleUpdates(@NotNull String ref) throws GxException {
    return refMetadataEditor.hasModuleUpdates(ref);
  }

  @Override
  @NotNull
  public List<GxModuleSection> getModulesByRef(@NotNull String ref) throws GxException {
    return getModulesByConfig(getRefConfig(ref));
  }

  @Override
  @NotNull
  public GxModuleOptionsEditor addModuleToRef(@NotNull String ref) throws GxException {
    return addModuleToConfig(getRefConfig(ref));
  }

  @Override
  @NotNull
  public List<GxModuleSection> getOldModulesByRef(@NotNull String ref) throws GxException {
    GxConfig moduleConfig = getOldModuleConfigByRef(ref);
    return getModulesByConfig(moduleConfig);
  }

  @Nullable
  private GxConfig getOldModuleConfigByRef(@NotNull String ref) {
    // Uses the ref's object as seen in the visible refs; for an unknown ref this returns null and
    // getModulesByConfig turns it into an empty list.
    ObjectId objectId = repositoryView.getVisibleRefs().getObjectId(ref);
    if (objectId == null) {
      return null;
    }
    return getObjectConfig(objectId);
  }

  @Override
  @NotNull
  public GxModuleSection addModuleToObject(@NotNull ObjectId objectId) {
    return addModuleToConfig(getObjectConfig(objectId));
  }

  @NotNull
  private GxModuleSection addModuleToConfig(GxConfig config) {
    // Each added module gets a fresh random UUID as its subsection key, so two additions never
    // share a subsection.
    return new GxModuleSection(this::apply, config, UUID.randomUUID().toString(), defaults);
  }

  @Override
  @NotNull
  public List<GxModuleSection> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
    return getModulesByConfig(getObjectConfig(objectId));
  }

  /**
   * An object counts as having modules when it has any module subsection, or otherwise when its
   * options are flagged initial.
   */
  @Override
  public boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException {
    List<GxModuleSection> modules = getModulesByObject(objectId);
    if (!modules.isEmpty()) {
      return true;
    }
    return getObjectOptions(objectId).isInitial();
  }

  @NotNull
  private List<GxModuleSection> getModulesByConfig(@Nullable GxConfig config) {
    if (config == null) {
      return Collections.emptyList();
    } else {
      return config.getSubsections("module").stream()
              .map(key -> new GxModuleSection(this::apply, config, key, defaults)).collect(Collectors.toList());
    }
  }

  @Override
  @NotNull
  public GxMappingSection addObjectMapping(@NotNull ObjectId source) {
    // As with modules, a random UUID keeps each new "map" subsection distinct.
    return new GxMappingSection(getObjectConfig(source), UUID.randomUUID().toString());
  }

  @Override
  @NotNull
  public List<GxMappingSection> getObjectMappings(@NotNull ObjectId objectId) throws GxException {
    return getObjectMappingsByConfig(getObjectConfig(objectId));
  }

  @NotNull
  private List<GxMappingSection> getObjectMappingsByConfig(@Nullable GxConfig config) {
    if (config == null) {
      return Collections.emptyList();
    } else {
      return config.getSubsections("map").stream()
              .map(key -> new GxMappingSection(config, key))
              .collect(Collectors.toList());
    }
  }

  @Override
  @NotNull
  public GxMetaObjectSection getObjectOptions(@NotNull ObjectId objectId) throws GxException {
    return getObjectOptionsEditor(objectId);
  }

  @Override
  @NotNull
  public GxMetaObjectSection getObjectOptionsEditor(@NotNull ObjectId objectId) {
    return new GxMetaObjectSection(getObjectConfig(objectId));
  }

  @Override
  @NotNull
  public GxCoreOptionsEditor getCoreOptions() throws GxException {
    // Wraps the top-level metadata config, not any per-object config, with the core defaults as
    // fallback.
    return new GxCoreSection(config, defaults.getCoreOptions());
  }

  @NotNull
  public ObjectId commit() throws GxException {
    try {
      return doCommit();
    } catch (IOException e) {
      throw GxException.wrap(e);
    }
  }

  @Override
  public void apply(GxProgressMonitor monitor) {
    // Only adds the enable setting when ENABLED is absent, so an existing value is left as it is.
    if (!getCoreOptions().has(GxOption.ENABLED)) {
      getCoreOptions().enable();
    }

    // Runs before commit(), which writes the object cache into the note map and then clears it.
    refMetadataEditor.commitChanges(repository, monitor);

    ObjectId newCommitId = commit();
    // When doCommit reused the base commit because the tree is unchanged, the ids are equal and no
    // ref update is made.
    if (base == null || !newCommitId.equals(base.getCommitId())) {
      // The expected old value is the base commit, or the zero id when the metadata was created
      // from nothing.
      ObjectId expectedObjectId = base == null ? ObjectId.zeroId() : base.getCommitId();
      repository.updateRef("refs/gx/metadata", newCommitId, expectedObjectId);
    }
  }

  @Override
  @NotNull
  public GxCommitProtector getCommitProtector() {
    return commitProtector;
  }

  @Override
  @NotNull
  public Map<String, GxRefDelta> getRequestedMetadataRefUpdates() {
    return refMetadataEditor.getRequestedRefUpdates();
  }

  @NotNull
  private ObjectId doCommit() throws IOException {
    ObjectId configId = writeConfig();
    ObjectId objectMapId = writeNoteMap();
    ObjectId versionId = writeVersion();

    // An entry is left out of the tree when its part is empty: no config, an empty note map, or an
    // empty version config.
    GxTree tree = GxTree.newEmptyTree();
    if (configId != null) {
      tree.addEntry(GxPath.create("config"), FileMode.REGULAR_FILE, configId);
    }
    if (!objectMapId.equals(EMPTY_TREE_ID)) {
      tree.addEntry(GxPath.create("objects"), FileMode.TREE, objectMapId);
    }
    if (versionId != null) {
      tree.addEntry(GxPath.create("version"), FileMode.REGULAR_FILE, versionId);
    }
    // The root is written even when unchanged, so its id can be compared with the base commit's
    // root tree.
    ObjectId rootId = tree.write(objectInserter);

    // nothing changed: reuse the base commit
    if (base != null && rootId.equals(base.getMetadataCommit().getRootTreeId())) {
      return base.getCommitId();
    }

    // Reached only when a new commit is needed, so the protector is not asked for a commit on an
    // unchanged tree.
    ObjectId protectorCommitId = getCommitProtector().protectCommits();

    PersonIdent defaultAuthor = getDefaultAuthor();
    CommitBuilder builder = new CommitBuilder();
    builder.setMessage(generateCommitMessage(configId, objectMapId, versionId));
    builder.setTreeId(rootId);
    builder.setAuthor(defaultAuthor);
    builder.setCommitter(defaultAuthor);
    builder.setEncoding(GxUtil.DEFAULT_ENCODING);
    // Parents are the base commit first and the protector commit second; either may be absent,
    // giving zero to two parents.
    if (base != null) {
      builder.addParentId(base.getCommitId());
    }
    if (protectorCommitId != null) {
      builder.addParentId(protectorCommitId);
    }
    return objectInserter.insert(builder);
  }

  @NotNull
  private static PersonIdent getDefaultAuthor() {
    return GxRuntimeDefaults.getDefaultAuthor();
  }

  /**
   * For example, with a changed config, a newly non-empty object map and an unchanged version, the
   * message is "update config, add object map".
   */
  private String generateCommitMessage(ObjectId configId, ObjectId objectMapId, ObjectId versionId) {
    return Stream.of(
            description("config", configId, base, GxMetadata::getConfigId),
            description("object map", objectMapId, base, GxMetadata::getObjectMapId),
            description("version", versionId, base, GxMetadata::getVersionId)
    ).filter(Objects::nonNull).collect(Collectors.joining(", "));
  }

  @Nullable
  private String description(@NotNull String entry, @Nullable ObjectId entryId, @Nullable GxMetadata base,
          @NotNull Function<GxMetadata, ObjectId> function) {
    String action = action(entryId, base, function);
    if (action == null) {
      return null;
    }
    return action + " " + entry;
  }

  /**
   * Compares the new id with the one the base recorded; an empty tree on either side counts as
   * missing. Missing to present gives "add", present to missing "remove", different ids "update",
   * and no change gives null.
   */
  private String action(ObjectId newObjectId, GxMetadata base, Function<GxMetadata, ObjectId> function) {
    ObjectId oldObjectId = base == null ? null : function.apply(base);

    // an empty tree counts as a missing entry
    if (newObjectId != null && newObjectId.equals(EMPTY_TREE_ID)) {
      newObjectId = null;
    }
    if (oldObjectId != null && oldObjectId.equals(EMPTY_TREE_ID)) {
      oldObjectId = null;
    }

    if (oldObjectId == null && newObjectId == null) {
      return null;
    }
    if (oldObjectId != null && oldObjectId.equals(newObjectId)) {
      return null;
    }
    if (oldObjectId == null) {
      return "add";
    }
    if (newObjectId == null) {
      return "remove";
    }
    return "update";
  }

  @Nullable
  private ObjectId writeConfig() {
    // An empty config yields null, which leaves "config" out of the tree and reads as "remove" if
    // the base had one.
    if (config.isEmpty()) {
      return null;
    }
    return GxGitUtil.writeBlob(objectInserter, GxUtil.encode(config.toText()));
  }

  @NotNull
  private ObjectId writeNoteMap() {
    // Only configs reporting modification are written, so cache entries created by reads alone do
    // not add empty notes.
    for (Map.Entry<ObjectId, GxConfig> e : objectCache.entrySet()) {
      GxConfig config = e.getValue();
      if (config.isModified()) {
        noteMap.setConfig(e.getKey(), config);
      }
    }
    ObjectId newMapId = noteMap.writeTree();
    // After clearing, later lookups reload from the note map; sections obtained earlier still hold
    // the old config objects.
    objectCache.clear();
    return newMapId;
  }

  @Nullable
  private ObjectId writeVersion() {
    // The version always comes from the current build version, not from the base.
    GxConfig config = getVersion().toConfig();
    if (config.isEmpty()) {
      return null;
    }
    return GxGitUtil.writeBlob(objectInserter, GxUtil.encode(config.toText()));
  }

  @NotNull
  @Override
  public GxBuildVersion getVersion() {
    return GxBuildVersion.CURRENT;
  }

  @Override
  public void close() {
    objectReader.close();
    objectInserter.close();
  }
}
