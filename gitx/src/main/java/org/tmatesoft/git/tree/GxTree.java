package org.tmatesoft.git.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.Paths;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

/**
 * The entries of one tree level, by name. Entries may be added in any order: {@link #write}
 * sorts them the way git does.
 */
public class GxTree {

    @NotNull
    private final Map<GxPath, GxEntry> entries = new LinkedHashMap<>();

    private GxTree() {
    }

    @NotNull
    public static GxTree newEmptyTree() {
        return new GxTree();
    }

    /**
     * Reads the entries of tree treeIndex at the walk's level. The walk is switched to
     * non-recursive mode with no filter, and it is advanced to its end.
     */
    @NotNull
    public static GxTree load(@NotNull TreeWalk walk, int treeIndex) {
        final GxTree tree = new GxTree();
        walk.setRecursive(false);
        walk.setFilter(TreeFilter.ALL);
        try {
            while (walk.next()) {
                final FileMode mode = walk.getFileMode(treeIndex);
                if (mode != FileMode.MISSING) {
                    tree.addEntry(GxPath.create(walk.getRawPath()).getName(), mode, walk.getObjectId(treeIndex));
                }
            }
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
        return tree;
    }

    @Nullable
    public GxEntry getEntry(@NotNull GxPath name) {
        return entries.get(name);
    }

    /**
     * Adds the entry, replacing any entry of the same name.
     */
    public void addEntry(@NotNull GxEntry entry) {
        entries.put(entry.getName(), entry);
    }

    public void addEntry(@NotNull GxPath name, @NotNull FileMode mode, @NotNull ObjectId id) {
        addEntry(GxEntry.newEntry(name, mode, id));
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Writes the tree in git's canonical order, where a tree named "a" sorts as "a/", and returns
     * its id.
     */
    @NotNull
    public ObjectId write(@NotNull ObjectInserter inserter) {
        final List<SortedEntry> sorted = new ArrayList<>(entries.size());
        for (GxEntry entry : entries.values()) {
            sorted.add(new SortedEntry(entry.getName().toByteArray(), entry));
        }
        sorted.sort((a, b) -> Paths.compare(
                a.name, 0, a.name.length, a.entry.getFileMode().getBits(),
                b.name, 0, b.name.length, b.entry.getFileMode().getBits()));

        final TreeFormatter formatter = new TreeFormatter();
        for (SortedEntry sortedEntry : sorted) {
            formatter.append(sortedEntry.name, sortedEntry.entry.getFileMode(), sortedEntry.entry.getObjectId());
        }
        try {
            return formatter.insertTo(inserter);
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    private static final class SortedEntry {
        @NotNull
        private final byte[] name;
        @NotNull
        private final GxEntry entry;

        private SortedEntry(@NotNull byte[] name, @NotNull GxEntry entry) {
            this.name = name;
            this.entry = entry;
        }
    }
}
