/*
 * Merges one or more source trees, each placed at an optional target path and filtered by an
 * exclude configuration, into a target tree whose parents and merge base are also given. Each
 * attempt builds a transformation graph: parents and merge base hang off the target node, and each
 * source forms a chain of target, subtree, exclude and source nodes. A GxTreeWalk over that graph,
 * driven by GxMergeTreeWalkVisitor and the chosen GxMergeStrategy, produces the merged root and a
 * per-parent merged mask. Sources and setters must be applied before run, which resets the
 * strategy and repeats attempts while the strategy reports progress.
 */
package org.tmatesoft.gitx.tree.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.error.GxConflictException;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.sync.GxCommandParent;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;
import org.tmatesoft.gitx.tree.walk.GxTransformation;
import org.tmatesoft.gitx.tree.walk.GxTransformationGraph;
import org.tmatesoft.gitx.tree.walk.GxTreeWalk;
import org.tmatesoft.gitx.tree.walk.GxTreeWalkVisitor;

/**
 * Collects the merge inputs through its constructor, addSource and setters, then computes a
 * GxMergeResult in run.
 */
@SuppressWarnings("WeakerAccess")
public class GxTreeMerge {
    private final ObjectReader objectReader;
    private final ObjectInserter objectInserter;
    /**
     * Position i is parent i everywhere: in parentNodeIndices, in the strategy, and in the mask of
     * the result. Null elements are allowed and still get a graph node.
     */
    private final GxEntryContent[] parentEntryContents;
    private final GxEntryContent mergeBaseEntryContent;
    private final List<Source> sources;
    /**
     * Defaults to onlyFirstParentChangesAllowed; it is reset once per run and once per attempt.
     */
    @NotNull private GxMergeStrategy mergeStrategy;
    private final List<GxTreeWalkVisitor> readOnlyVisitors;
    private boolean useEmptyTreeEntryContentIfMissing;
    /**
     * These three nullable settings are passed unchanged to the strategy's reset at the start of
     * run.
     */
    @Nullable private Collection<Integer> activeParentsIndices;
    @Nullable private Collection<Integer> mandatoryParentIndices;
    /**
     * Its key set is handed to the visitor as the module paths, after run removes every source's
     * target path from it.
     */
    @Nullable private Map<GxPath, GxModuleOptions[]> modulesByPaths;
    @Nullable private GxCommandParent.Priority[] parentsPriorities;

    /**
     * Constructs a new {@link GxTreeMerge} with a single source tree.
     */
    @Deprecated
    public GxTreeMerge(
            @NotNull ObjectReader objectReader,
            @NotNull ObjectInserter objectInserter,
            @NotNull ObjectId sourceTreeId,
            @Nullable ObjectId[] parentTreeIds,
            @Nullable ObjectId mergeBaseTreeId,
            @Nullable GxPath pathInSourceTree,
            @Nullable GxPath pathInTargetTree,
            @NotNull GxExcludeConfiguration excludeConfiguration)
    {
        // Each tree id becomes tree-mode entry content; null ids, including null parent ids, stay
        // null through treeEntryContent.
        this(
                objectReader,
                objectInserter,
                parentTreeIds == null ? null : Arrays.stream(parentTreeIds).map(GxTreeMerge::treeEntryContent).toArray(GxEntryContent[]::new),
                treeEntryContent(mergeBaseTreeId));

        final GxEntryContent sourceEntryContent = treeEntryContent(sourceTreeId);
        addSource(sourceEntryContent, pathInSourceTree, pathInTargetTree, excludeConfiguration);
    }

    /**
     * Constructs a new {@link GxTreeMerge}; sources are added with {@link #addSource}.
     */
    public GxTreeMerge(
            @NotNull ObjectReader objectReader,
            @NotNull ObjectInserter objectInserter,
            @Nullable GxEntryContent[] parentEntryContents,
            @Nullable GxEntryContent mergeBaseEntryContent)
    {
        this.objectReader = objectReader;
        this.objectInserter = objectInserter;
        this.parentEntryContents = parentEntryContents;
        this.mergeBaseEntryContent = mergeBaseEntryContent;
        this.sources = new ArrayList<>();
        this.mergeStrategy = GxMergeStrategy.onlyFirstParentChangesAllowed();
        this.readOnlyVisitors = new ArrayList<>();
        this.useEmptyTreeEntryContentIfMissing = true;
    }

    public void addSource(
            @NotNull GxEntryContent sourceEntryContent,
            @Nullable GxPath pathInSourceTree,
            @Nullable GxPath pathInTargetTree,
            @NotNull GxExcludeConfiguration excludeConfiguration)
    {
        // Sources are kept in the order they are added, and each attempt builds one graph chain
        // per source in that order.
        sources.add(new Source(sourceEntryContent, pathInSourceTree, pathInTargetTree, excludeConfiguration));
    }

    public void setMergeStrategy(@NotNull GxMergeStrategy mergeStrategy) {
        this.mergeStrategy = mergeStrategy;
    }

    /**
     * Adds a visitor that is passed to the tree walk as a read-only visitor.
     */
    public void addReadOnlyVisitor(@NotNull GxTreeWalkVisitor visitor) {
        this.readOnlyVisitors.add(visitor);
    }

    public void setUseEmptyTreeEntryContentIfMissing(boolean useEmptyTreeEntryContentIfMissing) {
        this.useEmptyTreeEntryContentIfMissing = useEmptyTreeEntryContentIfMissing;
    }

    public void setActiveParentsIndices(@Nullable Collection<Integer> activeParentsIndices) {
        this.activeParentsIndices = activeParentsIndices;
    }

    public void setMandatoryParentIndices(@Nullable Collection<Integer> mandatoryParentIndices) {
        this.mandatoryParentIndices = mandatoryParentIndices;
    }

    public void setModulesByPaths(@Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths) {
        // Copied so that the removals in run leave the caller's map unchanged.
        this.modulesByPaths = modulesByPaths == null ? null : new HashMap<>(modulesByPaths);
    }

    public void setParentsPriorities(@Nullable GxCommandParent.Priority[] parentsPriorities) {
        this.parentsPriorities = parentsPriorities;
    }

    @NotNull
    public GxMergeResult run() {
        // A path where a source is placed is not passed to the visitor as a module path.
        if (modulesByPaths != null) {
            sources.stream().map(Source::getPathInTargetTree).forEach(pathInTargetTree -> {
                modulesByPaths.remove(pathInTargetTree);
            });
        }

        final int parentsCount = parentEntryContents == null ? 0 : parentEntryContents.length;

        // Called once per run, before any attempt, with a parent count of 0 when there are no
        // parents.
        mergeStrategy.reset(parentsCount, modulesByPaths, mandatoryParentIndices, activeParentsIndices, parentsPriorities);

        // retry until a merge succeeds or the strategy runs out of parent combinations without progress
        for (;;) {
            // Clears per-attempt strategy state so each tryMerge starts fresh while keeping what
            // reset set up.
            mergeStrategy.resetMergeAttempt();

            try {
                return tryMerge(mergeStrategy);
            }
            catch (GxConflictException e) {
                // Only running out of parent combinations is retried: when the strategy made
                // progress the loop tries again, otherwise the conflict is reported. Every other
                // conflict kind is rethrown unchanged.
                if (e.getConflictKind() == GxConflictException.Kind.NO_MORE_PARENTS_COMBINATIONS) {
                    if (!mergeStrategy.madeProgress()) {
                        if (parentEntryContents == null) {
                            throw GxConflictException.createClassic("Cannot merge trees: unresolvable conflict");
                        }
                        // The message lists each source tree id and then each non-null parent tree
                        // id, with both lists joined by spaces.
                        throw GxConflictException.createClassic(
                                "Cannot merge trees: %s %s",
                                sources.stream().map(Source::getSourceEntryContent).map(GxEntryContent::getObjectId).map(AnyObjectId::name).collect(Collectors.joining(" ", "", "")),
                                Arrays.stream(parentEntryContents).filter(Objects::nonNull).map(GxEntryContent::getObjectId).map(AnyObjectId::name).collect(Collectors.joining(" ", "", ""))
                        );
                    }
                }
                else {
                    throw e;
                }
            }
        }
    }

    private GxMergeResult tryMerge(@NotNull GxMergeStrategy mergeStrategy) {
        final GxTransformationGraph<GxEntryContent> transformationGraph = new GxTransformationGraph<>();

        // The target node carries no content; its merged content is what the walk produces.
        final int targetNodeIndex = transformationGraph.addFirstNode(null);

        final int[] parentNodeIndices = new int[parentEntryContents == null ? 0 : parentEntryContents.length];
        if (parentEntryContents != null) {
            for (int i = 0; i < parentEntryContents.length; ++i) {
                final GxEntryContent parentEntryContent = parentEntryContents[i];

                // Every parent, null or not, gets a node under the target with a parent
                // transformation, and parentNodeIndices[i] records the graph index of parent i.
                final int parentNodeIndex = transformationGraph.addNode(parentEntryContent, targetNodeIndex, GxTransformation.parent());
                parentNodeIndices[i] = parentNodeIndex;
            }
        }

        int mergeBaseNodeIndex;
        if (mergeBaseEntryContent != null) {
            mergeBaseNodeIndex = transformationGraph.addNode(mergeBaseEntryContent, targetNodeIndex, GxTransformation.mergeBase());
        } else {
            // -1 tells the visitor there is no merge base node.
            mergeBaseNodeIndex = -1;
        }

        final List<GxMergeTreeWalkVisitor.Source> treeWalkSources = new ArrayList<>(sources.size());

        for (Source source : sources) {
            final GxPath pathInTargetTree = source.getPathInTargetTree();
            final GxEntryContent sourceEntryContent = source.getSourceEntryContent();
            final GxPath pathInSourceTree = source.getPathInSourceTree();
            final GxExcludeConfiguration excludeConfiguration = source.getExcludeConfiguration();

            final int subtreeNodeIndex;
            if (pathInTargetTree != null) {
                subtreeNodeIndex = transformationGraph.addNode(null, targetNodeIndex, GxTransformation.subtree(pathInTargetTree));
            }
            else {
                // A source without a target path is attached directly at the target node.
                subtreeNodeIndex = targetNodeIndex;
            }

            final int excludeNodeIndex;
            if (!excludeConfiguration.isEmpty()) {
                // An exclude node is added only when the configuration is non-empty; otherwise
                // excludeNodeIndex reuses the subtree node, so the visitor always gets a valid
                // index.
                excludeNodeIndex = transformationGraph.addNode(null, subtreeNodeIndex, GxTransformation.exclude(excludeConfiguration));
            } else {
                excludeNodeIndex = subtreeNodeIndex;
            }

            // The source node holds the source content and hangs under the exclude step through
            // the reversed subtree transformation for pathInSourceTree, which may be null.
            final int sourceNodeIndex = transformationGraph.addNode(sourceEntryContent, excludeNodeIndex, GxTransformation.subtree(pathInSourceTree).reverse());

            // The visitor receives the three node indices of this chain. Two of them may coincide
            // with each other or with the target node when steps were skipped.
            treeWalkSources.add(new GxMergeTreeWalkVisitor.Source(subtreeNodeIndex, excludeNodeIndex, sourceNodeIndex, pathInTargetTree, excludeConfiguration));
        }

        // Module paths are the keys left after run's removals, or an empty list when none were
        // set.
        final GxMergeTreeWalkVisitor treeWalkVisitor = new GxMergeTreeWalkVisitor(objectInserter, transformationGraph, mergeStrategy, targetNodeIndex, parentNodeIndices, mergeBaseNodeIndex, treeWalkSources, modulesByPaths == null ? Collections.emptyList() : modulesByPaths.keySet());
        treeWalkVisitor.setUseEmptyTreeEntryContentIfMissing(useEmptyTreeEntryContentIfMissing);

        final GxTreeWalk treeWalk = new GxTreeWalk(objectReader, transformationGraph, targetNodeIndex);
        treeWalk.setVisitor(treeWalkVisitor);
        for (GxTreeWalkVisitor visitor : readOnlyVisitors) {
            treeWalk.addReadOnlyVisitor(visitor);
        }
        // Only non-null, non-root target paths are passed, so a source placed at the root adds no
        // path to visit.
        final List<GxPath> pathsToVisit = new ArrayList<>();
        for (Source source : sources) {
            final GxPath pathInTargetTree = source.getPathInTargetTree();
            if (pathInTargetTree != null && !pathInTargetTree.isRoot()) {
                pathsToVisit.add(pathInTargetTree);
            }
        }
        treeWalk.setPathsToVisit(pathsToVisit);
        treeWalk.walk();

        final GxEntryContent mergedRootEntryContent = treeWalkVisitor.getMergedRootEntryContent();
        boolean[] parentMergedMask = treeWalkVisitor.getParentsFullyMergedMask();
        // The strategy may change the walk's per-parent mask before it goes into the result.
        parentMergedMask = mergeStrategy.postProcessParentMergedMask(parentMergedMask);

        // Mappings are read after the walk, so they reflect this attempt.
        final Map<GxPath, Set<Integer>> objectMappings = mergeStrategy.getObjectMappings();

        return new GxMergeResult(mergedRootEntryContent, parentMergedMask, objectMappings);
    }

    /**
     * Immutable record of one addSource call.
     */
    private static class Source {
        @NotNull
        private final GxEntryContent sourceEntryContent;
        @Nullable
        private final GxPath pathInSourceTree;
        @Nullable
        private final GxPath pathInTargetTree;
        @NotNull
        private final GxExcludeConfiguration excludeConfiguration;

        public Source(@NotNull GxEntryContent sourceEntryContent, @Nullable GxPath pathInSourceTree, @Nullable GxPath pathInTargetTree, @NotNull GxExcludeConfiguration excludeConfiguration) {
            this.sourceEntryContent = sourceEntryContent;
            this.pathInSourceTree = pathInSourceTree;
            this.pathInTargetTree = pathInTargetTree;
            this.excludeConfiguration = excludeConfiguration;
        }

        @NotNull
        public GxEntryContent getSourceEntryContent() {
            return sourceEntryContent;
        }

        @Nullable
        public GxPath getPathInSourceTree() {
            return pathInSourceTree;
        }

        @Nullable
        public GxPath getPathInTargetTree() {
            return pathInTargetTree;
        }

        @NotNull
        public GxExcludeConfiguration getExcludeConfiguration() {
            return excludeConfiguration;
        }
    }

    @Nullable
    private static GxEntryContent treeEntryContent(@Nullable ObjectId treeId) {
        // Wraps a tree id as tree-mode entry content, returning null for a null id.
        return treeId == null ? null : new GxEntryContent(FileMode.TREE, treeId);
    }
}
