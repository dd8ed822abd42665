/*
 * Walks several Git trees in parallel, one per node of a transformation graph, and reports each
 * path to a main visitor and to read-only visitors. Paths are enumerated in the coordinates of the
 * start node and mapped to every other node through the graph's transformations, so the trees are
 * matched by transformed path rather than by equal names. Each level runs a JGit TreeWalk over the
 * nodes whose path stays aligned with the start node. Entries for nodes whose path moved elsewhere
 * are found by a separate lookup from that node's root tree. When the main visitor returns
 * CONTINUE, the walk enters the tree, descends into the next level and leaves the tree, all within
 * the same call chain.
 */
package org.tmatesoft.gitx.tree.walk;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.NameConflictTreeWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.Paths;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntry;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxAssert;
import org.tmatesoft.util.error.GxException;

public class GxTreeWalk {

    /**
     * Reads the root trees, the subtree iterators and the trees parsed by lookups at every depth
     * of the walk.
     */
    @NotNull
    private final ObjectReader objectReader;
    /**
     * Holds one node per walked tree. Its size sets the length of every per-node paths and entries
     * array below, and a node's index is its slot in those arrays.
     */
    @NotNull
    private final GxTransformationGraph<GxEntryContent> transformationGraph;

    /**
     * Defaults to a visitor that does nothing. The result of its visit callback alone decides
     * whether the walk descends.
     */
    @NotNull
    private GxTreeWalkVisitor visitor;
    /**
     * Always called after the main visitor on visit and enterTree, and in reverse order on
     * leaveTree. Their visit results are ignored.
     */
    private List<GxTreeWalkVisitor> readOnlyVisitors;
    /**
     * Names at each level are enumerated from this node's path, and every other node's path is
     * derived from it by transformPaths.
     */
    private int startNodeIndex;
    /**
     * Defaults to empty, so only names present in the walked trees are visited. Each non-empty
     * entry adds the names on its route, even when no tree contains them.
     */
    @NotNull
    private Collection<GxPath> pathsToVisit;

    public GxTreeWalk(
        @NotNull ObjectReader objectReader,
        @NotNull GxTransformationGraph<GxEntryContent> transformationGraph,
        int startNodeIndex
    ) {
        this.objectReader = objectReader;
        this.transformationGraph = transformationGraph;
        this.startNodeIndex = startNodeIndex;
        this.visitor = GxTreeWalkVisitor.DUMMY;
        this.readOnlyVisitors = new ArrayList<>();
        this.pathsToVisit = Collections.emptyList();
    }

    public void setVisitor(@NotNull GxTreeWalkVisitor visitor) {
        this.visitor = visitor;
    }

    public void addReadOnlyVisitor(@NotNull GxTreeWalkVisitor visitor) {
        this.readOnlyVisitors.add(visitor);
    }

    public void setPathsToVisit(@NotNull Collection<GxPath> pathsToVisit) {
        this.pathsToVisit = pathsToVisit;
    }

    /**
     * Builds the root level by hand, because the root has no parent TreeWalk to produce it, then
     * processes it like any other entry.
     */
    public void walk() {
        GxPath[] entryPaths = transformPaths(startNodeIndex, GxPath.ROOT);

        GxEntry[] entries = new GxEntry[entryPaths.length];
        for (int nodeIndex = 0; nodeIndex < entryPaths.length; nodeIndex++) {
            // A root path means the node's content itself describes the root tree, so the entry is
            // built from the graph node, unless its mode is MISSING.
            if (GxPath.ROOT.equals(entryPaths[nodeIndex])) {
                GxEntryContent entryContent = transformationGraph.getNode(nodeIndex);
                if (entryContent != null && entryContent.getFileMode() != FileMode.MISSING) {
                    entries[nodeIndex] = GxEntry.newEntry(GxPath.ROOT, entryContent);
                }
            }
        }

        // Passing null tree paths lets loadEntries look up every node whose start root maps to a
        // non-root path. Null iterators make recurse parse each child tree from scratch.
        loadEntries(null, entryPaths, entries);
        processEntry(entries, entryPaths, null);
    }

    private void walkAllNodes(
        @NotNull GxPath[] currentTreePaths,
        @NotNull AbstractTreeIterator[] iterators
    ) {
        // TreeWalk indexes only the trees that were actually added, so this maps node slots to
        // those compact indices. For example, iterators {A, null, B} give {0, -1, 1}.
        int[] nodeIndexToTreeWalkIndex = new int[iterators.length];
        Arrays.fill(nodeIndexToTreeWalkIndex, -1);

        // Recursion is off because descending is handled through processEntry and recurse, so
        // visitors can skip subtrees and get enterTree and leaveTree calls.
        try (GxTreeWalkWrapper treeWalk = GxTreeWalkWrapper.create(objectReader, getNamesToVisit(currentTreePaths[startNodeIndex]))) {
            treeWalk.setRecursive(false);

            int treeWalkIndex = 0;
            for (int nodeIndex = 0; nodeIndex < iterators.length; nodeIndex++) {
                AbstractTreeIterator iterator = iterators[nodeIndex];
                if (iterator != null) {
                    treeWalk.addTree(iterator);
                    nodeIndexToTreeWalkIndex[nodeIndex] = treeWalkIndex;
                    ++treeWalkIndex;
                }
            }

            // One array is reused for every name at this level, so visitors see its contents
            // replaced on the next call and must copy anything they keep.
            final GxEntry[] entries = new GxEntry[iterators.length];

            for (GxPath name; (name = treeWalk.next()) != null; ) {
                if (name.isRoot()) {
                    continue;
                }
                // The child name is appended to the start node's current path, and that path is
                // then mapped onto each node.
                GxPath[] entryPaths = transformPaths(
                    startNodeIndex,
                    currentTreePaths[startNodeIndex].append(name)
                );

                // Once the TreeWalk is exhausted, the remaining names come only from pathsToVisit
                // and are absent from every walked tree, so no entry can come from the walk.
                if (treeWalk.isTreeWalkFinished()) {
                    Arrays.fill(entries, null);
                } else {
                    fillEntriesArray(name, treeWalk, entryPaths, iterators, nodeIndexToTreeWalkIndex, entries);
                }

                // Fills in nodes whose transformed path lies outside the tree that was walked for
                // them, by looking those paths up directly.
                loadEntries(currentTreePaths, entryPaths, entries);

                // After the TreeWalk ends, the iterators no longer point at the name, so the
                // children are parsed from scratch instead.
                processEntry(entries, entryPaths, treeWalk.isTreeWalkFinished() ? null : iterators);
            }
        }
    }

    private void processEntry(
        @NotNull GxEntry[] entries,
        @NotNull GxPath[] entryPaths,
        @Nullable AbstractTreeIterator[] iterators
    ) {
        FileVisitResult visitorCallbackResult = visit(entryPaths, entries);
        // Any other FileVisitResult from the main visitor, for example TERMINATE, aborts the walk
        // with an exception.
        if (visitorCallbackResult != FileVisitResult.CONTINUE && visitorCallbackResult != FileVisitResult.SKIP_SUBTREE) {
            throw new GxException(
                "Only %s and %s are supported as visitor callback return values.",
                FileVisitResult.CONTINUE,
                FileVisitResult.SKIP_SUBTREE
            );
        }

        // enterTree and leaveTree wrap the whole subtree walk, so visitors see a bracketed nesting
        // even when the subtree turns out empty.
        if (shouldRecurse(entryPaths, entries, visitorCallbackResult)) {
            enterTree(entryPaths, entries);
            recurse(entryPaths, entries, iterators);
            leaveTree(entryPaths, entries);
        }
    }

    @NotNull
    private FileVisitResult visit(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        // Only the main visitor's result is returned. The read-only visitors are called for their
        // side effects.
        FileVisitResult visitorCallbackResult = visitor.visit(entryPaths, entries);

        for (GxTreeWalkVisitor readOnlyVisitor : readOnlyVisitors) {
            readOnlyVisitor.visit(entryPaths, entries);
        }

        return visitorCallbackResult;
    }

    private void enterTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        visitor.enterTree(entryPaths, entries);

        for (GxTreeWalkVisitor readOnlyVisitor : readOnlyVisitors) {
            readOnlyVisitor.enterTree(entryPaths, entries);
        }
    }

    /**
     * Unwinds in the opposite order to enterTree, so the main visitor, which was entered first, is
     * left last.
     */
    private void leaveTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        for (int i = readOnlyVisitors.size() - 1; i >= 0; --i) { // reverse order of enterTree
            GxTreeWalkVisitor readOnlyVisitor = readOnlyVisitors.get(i);
            readOnlyVisitor.leaveTree(entryPaths, entries);
        }

        visitor.leaveTree(entryPaths, entries);
    }

    private void fillEntriesArray(
        @NotNull GxPath name,
        @NotNull GxTreeWalkWrapper treeWalk,
        @NotNull GxPath[] entryPaths,
        @NotNull AbstractTreeIterator[] iterators,
        @NotNull int[] nodeIndexToTreeWalkIndex,
        @NotNull GxEntry[] entries
    ) {
        // Every slot is cleared first because the array is reused. A node without an iterator, or
        // whose tree lacks the name, which TreeWalk reports as MISSING, keeps null.
        for (int nodeIndex = 0; nodeIndex < iterators.length; nodeIndex++) {
            entries[nodeIndex] = null;

            if (iterators[nodeIndex] != null) {
                int treeWalkIndex = nodeIndexToTreeWalkIndex[nodeIndex];
                GxAssert.assertTrue(treeWalkIndex != -1);

                FileMode fileMode = treeWalk.getFileMode(treeWalkIndex);
                if (fileMode != FileMode.MISSING) {
                    ObjectId objectId = treeWalk.getObjectId(treeWalkIndex);
                    entries[nodeIndex] = GxEntry.newEntry(name, fileMode, objectId);
                }
            }
        }
    }

    @NotNull
    private GxPath[] transformPaths(int nodeIndex, @NotNull GxPath path) {
        // Returns one path per graph node, sized to the graph. The code here treats a null element
        // as a node where the path has no counterpart.
        return transformationGraph
            .applyTransformations(nodeIndex, path, GxTransformation::transformPath)
            .toArray(new GxPath[transformationGraph.size()]);
    }

    private boolean canRecurse(@Nullable GxPath path, @NotNull GxEntry[] entries) {
        boolean hasNonTreeEntry = false;
        boolean hasTreeEntry = false;
        for (GxEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.getFileMode() == FileMode.TREE) {
                hasTreeEntry = true;
            } else {
                hasNonTreeEntry = true;
            }
        }
        return !hasNonTreeEntry && (hasTreeEntry || path != null && !getNamesToVisit(path).isEmpty());
    }

    private boolean shouldRecurse(
        @NotNull GxPath[] entryPaths,
        @NotNull GxEntry[] entries,
        @NotNull FileVisitResult visitorCallbackResult
    ) {
        // Descends whenever the visitor returns CONTINUE, including for file entries or entries
        // that are all null. In those cases the children come only from empty iterators or from
        // pathsToVisit.
        return visitorCallbackResult == FileVisitResult.CONTINUE;
    }

    private void recurse(
        @NotNull GxPath[] entryPaths,
        @NotNull GxEntry[] entries,
        @Nullable AbstractTreeIterator[] iterators
    ) {
        try {
            // An IOException while opening the subtrees is rethrown unchecked, so callers of walk
            // see only GxException.
            AbstractTreeIterator[] subIterators = createSubIterators(entryPaths, entries, iterators);
            walkAllNodes(entryPaths, subIterators);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private AbstractTreeIterator[] createSubIterators(
        @NotNull GxPath[] entryPaths,
        @NotNull GxEntry[] entries,
        @Nullable AbstractTreeIterator[] iterators
    ) throws IOException {
        // A node keeps a null iterator when it has no path, or when it has a diverged path with no
        // entry. Such a node takes no part in the next TreeWalk.
        AbstractTreeIterator[] subIterators = new AbstractTreeIterator[entryPaths.length];

        for (int nodeIndex = 0; nodeIndex < subIterators.length; ++nodeIndex) {
            if (entryPaths[nodeIndex] != null) {
                // The node's iterator is reused only if it walked in step with the start node. In
                // that case its TreeWalk position is on this entry, so createSubtreeIterator opens
                // the matching child.
                if ((
                    iterators != null &&
                        iterators[nodeIndex] != null &&
                        entryPaths[nodeIndex].equals(entryPaths[startNodeIndex])
                )) {
                    if (entries[nodeIndex] != null && entries[nodeIndex].getFileMode() == FileMode.TREE) {
                        subIterators[nodeIndex] = iterators[nodeIndex].createSubtreeIterator(objectReader);
                    } else {
                        subIterators[nodeIndex] = new EmptyTreeIterator();
                    }
                } else {
                    // Otherwise, for example when the node's path diverged or at the root, the
                    // child tree is parsed by object id. A non-tree entry gets an empty iterator,
                    // so the slot joins the walk but yields no entries.
                    if (entries[nodeIndex] != null) {
                        if (entries[nodeIndex].getFileMode() == FileMode.TREE) {
                            ObjectId treeId = entries[nodeIndex].getObjectId();
                            subIterators[nodeIndex] = createTreeIterator(entryPaths[startNodeIndex], treeId);
                        } else {
                            subIterators[nodeIndex] = new EmptyTreeIterator();
                        }
                    }
                }
            }
        }

        return subIterators;
    }

    @NotNull
    private CanonicalTreeParser createTreeIterator(
        @NotNull GxPath startNodeEntryPath,
        @NotNull ObjectId treeId
    ) {
        try {
            // The start node's path is used as the path prefix, so the raw paths of this parser
            // line up with the subtree iterators of the aligned nodes in one TreeWalk.
            return new CanonicalTreeParser(startNodeEntryPath.toByteArray(), objectReader, treeId);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * Only empty slots are loaded, and only when the entry's parent differs from the node's
     * current tree path. For example, tree path "a" with entry path "b/c" is loaded, while "a/x"
     * stays null because the walk of "a" already showed it is absent.
     */
    public void loadEntries(
        @Nullable GxPath[] treePaths,
        @NotNull GxPath[] entryPaths,
        @NotNull GxEntry[] entries
    ) {
        for (int nodeIndex = 0; nodeIndex < entries.length; nodeIndex++) {
            if (
                entryPaths[nodeIndex] != null
                && entries[nodeIndex] == null
                && transformationGraph.getNode(nodeIndex) != null
                && (treePaths == null || treePaths[nodeIndex] == null || !Objects.equals(treePaths[nodeIndex], entryPaths[nodeIndex].getParent()))
            ) {
                entries[nodeIndex] = loadEntry(nodeIndex, entryPaths[nodeIndex]);
            }
        }
    }

    /**
     * Treats the node's object id as a root tree and descends one level per parent segment. It
     * returns null when a segment is missing or is not a tree, and when the node itself is
     * MISSING.
     */
    private GxEntry loadEntry(int nodeIndex, GxPath path) {
        GxEntryContent entryContent = transformationGraph.getNode(nodeIndex);
        if (entryContent.getFileMode() == FileMode.MISSING) {
            return null;
        }
        if (GxPath.ROOT.equals(path)) {
            return GxEntry.newEntry(GxPath.ROOT, entryContent);
        }
        try {
            GxPath treePath = GxPath.ROOT;
            AbstractTreeIterator iterator = createTreeIterator(treePath, entryContent.getObjectId());
            // Each level gets a fresh subtree iterator, and find only scans forward, so each
            // search starts at the beginning of its tree.
            for (GxPath segment : path.getParent().splitIntoSegments()) {
                final GxPath entryPath = treePath.append(segment);
                if (!find(iterator, segment)) {
                    return null;
                }
                if (iterator.getEntryFileMode() != FileMode.TREE) {
                    return null;
                }
                iterator = iterator.createSubtreeIterator(objectReader);
                treePath = entryPath;
            }
            if (find(iterator, path.getName())) {
                // The entry is named by its last segment, read from the iterator's buffer, not by
                // the full path passed in.
                GxPath entryName = getCurrentEntryName(iterator);
                FileMode entryFileMode = iterator.getEntryFileMode();
                ObjectId entryObjectId = iterator.getEntryObjectId();
                return GxEntry.newEntry(entryName, entryFileMode, entryObjectId);
            }
            return null;
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    @NotNull
    private GxPath getCurrentEntryName(@NotNull AbstractTreeIterator iterator) {
        byte[] nameBuffer = iterator.getEntryPathBuffer();
        int nameOffset = iterator.getNameOffset();
        int nameLength = iterator.getNameLength();
        return GxPath.create(nameBuffer, nameOffset, nameLength);
    }

    /**
     * Checks the current position first, then scans forward to the end of the tree. Entries before
     * the position are never checked.
     */
    private boolean find(@NotNull AbstractTreeIterator iterator, @NotNull GxPath name) throws CorruptObjectException {
        byte[] nameBytes = name.toByteArray();
        if ( 0 == pathsCompare(iterator, nameBytes)) {
            return true;
        }
        return findEntry(iterator, nameBytes);
    }

    /**
     * Scans linearly, one entry at a time, and returns false once the iterator reaches eof.
     */
    private static boolean findEntry(@NotNull AbstractTreeIterator iterator, @NotNull byte[] nameEncoded) throws CorruptObjectException {
        while (!iterator.eof()) {
            int cmp = pathsCompare(iterator, nameEncoded);
            if (cmp == 0) {
                return true;
            }
            iterator.next(1);
        }
        return false;
    }

    private static int pathsCompare(@NotNull AbstractTreeIterator iterator, @NotNull byte[] nameEncoded) {
        // Compares only the entry's name segment, from the name offset to the end of its path,
        // with mode 0 on both sides. A tree and a file with the same name therefore both match.
        return Paths.compare(
            iterator.getEntryPathBuffer(),
            iterator.getNameOffset(),
            iterator.getEntryPathLength(),
            0,
            nameEncoded,
            0,
            nameEncoded.length,
            0);
    }

    @NotNull
    private Collection<GxPath> getNamesToVisit(@NotNull GxPath treePath) {
        // Keeps the paths to visit that lie under the tree path and maps each to its instantChild
        // of that tree. These are the names the wrapper must yield at this level even when no tree
        // holds them.
        return pathsToVisit.stream()
            .filter(path -> treePath.isAncestorOf(path, true))
            .map(treePath::instantChild)
            .collect(Collectors.toList());
    }

    /**
     * Adapts a TreeWalk so that, after the trees are exhausted, it also yields the requested names
     * that the trees did not contain. It returns null when both sources are done.
     */
    private static class GxTreeWalkWrapper implements Closeable {

        @NotNull
        public static GxTreeWalkWrapper create(@NotNull ObjectReader objectReader, @NotNull Collection<GxPath> namesToVisit) {
            // NameConflictTreeWalk is JGit's walk that matches a file and a directory of the same
            // name into one step, so one name maps to one set of per-node entries.
            return new GxTreeWalkWrapper(new NameConflictTreeWalk(objectReader), namesToVisit);
        }

        @NotNull
        private final TreeWalk treeWalk;
        @NotNull
        private final Set<GxPath> namesToVisit;

        private Iterator<GxPath> namesToVisitIterator;
        private boolean treeWalkFinished;

        private GxTreeWalkWrapper(@NotNull TreeWalk treeWalk, @NotNull Collection<GxPath> namesToVisit) {
            this.treeWalk = treeWalk;
            // A mutable copy, because names found by the TreeWalk are removed from it as the walk
            // proceeds.
            this.namesToVisit = new HashSet<>(namesToVisit);
            // Starts as finished, so with no trees added next() yields only the requested names.
            // addTree clears the flag.
            this.treeWalkFinished = true;
        }

        public void setRecursive(boolean recursive) {
            treeWalk.setRecursive(recursive);
        }

        public void addTree(@NotNull AbstractTreeIterator iterator) {
            treeWalkFinished = false;
            treeWalk.addTree(iterator);
        }

        public ObjectId getObjectId(int treeWalkIndex) {
            return treeWalk.getObjectId(treeWalkIndex);
        }

        public FileMode getFileMode(int treeWalkIndex) {
            return treeWalk.getFileMode(treeWalkIndex);
        }

        public boolean isTreeWalkFinished() {
            return treeWalkFinished;
        }

        /**
         * The TreeWalk is drained first, and the leftover names are handed out only after it
         * reports no more entries. The iterator over them is created once.
         */
        @Nullable
        public GxPath next() {
            try {
                if (!treeWalkFinished) {
                    if (this.treeWalk.next()) {
                        GxPath name = GxPath.create(treeWalk.getRawPath()).getName();
                        // Removing the found name keeps it from being yielded a second time in the
                        // leftover phase.
                        this.namesToVisit.remove(name);
                        return name;
                    } else {
                        treeWalkFinished = true;
                    }
                }
                if (namesToVisitIterator == null) {
                    namesToVisitIterator = namesToVisit.iterator();
                }
                return namesToVisitIterator.hasNext() ? namesToVisitIterator.next() : null;
            } catch (IOException e) {
                throw GxException.wrap(e);
            }
        }

        @Override
        public void close() {
            treeWalk.close();
        }
    }

}
