/*
 * Turns sync commands into Git objects and then records repository options for each resulting
 * object id. A tag command returns its first parent id and writes nothing. A commit command with
 * no module mappings and exactly one parent becomes a commit on that parent's tree, which
 * override-mode module filtering may trim. A commit with module mappings merges the parents' trees
 * and every object-mapping source through a GxTreeMerge, then writes a new commit or reuses a
 * single parent whose tree already matches. Each public run method builds the result first and
 * then calls updateRepositoryOptions, which writes the result's object mappings and modules into
 * the shared options editor.
 */
package org.tmatesoft.gitx.sync;

import static org.tmatesoft.gitx.sync.GxCommandParent.Priority.MANDATORY;
import static org.tmatesoft.gitx.sync.GxCommandResult.Type.COLLAPSED_INTO_PARENT;
import static org.tmatesoft.gitx.sync.GxModuleUpdateMode.IGNORE;
import static org.tmatesoft.gitx.sync.GxModuleUpdateMode.INHERIT;
import static org.tmatesoft.gitx.sync.GxModuleUpdateMode.OVERRIDE;
import static org.tmatesoft.util.error.GxAssert.assertEquals;
import static org.tmatesoft.util.error.GxAssert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.tree.GxTreeEditor;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxGraphBlob;
import org.tmatesoft.gitx.graph.GxGraphCommit;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxGraphTag;
import org.tmatesoft.gitx.graph.GxGraphTree;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxModuleOptionsEditor;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.GxObjectMappingEditor;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxTreeAction;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;
import org.tmatesoft.gitx.tree.merge.GxMergeResult;
import org.tmatesoft.gitx.tree.merge.GxMergeStrategy;
import org.tmatesoft.gitx.tree.merge.GxTreeMerge;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxNotImplementedException;

/**
 * Every tree edit, merge, walk and commit made by one instance goes through the same reader and
 * inserter given to the constructor.
 */
public class GxCommandObjectFactory {

    // Path under which a non-tree merge result is placed to obtain a commit tree
    private static final GxPath BLOB_PREFIX = GxPath.create("root");

    /**
     * Source of commits, trees, merge bases and the stored object mappings and modules read for
     * each parent.
     */
    @NotNull
    private final GxGraph graph;
    /**
     * Options editor that receives new object mappings, modules and prefixes, and is also read for
     * an object's stored prefix and existing modules.
     */
    @NotNull
    private final GxRepositoryOptionsEditor editor;
    @NotNull
    private final ObjectReader objectReader;
    /**
     * Every new tree, from prefix wrapping, path deletion or merging, and every new commit is
     * written through this inserter.
     */
    @NotNull
    private final ObjectInserter objectInserter;

    /**
     * Created per factory and used only by the two verify methods below.
     */
    @NotNull
    private final GxCommandVerifier verifier;

    public GxCommandObjectFactory(@NotNull GxGraph graph, @NotNull GxRepositoryOptionsEditor editor, @NotNull ObjectReader objectReader, @NotNull ObjectInserter objectInserter) {
        this.graph = graph;
        this.editor = editor;
        this.objectReader = objectReader;
        this.objectInserter = objectInserter;
        this.verifier = new GxCommandVerifier();
    }

    @NotNull
    public GxGraph getGraph() {
        return graph;
    }

    public void verifyCommand(@NotNull GxSyncCommand command) {
        verifier.verifyCommand(command);
    }

    public void verifyCommandResult(@NotNull GxCommandResult result) {
        verifier.verifyCommandResult(result);
    }

    /**
     * The result must exist before updateRepositoryOptions runs, because options are keyed by the
     * result's object id.
     */
    @NotNull
    public GxCommandResult run(@NotNull GxTagCommand command) {
        GxCommandResult commandResult = createTag(command);
        updateRepositoryOptions(commandResult);
        return commandResult;
    }

    @NotNull
    private GxCommandResult createTag(@NotNull GxTagCommand command) {

        // Tags never carry modules, so updateModules returns at once for this result.
        assertTrue(command.getModuleUpdateMode() == IGNORE);

        // The result points at the first parent itself and no Git object is written, so at least
        // one parent id is required.
        ObjectId parentObjectId = command.getParentIds().get(0);

        return new GxCommandResult(parentObjectId, command.getParentIds(), Collections.emptyList(), command.getObjectMappings(), command);
    }

    @NotNull
    public GxCommandResult run(GxCommitCommand command) {
        GxCommandResult commandResult = createCommit(command);
        updateRepositoryOptions(commandResult);
        return commandResult;
    }

    /**
     * Module mappings choose the path first, then parent count: for example, no mappings and one
     * parent gives an override commit, no mappings and two parents goes to the parent-merge
     * branch, and any mapping gives a tree merge whatever the parent count.
     */
    @NotNull
    private GxCommandResult createCommit(GxCommitCommand command) {
        if (command.getModuleMappings().isEmpty()) {
            if (command.getParents().size() == 1) {
                return createOverrideModulesCommit(command);
            } else {
                return createParentMergeCommit(command);
            }
        } else {
            return createTreeMergeCommit(command);
        }
    }

    /**
     * Object mappings are written before modules; both steps key their writes by the result's
     * object id.
     */
    protected void updateRepositoryOptions(@NotNull GxCommandResult commandResult) {
        updateObjectMappings(commandResult);
        updateModules(commandResult);
    }

    /**
     * A mapping the editor already holds for the new id is skipped, so running this twice for the
     * same result adds no duplicate. Each added mapping is committed and then registered through
     * reverseObjectMapping under the same id.
     */
    private void updateObjectMappings(@NotNull GxCommandResult commandResult) {
        ObjectId newObjectId = commandResult.getObjectId();
        for (GxObjectMapping mapping : commandResult.getObjectMappings()) {
            if (!editor.hasObjectMapping(newObjectId, mapping)) {
                GxObjectMappingEditor objectEditor = editor.addObjectMapping(newObjectId);
                objectEditor.copyFrom(mapping);
                GxObjectMapping newObjectMapping = objectEditor.commit();
                editor.reverseObjectMapping(newObjectId, newObjectMapping);
            }
        }
    }

    /**
     * IGNORE mode, and a collapsed result in OVERRIDE mode, leave modules untouched. A collapsed
     * INHERIT result must already match the parent's stored modules. Otherwise an object that
     * already has modules is checked for equality except in OVERRIDE mode, and an object without
     * modules gets every result module added.
     */
    private void updateModules(@NotNull GxCommandResult commandResult) {
        GxModuleUpdateMode moduleUpdateMode = commandResult.getModuleUpdateMode();
        GxCommandResult.Type resultType = commandResult.getType();

        if (moduleUpdateMode == IGNORE ||
                (resultType == COLLAPSED_INTO_PARENT && moduleUpdateMode == OVERRIDE)) {
            return;
        }

        // The result id is an existing parent, so its modules were recorded earlier and only need
        // to match.
        if (resultType == COLLAPSED_INTO_PARENT && moduleUpdateMode == INHERIT) {
            List<? extends GxModuleOptions> parentModules = graph.getModulesByObject(commandResult.getObjectId());
            assertTrue(GxModuleOptions.equal(commandResult.getModules(), parentModules));
            return;
        }

        ObjectId newObjectId = commandResult.getObjectId();
        if (editor.hasModulesByObject(newObjectId)) {
            // In OVERRIDE mode existing modules are kept as they are and the result's modules are
            // not written.
            if (moduleUpdateMode != OVERRIDE) {
                List<? extends GxModuleOptionsEditor> editors = editor.getModulesByObject(newObjectId);
                if (!GxModuleOptions.equal(commandResult.getModules(), editors)) {
                    throw new GxException("Object %s unexpectedly has %d modules", newObjectId.name(), editors.size());
                }
            }
        } else {
            List<? extends GxModuleOptions> modules = commandResult.getModules();
            modules.forEach(module -> editor.addModuleToObject(newObjectId).copyFrom(module).commit());
            // With no modules to add, the object's options are still committed with setInitial, so
            // the object gets an options entry even though no module is recorded.
            if (modules.isEmpty()) {
                editor.getObjectOptionsEditor(newObjectId).setInitial().commit();
            }
        }

    }

    /**
     * The single parent's entry, possibly trimmed by prepareTree in OVERRIDE mode, becomes the new
     * commit's tree. Its modules and mappings pass straight into the result.
     */
    private GxCommandResult createOverrideModulesCommit(@NotNull GxCommitCommand command) {
        assertTrue(command.getModuleMappings().isEmpty());
        assertEquals(1, command.getParents().size());

        List<ParentWithMappings> parents = collectParents(command);
        ParentWithMappings parent = parents.get(0);
        ObjectId newCommitId = buildCommit(parent.getEntry().getObjectId(), command, Collections.singletonList(parent.getCommitId()));
        return new GxCommandResult(newCommitId, Collections.singletonList(parent.getCommitId()), parent.getModules(), parent.getObjectMappings(), command);
    }

    @NotNull
    private GxCommandResult createParentMergeCommit(@NotNull GxCommitCommand command) {
        assertTrue(command.getModuleMappings().isEmpty());
        assertTrue(command.getParents().size() != 1);

        throw new GxNotImplementedException();
    }

    /**
     * Parents are resolved and merged with their merge base, and each object mapping of the
     * command is added as a merge source. The merged entry is wrapped in a tree if needed, and the
     * fully merged parents plus the sticky parents form the commit's parent list.
     */
    @NotNull
    private GxCommandResult createTreeMergeCommit(@NotNull GxCommitCommand command) {
        assertTrue(!command.getModuleMappings().isEmpty());

        List<ParentWithMappings> parents = collectParents(command);
        // Null when there are fewer than two parents or the graph finds zero or several merge
        // bases; the merge then runs without a base.
        EntryWithMappings mergeBase = findMergeBase(parents);
        GxTreeMerge treeMerge = createTreeMerge(parents, mergeBase);

        // Filled by addSource, so that createResultEntry skips parent modules sitting at paths
        // this command writes to.
        List<GxPath> targetPathsForSource = new ArrayList<>();

        for (GxObjectMapping objectMapping : command.getObjectMappings()) {
            GxEntryContent sourceEntry;
            // A null mapping contributes an empty tree as its source.
            if (objectMapping.isNull()) {
                sourceEntry = GxEntryContent.EMPTY_TREE;
            } else {
                sourceEntry = resolveEntry(objectMapping.getObjectId());
            }
            addSource(treeMerge, sourceEntry, objectMapping, targetPathsForSource);
        }

        GxMergeResult mergeResult = treeMerge.run();

        EntryWithMappings resultEntry = createResultEntry(mergeResult, command, parents, targetPathsForSource);
        GxEntryContent resultEntryContent = resultEntry.getEntry();

        // A commit needs a tree, so a blob result is wrapped under BLOB_PREFIX. That prefix is
        // stored on the new commit below, and resolveEntry strips it again when the commit is read
        // as a parent.
        GxPath prefix = GxPath.ROOT;
        if (resultEntryContent.getFileMode() != FileMode.TREE) {
            prefix = BLOB_PREFIX;
            resultEntryContent = addPrefix(resultEntryContent, prefix);
        }
        ObjectId treeId = resultEntryContent.getObjectId();

        // Only parents the merge marks as fully merged become commit parents. Sticky parents are
        // appended after them whether or not they took part in the merge.
        List<ParentWithMappings> mergedParents = filterMergedParents(mergeResult, parents);

        List<ObjectId> allParents = Stream.concat(
                mergedParents.stream().map(ParentWithMappings::getCommitId),
                command.getStickyParents().stream()
        ).collect(Collectors.toList());
        List<ObjectId> collapsedParents = collapseSameParents(allParents);
        // When exactly one distinct parent remains and its tree equals the merged tree, no commit
        // is written and the result collapses into that parent. For example, [A, A] with A's tree
        // equal to treeId returns A.
        if (collapsedParents.size() == 1) {
            ObjectId collapsedParentId = collapsedParents.get(0);
            GxGraphCommit collapsedParent = graph.loadCommit(collapsedParentId);
            if (collapsedParent.getTree().equals(treeId)) {
                return new GxCommandResult(collapsedParentId, collapsedParents, resultEntry.getModules(), resultEntry.getObjectMappings(), command);
            }
        }
        ObjectId newCommitId = buildCommit(treeId, command, collapsedParents);
        // The prefix is recorded only for a newly built commit; the collapsed case above returns
        // before this point.
        if (!prefix.isRoot()) {
            editor
                    .getObjectOptionsEditor(newCommitId)
                    .setPrefix(prefix)
                    .commit();
        }
        return new GxCommandResult(newCommitId, collapsedParents, resultEntry.getModules(), resultEntry.getObjectMappings(), command);
    }

    /**
     * Mask slot i matches parent i because createTreeMerge passes the parents in this same order.
     * For example, the mask [true, false, true] keeps parents 0 and 2.
     */
    @NotNull
    private List<ParentWithMappings> filterMergedParents(@NotNull GxMergeResult mergeResult, @NotNull List<ParentWithMappings> parents) {
        List<ParentWithMappings> mergedParents = new ArrayList<>(parents.size());
        for (int i = 0; i < parents.size(); i++) {
            if (mergeResult.getParentsFullyMergedMask()[i]) {
                mergedParents.add(parents.get(i));
            }
        }
        return mergedParents;
    }

    /**
     * Module paths from all parents, minus the command's target paths, are the paths a parent may
     * still supply. For each such path, the parent the merge chooses gives its mappings, and in
     * INHERIT mode its module. Command modules are added next, and the command's own mappings go
     * last.
     */
    @NotNull
    private EntryWithMappings createResultEntry(
            @NotNull GxMergeResult result,
            @NotNull GxCommitCommand command,
            @NotNull List<ParentWithMappings> parents,
            @NotNull List<GxPath> targetPathsForSource
    ) {
        List<GxObjectMapping> resultMappings = new ArrayList<>();
        Map<GxPath, GxModuleOptions> pathToModule = new LinkedHashMap<>();

        // Collected into a set, so a path shared by several parents is handled once, in no fixed
        // order.
        Collection<GxPath> interestingPaths = parents
                .stream()
                .flatMap(parentWithMappings -> parentWithMappings.getModules().stream().map(GxModuleOptions::getPath))
                .filter(interestingPath -> !targetPathsForSource.contains(interestingPath))
                .collect(Collectors.toSet());

        for (GxPath path : interestingPaths) {
            // A negative index means the merge chose no parent for this path, so neither mappings
            // nor a module are taken from any parent.
            int parentIdx = result.chooseObjectMappingIndex(path);
            if (parentIdx < 0) {
                continue;
            }
            ParentWithMappings parent = parents.get(parentIdx);
            parent
                    .getObjectMappings()
                    .stream()
                    .filter(mapping -> path.equals(mapping.getActionSourcePath()))
                    .forEach(resultMappings::add);
            if (command.getModuleUpdateMode() == GxModuleUpdateMode.INHERIT) {
                List<GxModuleOptions> parentModulesByPath = parent
                        .getModules()
                        .stream()
                        .filter(pathModule -> path.equals(pathModule.getPath()))
                        .collect(Collectors.toList());
                // At most one module per path is allowed in a parent.
                if (parentModulesByPath.size() > 1) {
                    throw new GxException("Commit %s has %d modules at '%s'", parent.getCommitId().name(), parentModulesByPath.size(), path);
                }
                pathToModule.put(path, parentModulesByPath.get(0));
            }
        }

        // In OVERRIDE mode the inherit block above never runs, so pathToModule is still empty here
        // and the check fails only when two override modules share a path.
        if (command.getModuleUpdateMode() == OVERRIDE) {
            for (GxModuleOptions module : command.getOverrideModules()) {
                if (pathToModule.containsKey(module.getPath())) {
                    throw new GxException("Failed to override module at '%s': module already exists at this path", module.getPath());
                }
                pathToModule.put(module.getPath(), module);
            }
        }
        else if (command.getModuleUpdateMode() == GxModuleUpdateMode.INHERIT) {
            // In INHERIT mode a command module may not land on a path whose module was just
            // inherited from the chosen parent.
            for (GxModuleMapping moduleMapping : command.getModuleMappings()) {
                GxModuleOptions module = moduleMapping.getModuleOptions();
                if (pathToModule.containsKey(module.getPath())) {
                    throw new GxException("Failed to add module at '%s': module is already inherited from a parent", module.getPath());
                }
                pathToModule.put(module.getPath(), module);
            }
        }

        resultMappings.addAll(command.getObjectMappings());

        // Modules come out in insertion order: inherited modules first, then the command's
        // modules.
        return new EntryWithMappings(result.getMergedEntryContent(), resultMappings, new ArrayList<>(pathToModule.values()));
    }

    @NotNull
    public GxCommandResult createTree(@NotNull GxTreeCommand command) {
        throw new GxNotImplementedException();
    }

    @NotNull
    public GxCommandResult createBlob(@NotNull GxBlobCommand command) {
        throw new GxNotImplementedException();
    }

    /**
     * Message, author, committer and encoding come from the command, and the parents are written
     * in the given order. An IOException from the inserter is rethrown wrapped in a GxException.
     */
    @NotNull
    private ObjectId buildCommit(@NotNull ObjectId treeId, @NotNull GxCommitCommand command, @NotNull List<ObjectId> parentIds) {

        CommitBuilder commitBuilder = new CommitBuilder();
        commitBuilder.setTreeId(treeId);
        commitBuilder.setMessage(command.getMessage());
        commitBuilder.setAuthor(command.getAuthor());
        commitBuilder.setCommitter(command.getCommitter());
        commitBuilder.setEncoding(command.getEncoding());
        commitBuilder.setParentIds(parentIds);

        try {
            return objectInserter.insert(commitBuilder);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * A list of zero or one id is returned as the same instance. Longer lists keep the first
     * occurrence of each id, for example [A, B, A] becomes [A, B].
     */
    @NotNull
    private List<ObjectId> collapseSameParents(List<ObjectId> parents) {
        if (parents.size() <= 1) {
            return parents;
        }
        return new ArrayList<>(new LinkedHashSet<>(parents));
    }

    /**
     * The base's mappings and modules are loaded, but createTreeMerge reads only its entry.
     */
    @Nullable
    private EntryWithMappings findMergeBase(@NotNull List<ParentWithMappings> parents) {
        if (parents.size() <= 1) {
            return null;
        }

        List<GxGraphCommit> parentCommits = parents.stream().map(ParentWithMappings::getCommit).collect(Collectors.toList());

        List<GxGraphCommit> mergeBase = graph.findMergeBase(parentCommits);
        if (mergeBase.size() == 1) {
            GxGraphCommit mergeBaseCommit = mergeBase.get(0);

            GxEntryContent mergeBaseEntry = new GxEntryContent(FileMode.TREE, mergeBaseCommit.getTree().copy());
            List<? extends GxObjectMapping> objectMappings = graph.getObjectMappings(mergeBaseCommit.getObjectId());
            List<? extends GxModuleOptions> modules = graph.getModulesByObject(mergeBaseCommit.getObjectId());

            return new EntryWithMappings(mergeBaseEntry, objectMappings, modules);
        } else {
            return null;
        }
    }

    /**
     * Parent order follows the command, and index i here is the parent index used by the merge,
     * the masks and the priority array.
     */
    @NotNull
    private List<ParentWithMappings> collectParents(@NotNull GxCommitCommand command) {
        return command.getParents().stream().map(parent -> prepareTree(command, parent)).collect(Collectors.toList());
    }

    /**
     * The parent's entry comes from resolveEntry, so any stored prefix is stripped. Outside
     * OVERRIDE mode the parent is returned as loaded. In OVERRIDE mode, mappings that match some
     * override module are kept, and the paths of all other mappings are deleted from the tree. For
     * example, with mappings at 'a' and 'b' and a module matching only 'a', 'b' is removed and
     * only the 'a' mapping is kept.
     */
    @NotNull
    private ParentWithMappings prepareTree(@NotNull GxCommitCommand command, @NotNull GxCommandParent parent) {
        List<? extends GxObjectMapping> parentMappings = graph.getObjectMappings(parent.getParentId());
        List<? extends GxModuleOptions> parentModules = graph.getModulesByObject(parent.getParentId());

        GxGraphCommit parentCommit = graph.loadCommit(parent.getParentId());
        GxEntryContent parentEntry = resolveEntry(parentCommit.getObjectId());

        if (command.getModuleUpdateMode() != OVERRIDE) {
            return new ParentWithMappings(parentCommit, parentEntry, parentMappings, parentModules, parent.getPriority(), parent.isActive());
        }

        List<? extends GxModuleOptions> modules = command.getOverrideModules();
        List<GxPath> deletePaths = new ArrayList<>();
        List<GxObjectMapping> newParentMappings = new ArrayList<>();
        parentMappings.forEach(mapping -> {
            if (modules.stream().anyMatch(module -> module.matchesObjectMapping(mapping))) {
                newParentMappings.add(mapping);
            } else if (mapping.getPathOrNull() != null) {
                deletePaths.add(mapping.getPath());
            }
        });

        // Even when nothing is deleted, the parent's mappings and modules are already replaced by
        // the filtered and override ones.
        if (deletePaths.isEmpty()) {
            return new ParentWithMappings(parentCommit, parentEntry, newParentMappings, modules, parent.getPriority(), parent.isActive());
        }

        // Paths can be deleted only from a tree root; a blob root fails, naming the first path to
        // delete.
        if (parentEntry.getFileMode() != FileMode.TREE) {
            throw new GxException("Unable to remove path '%s' from root tree %s of commit %s",
                    deletePaths.get(0), parentEntry.getObjectId().name(), parentCommit.getObjectId().name());
        }
        try {
            // The trimmed tree is written through the inserter, while the parent commit and its id
            // stay unchanged.
            GxTreeEditor treeEditor = GxTreeEditor.createForTree(parentEntry.getObjectId());
            deletePaths.forEach(treeEditor::deleteEntry);
            ObjectId newTreeId = treeEditor.commit(objectReader, objectInserter);
            GxEntryContent newTreeEntry = new GxEntryContent(FileMode.TREE, newTreeId);
            return new ParentWithMappings(parentCommit, newTreeEntry, newParentMappings, modules, parent.getPriority(), parent.isActive());
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Returns the entry at the object's stored prefix. For example, a commit stored with prefix
     * "root" whose tree is {root: X} resolves to X, which undoes addPrefix.
     */
    @NotNull
    private GxEntryContent resolveEntry(@NotNull ObjectId objectId) {
        GxEntryContent originalEntry = resolveRootEntry(objectId);

        GxPath prefix = editor.getObjectOptions(objectId).getPrefixOrRoot();

        if (prefix.isRoot()) {
            return originalEntry;
        } else {
            return removePrefix(originalEntry, prefix);
        }
    }

    /**
     * Tags are peeled first, and the assertion requires that no tag remains. A commit yields its
     * tree, a tree yields itself, and a blob yields a regular-file entry; any other type throws.
     */
    private GxEntryContent resolveRootEntry(ObjectId objectId) {
        GxGraphObject object = graph.maybeResolveTag(graph.loadObject(objectId));

        assertTrue(!(object instanceof GxGraphTag));

        if (object instanceof GxGraphCommit) {
            GxGraphCommit commit = (GxGraphCommit) object;
            return new GxEntryContent(FileMode.TREE, commit.getTree().copy());
        } else if (object instanceof GxGraphTree) {
            return new GxEntryContent(FileMode.TREE, object.getObjectId());
        } else if (object instanceof GxGraphBlob) {
            return new GxEntryContent(FileMode.REGULAR_FILE, object.getObjectId());
        } else {
            throw new GxException("Unknown object type: %s", object.getObjectType().toShortString());
        }
    }

    /**
     * A missing entry throws; otherwise the walk locates the prefix path inside the entry's tree
     * and returns the mode and id found there.
     */
    @NotNull
    private GxEntryContent removePrefix(GxEntryContent entry, GxPath prefix) {
        if (entry.isMissing()) {
            throw new GxException("Failed to remove prefix '%s' from a non-existing tree", prefix);
        }
        try (TreeWalk walk = TreeWalk.forPath(objectReader, prefix.toString(), entry.getObjectId())) {
            return new GxEntryContent(walk.getFileMode(0), walk.getObjectId(0));
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * A root path returns the entry unchanged. Any other path yields a new tree holding only that
     * entry, for example blob X at "root" becomes the tree {root: X}.
     */
    @NotNull
    private GxEntryContent addPrefix(@NotNull GxEntryContent entry, @NotNull GxPath path) {
        if (path.isRoot()) {
            return entry;
        } else {
            // This local tree editor shadows the options editor field, and no repository options
            // are touched here.
            GxTreeEditor editor = GxTreeEditor.createForEmptyTree();
            editor.replaceEntry(path, entry);
            try {
                ObjectId objectId = editor.commit(objectReader, objectInserter);
                return new GxEntryContent(FileMode.TREE, objectId);
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }
    }

    /**
     * Every per-parent setting passed to the merge uses the same index order as parentEntries.
     */
    @NotNull
    private GxTreeMerge createTreeMerge(@NotNull List<ParentWithMappings> parents, @Nullable EntryWithMappings mergeBase) {
        GxEntryContent[] parentEntries = parents.stream().map(ParentWithMappings::getEntry).toArray(GxEntryContent[]::new);
        GxEntryContent mergeBaseEntry = (mergeBase == null) ? null : mergeBase.getEntry();
        GxTreeMerge treeMerge = new GxTreeMerge(objectReader, objectInserter, parentEntries, mergeBaseEntry);
        treeMerge.setModulesByPaths(groupModulesByPath(parents));
        treeMerge.setMandatoryParentIndices(collectMandatoryParentIndices(parents));
        treeMerge.setMergeStrategy(GxMergeStrategy.objectMappingAwareMerge());
        // Indices of active parents in ascending order, for example flags [true, false, true] give
        // [0, 2].
        treeMerge.setActiveParentsIndices(IntStream.range(0, parents.size()).filter(index -> parents.get(index).isActive()).boxed().collect(Collectors.toList()));
        treeMerge.setParentsPriorities(parents.stream().map(ParentWithMappings::getPriority).toArray(GxCommandParent.Priority[]::new));
        return treeMerge;
    }

    /**
     * The mapping's tree action is reversed, and that reversed action supplies both the source
     * path and the target path given to the merge. When a collection is passed, the target path is
     * recorded in it.
     */
    private void addSource(
            @NotNull GxTreeMerge treeMerge,
            @NotNull GxEntryContent source,
            @NotNull GxObjectMapping objectMapping,
            @Nullable Collection<GxPath> targetPathsForSource
    ) {
        GxTreeAction action = objectMapping.getTreeAction().reverse();

        GxPath targetPath = action.getTargetPath(objectMapping);

        if (targetPathsForSource != null) {
            targetPathsForSource.add(targetPath);
        }

        treeMerge.addSource(
                source,
                action.getSourcePath(objectMapping),
                targetPath,
                getExcludeConfiguration(objectMapping)
        );
    }

    /**
     * Maps each module path to an array with one slot per parent, where slot i holds parent i's
     * module at that path or null. For example, with three parents where parents 0 and 2 have a
     * module at "lib", the result is {lib: [m0, null, m2]}.
     */
    @NotNull
    private Map<GxPath, GxModuleOptions[]> groupModulesByPath(List<ParentWithMappings> parents) {
        Map<GxPath, GxModuleOptions[]> modulesByPath = new HashMap<>();
        for (int i = 0; i < parents.size(); i++) {
            for (GxModuleOptions module : parents.get(i).getModules()) {
                GxModuleOptions[] options = modulesByPath.computeIfAbsent(module.getPath(), modulePath -> new GxModuleOptions[parents.size()]);
                options[i] = module;
            }
        }
        return modulesByPath;
    }

    /**
     * Indices of MANDATORY parents in ascending order.
     */
    private List<Integer> collectMandatoryParentIndices(List<ParentWithMappings> parents) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < parents.size(); i++) {
            if (parents.get(i).getPriority() == MANDATORY) {
                indices.add(i);
            }
        }
        return indices;
    }

    @NotNull
    private GxExcludeConfiguration getExcludeConfiguration(@NotNull GxObjectMapping objectMapping) {
        return GxExcludeConfiguration.create(objectMapping.getExcludePath());
    }

    /**
     * One parent of a commit command together with the entry to merge. In OVERRIDE mode, or with a
     * stored prefix, the entry can differ from the commit's own tree.
     */
    private static class ParentWithMappings {

        @NotNull
        private final GxGraphCommit commit;
        @NotNull
        private final GxEntryContent entry;
        @NotNull
        private final List<? extends GxObjectMapping> objectMappings;
        @NotNull
        private final List<? extends GxModuleOptions> modules;
        @NotNull
        private final GxCommandParent.Priority priority;
        private final boolean active;

        public ParentWithMappings(
                @NotNull GxGraphCommit commit,
                @NotNull GxEntryContent entry,
                @NotNull List<? extends GxObjectMapping> objectMappings,
                @NotNull List<? extends GxModuleOptions> modules,
                @NotNull GxCommandParent.Priority priority,
                boolean active) {
            this.commit = commit;
            this.entry = entry;
            this.objectMappings = objectMappings;
            this.modules = modules;
            this.priority = priority;
            this.active = active;
        }

        @NotNull
        public GxGraphCommit getCommit() {
            return commit;
        }

        /**
         * Returns a copy of the commit's id rather than the commit object itself.
         */
        @NotNull
        public ObjectId getCommitId() {
            return commit.copy();
        }

        @NotNull
        public GxEntryContent getEntry() {
            return entry;
        }

        @NotNull
        public List<? extends GxObjectMapping> getObjectMappings() {
            return objectMappings;
        }

        @NotNull
        public List<? extends GxModuleOptions> getModules() {
            return modules;
        }

        @NotNull
        public GxCommandParent.Priority getPriority() {
            return priority;
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Bundles an entry with its mappings and modules; used both for the merge base and for the
     * merge result.
     */
    private static class EntryWithMappings {

        @NotNull
        private final GxEntryContent entry;
        @NotNull
        private final List<? extends GxObjectMapping> objectMappings;
        @NotNull
        private final List<? extends GxModuleOptions> modules;

        public EntryWithMappings(
                @NotNull GxEntryContent entry,
                @NotNull List<? extends GxObjectMapping> objectMappings,
                @NotNull List<? extends GxModuleOptions> modules
        ) {
            this.entry = entry;
            this.objectMappings = objectMappings;
            this.modules = modules;
        }

        @NotNull
        public GxEntryContent getEntry() {
            return entry;
        }

        @NotNull
        public List<? extends GxObjectMapping> getObjectMappings() {
            return objectMappings;
        }

        @NotNull
        public List<? extends GxModuleOptions> getModules() {
            return modules;
        }
    }
}
