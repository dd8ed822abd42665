/*
 * Merges several parallel trees into one result tree during a tree walk, where every path and
 * entry array is indexed by node: one target node, the parent nodes, an optional merge base and
 * one or more source nodes. The walker calls enterTree, visit and leaveTree in nesting order.
 * enterTree pushes a Layer that collects accepted entries; visit accepts an entry, asks the merge
 * strategy, or asks the walker to descend; leaveTree pops the layer, writes its tree through the
 * object inserter and hands it to the enclosing layer. The root result is stored once the layer
 * stack is empty. Source entries take precedence over merged content unless both are trees or
 * missing, and exclusion configurations decide where descent is needed to detect
 * exclusion-obstruction conflicts.
 */
package org.tmatesoft.gitx.tree.merge;

import java.nio.file.FileVisitResult;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntry;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.tree.GxTree;
import org.tmatesoft.git.tree.GxTreeEntry;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.error.GxConflictException;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;
import org.tmatesoft.gitx.tree.walk.GxTransformationGraph;
import org.tmatesoft.gitx.tree.walk.GxTreeWalkVisitor;
import org.tmatesoft.util.GxPathUtil;
import org.tmatesoft.util.error.GxAssert;

/**
 * No method resets the layer stack, the root result or the fully-merged mask, so their state
 * builds up across all walker callbacks.
 */
public class GxMergeTreeWalkVisitor implements GxTreeWalkVisitor {

    /**
     * Id of the empty git tree, used to drop empty subtrees from results and to avoid inserting an
     * empty root tree again.
     */
    private static final ObjectId EMPTY_TREE_ID = Constants.EMPTY_TREE_ID;

    /**
     * Receives every written tree object, including the empty tree written for a missing root.
     */
    @NotNull
    private final ObjectInserter objectInserter;
    private final GxTransformationGraph<GxEntryContent> transformationGraph;
    /**
     * Decides each merged entry and reports conflicts, and is told when the walk enters and leaves
     * an other-module path.
     */
    @NotNull
    private final GxMergeStrategy mergeStrategy;
    /**
     * When true, a missing root result becomes an empty tree instead of missing content; the
     * constructor sets it to true.
     */
    private boolean useEmptyTreeEntryContentIfMissing;
    /**
     * Node index whose path names each output entry; a null path there means the output has no
     * entry at that position.
     */
    private final int targetNodeIndex;
    /**
     * Node indices of the merge parents, passed to every merge call and marked as candidates for
     * tree reuse.
     */
    @NotNull
    private final int[] parentNodeIndices;
    /**
     * Node index of the merge base, or -1 when there is none, in which case the base content is
     * treated as MISSING.
     */
    private final int mergeBaseNodeIndex;

    /**
     * Source nodes whose content takes precedence; each carries its own node indices and exclusion
     * configuration.
     */
    @NotNull
    private final List<Source> treeWalkSources;
    /**
     * Set to DEBUG_MODE by the constructor, so same-tree maps are tracked and checked, but trees
     * are written rather than reused.
     */
    private final SameTreeFeatureStatus sameTreeFeatureStatus;
    /**
     * Target-tree paths at which the merge strategy is told about entering and leaving another
     * module.
     */
    private final Collection<GxPath> otherModulesPaths;
    /**
     * Collects each other-module path at which the walk entered a module.
     */
    private final Set<GxPath> visitedOtherModulesPaths;
    /**
     * One flag per parent, all true at first; the same array goes to every merge call and is
     * returned by the getter.
     */
    private final boolean[] parentsFullyMergedMask;
    /**
     * One layer per entered tree; an empty stack means the walk is at root level.
     */
    private final Stack<Layer> layersStack;

    /**
     * Result for the root itself, set by acceptAsResult when it is called with an empty layer
     * stack.
     */
    private GxEntryContent mergedRootEntryContent;

    public GxMergeTreeWalkVisitor(@NotNull ObjectInserter objectInserter,
            GxTransformationGraph<GxEntryContent> transformationGraph,
            @NotNull GxMergeStrategy mergeStrategy,
            int targetNodeIndex,
            @NotNull int[] parentNodeIndices,
            int mergeBaseNodeIndex,
            @NotNull List<Source> treeWalkSources,
            @NotNull Collection<GxPath> otherModulesPaths) {

        this.objectInserter = objectInserter;
        this.transformationGraph = transformationGraph;
        this.mergeStrategy = mergeStrategy;
        this.targetNodeIndex = targetNodeIndex;
        this.parentNodeIndices = parentNodeIndices;
        this.mergeBaseNodeIndex = mergeBaseNodeIndex;
        this.treeWalkSources = treeWalkSources;
        this.otherModulesPaths = otherModulesPaths;

        parentsFullyMergedMask = new boolean[parentNodeIndices.length];
        Arrays.fill(parentsFullyMergedMask, true);
        visitedOtherModulesPaths = new HashSet<>();
        layersStack = new Stack<>();

        sameTreeFeatureStatus = SameTreeFeatureStatus.DEBUG_MODE;
        useEmptyTreeEntryContentIfMissing = true;

    }

    /**
     * Affects the root result only if called before the root is accepted.
     */
    public void setUseEmptyTreeEntryContentIfMissing(boolean useEmptyTreeEntryContentIfMissing) {
        this.useEmptyTreeEntryContentIfMissing = useEmptyTreeEntryContentIfMissing;
    }

    /**
     * Null until the root has been accepted, either by visit at root level or by the final
     * leaveTree.
     */
    public GxEntryContent getMergedRootEntryContent() {
        return mergedRootEntryContent;
    }

    /**
     * Returns the field itself, not a copy.
     */
    @SuppressWarnings("SameReturnValue")
    public boolean[] getParentsFullyMergedMask() {
        return parentsFullyMergedMask;
    }

    /**
     * Pushes a Layer for the tree being entered, recording its same-tree candidates, whether some
     * source has a non-tree entry here or at an ancestor, and whether the walk is inside an
     * other-module path. Both flags are inherited from the enclosing layer, so once set they hold
     * for the whole subtree.
     */
    @Override
    public void enterTree(@NotNull GxPath[] paths, @NotNull GxEntry[] entries) {
        boolean[] sameTreeMap = createDefaultSameTreeMap(paths.length);
        boolean deeplyInsideNonTreeEntry = !layersStack.isEmpty()
                && layersStack.peek().isInsideNonTreeSourceEntry();
        // A source with a file or other non-tree entry at a path being entered means the walk
        // descends only because another node has a tree there, for example a source blob at a
        // while a parent has a directory a.
        boolean insideNonTreeSourceEntry = deeplyInsideNonTreeEntry || treeWalkSources.stream()
                .anyMatch(source -> {
                    int sourceNodeIndex = source.getSourceNodeIndex();
                    return paths[sourceNodeIndex] != null
                            && !GxEntryContent.getContent(entries[sourceNodeIndex]).isTreeOrMissing();
                });
        boolean wasInsideOtherModule = !layersStack.isEmpty()
                && layersStack.peek().isInsideOtherModule();
        boolean insideOtherModule = wasInsideOtherModule || otherModulesPaths
                .contains(paths[targetNodeIndex]);

        // Notifies the strategy only at the outermost other-module path; nested layers inherit the
        // flag without notifying again.
        if (!wasInsideOtherModule && insideOtherModule) {
            mergeStrategy.enterOtherModule(paths[targetNodeIndex]);
            visitedOtherModulesPaths.add(paths[targetNodeIndex]);
        }

        GxPath nonTreeSourcePath = null;
        GxPath nonTreeTargetPath = null;
        Source source = null;

        // The source node cannot match the tree that will be built here, so it stops being a reuse
        // candidate. Nested layers keep the paths of the outermost non-tree source entry, so
        // conflict messages name that entry.
        if (insideNonTreeSourceEntry) {
            source = deeplyInsideNonTreeEntry ? layersStack.peek().getSource() : findSource(paths);
            int sourceNodeIndex = source.getSourceNodeIndex();
            sameTreeMap[sourceNodeIndex] = false;
            if (deeplyInsideNonTreeEntry) {
                Layer layer = layersStack.peek();
                nonTreeSourcePath = layer.getNonTreeSourceEntryPath();
                nonTreeTargetPath = layer.getNonTreeTargetEntryPath();
            } else {
                nonTreeSourcePath = paths[sourceNodeIndex];
                nonTreeTargetPath = paths[targetNodeIndex];
            }
        }

        layersStack.push(new Layer(sameTreeMap, insideNonTreeSourceEntry,
                source, insideOtherModule, nonTreeSourcePath, nonTreeTargetPath));
    }

    /**
     * Decides one entry position. It either accepts a result and returns SKIP_SUBTREE, or returns
     * CONTINUE so the walker descends and leaveTree later supplies the result. It throws a classic
     * conflict when the strategy reports a conflict that needs no descent.
     */
    @Override
    @NotNull
    public FileVisitResult visit(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        GxPath path = entryPaths[targetNodeIndex];
        // No target path means nothing belongs at this position: the parent layer gets no entry,
        // or the root gets an empty tree when so configured.
        if (path == null) {
            acceptAsResult(null, entryPaths, entries);
            return FileVisitResult.SKIP_SUBTREE;
        }

        GxPath name = path.getName();

        // Below a non-tree source entry, a position that could hold excluded children is only
        // checked for exclusion-obstruction conflicts; the content for that subtree comes later
        // from the source entry in leaveTree.
        boolean insideNonTreeSourceEntry = !layersStack.isEmpty()
                && layersStack.peek().isInsideNonTreeSourceEntry();
        // Below a non-tree source entry, the source recorded in the layer is used; elsewhere it is
        // any source present at this position, or null when no source node has an entry here.
        Source source = insideNonTreeSourceEntry ? layersStack.peek().getSource()
                : findSource(entryPaths);

        //noinspection NullableProblems
        if (insideNonTreeSourceEntry
                && couldContainExcludedChildren(getPathRelativeToModuleRoot(entryPaths, source),
                source)) {
            //noinspection ConstantConditions
            return detectExclusionObstructionConflict(entryPaths, entries, source);
        }

        // A null source means no source node has an entry here, so only the merge result can fill
        // this position. Descent continues while the target path is an ancestor of some source's
        // mount path in the target tree.
        boolean sourceNodeExcluded = source == null;
        //noinspection NullableProblems
        if (sourceNodeExcluded) {
            if (couldContainNonExcludedChildren(entryPaths)) {
                return FileVisitResult.CONTINUE;
            }
        } else {
            int sourceNodeIndex = source.getSourceNodeIndex();
            GxEntry entry = entries[sourceNodeIndex];

            //noinspection NullableProblems
            boolean couldContainExcludedChildren =
                    couldContainExcludedChildren(getPathRelativeToModuleRoot(entryPaths, source),
                            source);

            // Recursion is skipped when the source entry is not a tree, or when no excluded
            // children can lie below; the source entry is then taken as is. Example: a source blob
            // at a with no exclusions below yields that blob under the target's name. A missing
            // source entry likewise drops the position, unless exclusions may lie below it.
            boolean canSkipRecursion = entry == null
                    ? !couldContainExcludedChildren
                    : entry.getFileMode() != FileMode.TREE || !couldContainExcludedChildren;
            boolean exclusionObstructionConflictPossible =
                    mergeStrategy.isRaiseExclusionObstructionConflict()
                            && couldContainExcludedChildren;
            if (canSkipRecursion) {
                // A source file that replaces a tree held by another node may hide excluded
                // entries of that tree. Such positions are first checked for exclusion-obstruction
                // conflicts, which can throw or ask for descent.
                if (!GxEntryContent.getContent(entry).isTreeOrMissing()
                        && exclusionObstructionConflictPossible
                        && containsTree(entryPaths, entries)) {
                    //noinspection ConstantConditions
                    return detectExclusionObstructionConflict(
                            entryPaths, entries, source);
                }

                acceptAsResult(replaceEntryName(entry, name), entryPaths, entries);
                return FileVisitResult.SKIP_SUBTREE;
            }
        }

        GxEntryContent mergeBaseEntryContent;

        if (mergeBaseNodeIndex == -1) {
            mergeBaseEntryContent = GxEntryContent.MISSING;
        } else {
            mergeBaseEntryContent = GxEntryContent.getContent(entries[mergeBaseNodeIndex]);
        }

        GxMergeStrategy.Result mergeResult = mergeStrategy.merge(entryPaths[targetNodeIndex], entryPaths, entries,
                parentNodeIndices, parentsFullyMergedMask, mergeBaseEntryContent);

        // When the strategy asks for descent, the result is built later by leaveTree from the
        // children.
        if (mergeResult.shouldRecurse()) {
            return FileVisitResult.CONTINUE;
        }

        if (mergeResult.isConflict()) {
            throw GxConflictException.createClassic("Conflict when merging the following path:\n\t%s",
                    GxPathUtil.maybeQuote(path.toString()));
        }

        GxEntryContent mergedEntryContent = mergeResult.getMergedEntryContent();

        // Without a source entry the merge result is final; a MISSING result adds nothing to the
        // layer.
        if (sourceNodeExcluded) {
            acceptAsResult(replaceEntryName(mergedEntryContent, name), entryPaths, entries);
            return FileVisitResult.SKIP_SUBTREE;
        }

        int sourceNodeIndex = source.getSourceNodeIndex();
        GxEntryContent sourceEntryContent = GxEntryContent.getContent(entries[sourceNodeIndex]);

        // Source entries take precedence: when the source equals the merged content, the source
        // content is reused as is.
        if (sourceEntryContent.equals(mergedEntryContent)) {
            acceptAsResult(replaceEntryName(sourceEntryContent, name), entryPaths, entries);
            return FileVisitResult.SKIP_SUBTREE;
        }

        // When either side is a non-tree, the source content wins; for example, a merged tree
        // against a source blob keeps the blob. A merged tree against a MISSING source is
        // tree-or-missing on both sides, so the walk descends and the children are merged.
        boolean canSkipRecursion = !mergedEntryContent.isTreeOrMissing()
                || !sourceEntryContent.isTreeOrMissing();
        if (canSkipRecursion) {
            acceptAsResult(replaceEntryName(sourceEntryContent, name), entryPaths, entries);
            return FileVisitResult.SKIP_SUBTREE;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Returns a source whose node has a path at this position, or null; when several sources are
     * present, findAny may return any of them.
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    private Source findSource(@NotNull GxPath[] entryPaths) {
        return treeWalkSources.stream()
                .filter(source -> entryPaths[source.getSourceNodeIndex()] != null)
                .findAny().orElse(null);
    }

    /**
     * Returns the path of the source's subtree node, which is the path the exclusion configuration
     * is queried with.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    private GxPath getPathRelativeToModuleRoot(@NotNull GxPath[] entryPaths,
            @NotNull Source source) {
        int subtreeNodeIndex = source.getSubtreeNodeIndex();
        return entryPaths[subtreeNodeIndex];
    }

    /**
     * Without an exclusion configuration, excluded children are assumed possible, which forces
     * descent and conflict checks.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean couldContainExcludedChildren(@NotNull GxPath path,
            @NotNull Source source) {
        GxExcludeConfiguration excludeConfiguration = source.getExcludeConfiguration();
        if (excludeConfiguration == null) {
            return true;
        }
        return excludeConfiguration.couldContainExcludedChildren(path);
    }

    /**
     * Null stays null. An entry that already carries the name is returned unchanged; otherwise a
     * new entry is made with the same content and the target-side name.
     */
    @Nullable
    private GxEntry replaceEntryName(@Nullable GxEntry entry, @NotNull GxPath name) {
        if (entry == null) {
            return null;
        }
        if (entry.getName().equals(name)) {
            return entry;
        }
        return GxEntry.newEntry(name, entry.getContent());
    }

    /**
     * MISSING content maps to null, which acceptAsResult treats as no entry.
     */
    @Nullable
    private GxEntry replaceEntryName(@NotNull GxEntryContent entryContent, @NotNull GxPath name) {
        if (entryContent == GxEntryContent.MISSING) {
            return null;
        }
        return GxEntry.newEntry(name, entryContent);
    }

    /**
     * True when the target path is an ancestor of some source's non-root mount path. For example,
     * target a with a source mounted at a/b keeps descending so the walk can reach that source.
     */
    private boolean couldContainNonExcludedChildren(@NotNull GxPath[] entryPaths) {
        for (Source source : treeWalkSources) {
            GxPath pathInTargetTree = source.getPathInTargetTree();

            if (pathInTargetTree != null && !pathInTargetTree.isRoot()
                    && entryPaths[targetNodeIndex]
                    .isAncestorOf(pathInTargetTree, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Absent nodes count as MISSING before the check is delegated to the strategy.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private boolean consistsOfTreeOrMissing(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        List<GxEntryContent> entryContents = IntStream.range(0, entries.length)
                .mapToObj(i -> entryPaths[i] == null
                        ? GxEntryContent.MISSING
                        : GxEntryContent.getContent(entries[i]))
                .collect(Collectors.toList());
        return GxMergeStrategy.consistsOfTreeOrMissing(entryContents);
    }

    /**
     * True when any node present at this position has tree mode; absent nodes count as MISSING.
     */
    private boolean containsTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        Optional<GxEntryContent> anyTree = IntStream.range(0, entries.length)
                .mapToObj(i -> entryPaths[i] == null
                        ? GxEntryContent.MISSING
                        : GxEntryContent.getContent(entries[i]))
                .filter(entryContent -> entryContent.getFileMode() == FileMode.TREE)
                .findAny();
        return anyTree.isPresent();
    }

    /**
     * Every source, parent and merge base starts as a candidate whose tree might equal the one
     * built here; all other indices start false.
     */
    private boolean[] createDefaultSameTreeMap(int nodesCount) {
        //noinspection UnnecessaryLocalVariable
        boolean sameTreeMap[] = new boolean[nodesCount];
        for (Source source : treeWalkSources) {
            int sourceNodeIndex = source.getSourceNodeIndex();
            sameTreeMap[sourceNodeIndex] = true;
        }
        for (int parentNodeIndex : parentNodeIndices) {
            sameTreeMap[parentNodeIndex] = true;
        }
        if (mergeBaseNodeIndex != -1) {
            sameTreeMap[mergeBaseNodeIndex] = true;
        }
        return sameTreeMap;
    }

    /**
     * Routes one result entry: with an empty stack it becomes the root result, otherwise it goes
     * into the top layer's tree. A null entry means there is no entry at that position.
     */
    private void acceptAsResult(@Nullable GxEntry entry, @NotNull GxPath[] entryPaths,
            @NotNull GxEntry[] entries) {
        boolean isRoot = layersStack.isEmpty();
        if (isRoot) {
            // A missing root becomes an empty tree, so the caller still gets a tree id.
            if (entry == null && useEmptyTreeEntryContentIfMissing) {
                mergedRootEntryContent = new GxEntryContent(FileMode.TREE,
                        emptyTreeId(entries));
            } else {
                mergedRootEntryContent = GxEntryContent.getContent(entry);
            }
        } else {
            Layer layer = layersStack.peek();
            // Empty subtrees are dropped from the parent, and the candidate comparison below
            // treats them as a missing entry too.
            if (entry != null && isEmptyTree(entry)) {
                entry = null;
            }
            if (sameTreeFeatureStatus != SameTreeFeatureStatus.DISABLED) {
                // Runs for every child, including null ones, so a node keeps its candidate flag
                // only if all its children match the accepted results.
                layer.updateSameTreeMap(entryPaths, entries, entry);
            }
            if (entry != null) {
                layer.getTree().addEntry(entry);
            }
        }
    }

    /**
     * True only for a tree entry that points at the empty-tree id.
     */
    private boolean isEmptyTree(@NotNull GxEntry entry) {
        return entry.getFileMode() == FileMode.TREE && EMPTY_TREE_ID.equals(entry.getObjectId());
    }

    /**
     * Turns the tree being left into a result for the enclosing layer or the root. The pop must
     * come first so that acceptAsResult targets the parent layer.
     */
    @Override
    public void leaveTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        Layer layer = layersStack.pop();
        GxTree tree = layer.getTree();
        boolean isRootTree = layersStack.isEmpty();
        boolean insideNonTreeSourceEntry = layer.isInsideNonTreeSourceEntry();

        //noinspection NullableProblems
        if (!isRootTree && layer.isInsideOtherModule()
                && otherModulesPaths.contains(entryPaths[targetNodeIndex])) {
            // Only a path that is itself an other-module path reports leaving; its descendants
            // share the layer flag but not the path.
            mergeStrategy.leaveOtherModule(entryPaths[targetNodeIndex]);
        }

        // When the source has a non-tree entry at this very path, that entry wins and the children
        // collected below are discarded; the descent only served the exclusion-obstruction checks.
        if (insideNonTreeSourceEntry) {
            Source source = layer.getSource();
            int sourceNodeIndex = source.getSourceNodeIndex();
            if (entryPaths[sourceNodeIndex] != null
                    && !GxEntryContent.getContent(entries[sourceNodeIndex]).isTreeOrMissing()) {
                GxPath name = entryPaths[targetNodeIndex].getName();
                acceptAsResult(replaceEntryName(entries[sourceNodeIndex], name), entryPaths,
                        entries);
                return;
            }
        }

        // An empty subtree is dropped from its parent, while an empty root is still written so the
        // root always gets a tree id.
        if (tree.isEmpty() && !isRootTree) {
            acceptAsResult(null, entryPaths, entries);
            return;
        }
        ObjectId treeId = writeOrReuseTree(layer, entries);
        GxPath name = entryPaths[targetNodeIndex].getName();
        GxTreeEntry entry = new GxTreeEntry(name, FileMode.TREE, treeId);
        acceptAsResult(entry, entryPaths, entries);
        // In DEBUG_MODE, each node still flagged as a candidate must carry exactly the id just
        // written; at the root, a node without an entry must match the empty tree.
        if (sameTreeFeatureStatus == SameTreeFeatureStatus.DEBUG_MODE) {
            layer.checkSameTreeMap(entries, entry, isRootTree);
        }
    }

    /**
     * Names the non-tree source path and the target path whose tree holds excluded entries.
     */
    @NotNull
    private GxConflictException createExclusionObstructionConflictException(
            GxPath sourcePath, GxPath targetPath) {
        return GxConflictException.createExclusionObstructionConflict(
                "Exclusion-obstruction conflict when merging non-tree path\n\t%s\nwith path\n\t%s\ncontaining excluded entries.",
                GxPathUtil.maybeQuote(sourcePath.toString()),
                GxPathUtil.maybeQuote(targetPath.toString()));
    }

    /**
     * Merges this position to decide between descending, skipping and throwing. When the source
     * node is absent here, the position may hold excluded content: a file or special conflict, or
     * a non-tree merge result, would be hidden by the source's non-tree entry and raises the
     * exclusion-obstruction conflict. Tree conflicts and tree results descend; a MISSING result
     * skips.
     */
    @NotNull
    private FileVisitResult detectExclusionObstructionConflict(@NotNull GxPath[] entryPaths,
            @NotNull GxEntry[] entries, @NotNull Source source) {
        int sourceNodeIndex = source.getSourceNodeIndex();

        boolean sourceNodeExcluded = entryPaths[sourceNodeIndex] == null;
        GxEntryContent mergeBaseEntryContent;

        if (mergeBaseNodeIndex == -1) {
            mergeBaseEntryContent = GxEntryContent.MISSING;
        } else {
            mergeBaseEntryContent = GxEntryContent.getContent(entries[mergeBaseNodeIndex]);
        }
        GxMergeStrategy.Result mergeResult = mergeStrategy.merge(entryPaths[targetNodeIndex], entryPaths, entries,
                parentNodeIndices, parentsFullyMergedMask, mergeBaseEntryContent);
        if (mergeResult.isConflict()) {
            // Example: the source has a file a while a parent has a/x; at a/x the source node is
            // null, and a file conflict there throws.
            if (sourceNodeExcluded) {
                if (mergeResult.isFileOrSpecialConflict()) {
                    throw createExclusionObstructionConflict(entryPaths, source);
                } else if (mergeResult.isTreeConflict()) {
                    return FileVisitResult.CONTINUE;
                } else {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            } else {
                if (mergeResult.isTreeConflict()) {
                    return FileVisitResult.CONTINUE;
                } else {
                    return FileVisitResult.SKIP_SUBTREE;
                }
            }
        }
        GxEntryContent mergedEntryContent = mergeResult.getMergedEntryContent();
        // Without a conflict, a merged tree still needs its children checked.
        if (mergedEntryContent.getFileMode() == FileMode.TREE) {
            return FileVisitResult.CONTINUE;
        }
        if (mergedEntryContent.getFileMode() == FileMode.MISSING) {
            return FileVisitResult.SKIP_SUBTREE;
        }
        // A non-tree merged entry with no source entry here is content that the source's non-tree
        // entry would obstruct.
        if (sourceNodeExcluded) {
            throw createExclusionObstructionConflict(entryPaths, source);
        }
        return FileVisitResult.SKIP_SUBTREE;
    }

    /**
     * Reports the outermost non-tree source entry when the walk is inside one, otherwise the paths
     * at the current position.
     */
    @NotNull
    private GxConflictException createExclusionObstructionConflict(@NotNull GxPath[] entryPaths,
            @NotNull Source source) {
        int sourceNodeIndex = source.getSourceNodeIndex();

        GxPath nonTreeSourcePath;
        GxPath nonTreeTargetPath;
        if (!layersStack.isEmpty() && layersStack.peek().isInsideNonTreeSourceEntry()) {
            Layer layer = layersStack.peek();
            nonTreeSourcePath = layer.getNonTreeSourceEntryPath();
            nonTreeTargetPath = layer.getNonTreeTargetEntryPath();
        } else {
            nonTreeSourcePath = entryPaths[sourceNodeIndex];
            nonTreeTargetPath = entryPaths[targetNodeIndex];
        }
        return createExclusionObstructionConflictException(nonTreeSourcePath, nonTreeTargetPath);
    }

    /**
     * Reuses a candidate node's tree id only when the feature is ENABLED; otherwise the collected
     * tree is written through the inserter.
     */
    @NotNull
    private ObjectId writeOrReuseTree(@NotNull Layer layer, @NotNull GxEntry[] entries) {
        ObjectId reusableTreeId = null;
        if (sameTreeFeatureStatus == SameTreeFeatureStatus.ENABLED) {
            reusableTreeId = layer.findSameTree(entries);
        }
        if (reusableTreeId != null) {
            return reusableTreeId;
        }
        return layer.getTree().write(objectInserter);
    }

    /**
     * Skips inserting when some node's entry already has the empty-tree id; otherwise writes an
     * empty tree through the inserter and returns its id.
     */
    @NotNull
    private ObjectId emptyTreeId(@NotNull GxEntry[] entries) {
        for (GxEntry entry : entries) {
            if (entry != null && entry.getObjectId().equals(EMPTY_TREE_ID)) {
                return EMPTY_TREE_ID;
            }
        }
        return GxTree.newEmptyTree().write(objectInserter);
    }

    /**
     * Describes one source: its node indices in the walk's arrays, where its content is mounted in
     * the target tree, and its exclusion rules.
     */
    @SuppressWarnings("unused")
    public static class Source {
        /**
         * Node whose path is passed to the exclusion configuration.
         */
        private final int subtreeNodeIndex;
        private final int excludeNodeIndex;
        /**
         * Node that holds this source's entries.
         */
        private final int sourceNodeIndex;
        /**
         * Mount path in the target tree; when it is null or the root, it never keeps descent going
         * at positions without a source entry.
         */
        @Nullable
        private final GxPath pathInTargetTree;
        /**
         * Null means excluded children are assumed possible everywhere.
         */
        @Nullable
        private final GxExcludeConfiguration excludeConfiguration;

        public Source(
                int subtreeNodeIndex,
                int excludeNodeIndex,
                int sourceNodeIndex,
                @Nullable GxPath pathInTargetTree,
                @Nullable GxExcludeConfiguration excludeConfiguration) {
            this.subtreeNodeIndex = subtreeNodeIndex;
            this.excludeNodeIndex = excludeNodeIndex;
            this.sourceNodeIndex = sourceNodeIndex;
            this.pathInTargetTree = pathInTargetTree;
            this.excludeConfiguration = excludeConfiguration;
        }

        public int getSubtreeNodeIndex() {
            return subtreeNodeIndex;
        }

        public int getExcludeNodeIndex() {
            return excludeNodeIndex;
        }

        public int getSourceNodeIndex() {
            return sourceNodeIndex;
        }

        @Nullable
        public GxPath getPathInTargetTree() {
            return pathInTargetTree;
        }

        @Nullable
        public GxExcludeConfiguration getExcludeConfiguration() {
            return excludeConfiguration;
        }
    }

    /**
     * State for one entered tree: the tree being collected, the reuse candidates, and the flags
     * that nested layers inherit.
     */
    private static class Layer {
        private GxTree tree;
        /**
         * Per node index, true while that node's entries have equalled every result accepted so
         * far in this tree.
         */
        private boolean[] sameTreeMap;
        private boolean insideNonTreeSourceEntry;
        private final Source source;
        private GxPath nonTreeSourceEntryPath;
        private GxPath nonTreeTargetEntryPath;
        private boolean insideOtherModule;

        public Layer(boolean[] sameTreeMap, boolean insideNonTreeSourceEntry,
                Source source, boolean insideOtherModule, GxPath nonTreeSourceEntryPath,
                GxPath nonTreeTargetEntryPath) {
            this.source = source;
            tree = GxTree.newEmptyTree();
            this.sameTreeMap = sameTreeMap;
            this.insideNonTreeSourceEntry = insideNonTreeSourceEntry;
            this.nonTreeSourceEntryPath = nonTreeSourceEntryPath;
            this.nonTreeTargetEntryPath = nonTreeTargetEntryPath;
            this.insideOtherModule = insideOtherModule;
        }

        public GxTree getTree() {
            return tree;
        }

        public boolean isInsideNonTreeSourceEntry() {
            return insideNonTreeSourceEntry;
        }

        public Source getSource() {
            return source;
        }

        public GxPath getNonTreeSourceEntryPath() {
            return nonTreeSourceEntryPath;
        }

        public GxPath getNonTreeTargetEntryPath() {
            return nonTreeTargetEntryPath;
        }

        public boolean isInsideOtherModule() {
            return insideOtherModule;
        }

        /**
         * Clears the flag of each candidate whose entry at this position differs from the accepted
         * one; with Objects.equals, two absent entries count as a match.
         */
        public void updateSameTreeMap(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries,
                @Nullable GxEntry entry) {
            for (int i = 0; i < sameTreeMap.length; i++) {
                if (!sameTreeMap[i]) {
                    continue;
                }

                if (!Objects.equals(entries[i], entry)) {
                    sameTreeMap[i] = false;
                }
            }
        }

        /**
         * Asserts through GxAssert; outside the root, each remaining candidate is expected to have
         * an entry.
         */
        public void checkSameTreeMap(@NotNull GxEntry[] entries, @NotNull GxEntry entryToCheck,
                boolean isRoot) {
            for (int i = 0; i < entries.length; i++) {
                if (!sameTreeMap[i]) {
                    continue;
                }

                GxEntry entry = entries[i];

                if (isRoot && entry == null) {
                    GxAssert.assertEquals(EMPTY_TREE_ID, entryToCheck.getObjectId());
                } else {
                    GxAssert.assertEquals(entry.getObjectId(), entryToCheck.getObjectId());
                }
            }
        }

        /**
         * Returns the id of the first remaining candidate, asserting that it has an entry, or null
         * when none is left; it is meaningful only after every child has been accepted.
         */
        public ObjectId findSameTree(GxEntry[] entries) {
            for (int i = 0; i < sameTreeMap.length; i++) {
                if (!sameTreeMap[i]) {
                    continue;
                }
                GxAssert.assertNotNull(entries[i]);
                return entries[i].getObjectId();
            }
            return null;
        }
    }

    /**
     * DISABLED skips tracking, DEBUG_MODE tracks and asserts but still writes each tree, and
     * ENABLED reuses a matching node's tree id instead of writing.
     */
    private enum SameTreeFeatureStatus {
        DISABLED,
        DEBUG_MODE,
        ENABLED,
    }
}
