package org.tmatesoft.git.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

/**
 * Deep edits on a base tree. Edits are recorded in order and applied by {@link #commit}, which
 * writes only the trees on the edited paths. Trees left empty by a deletion are dropped from
 * their parent; the root tree is kept even when empty.
 */
public class GxTreeEditor {

    @Nullable
    private final ObjectId baseTreeId;
    /**
     * Path and new content; a null content deletes the path.
     */
    @NotNull
    private final List<Edit> edits = new ArrayList<>();

    private GxTreeEditor(@Nullable ObjectId baseTreeId) {
        this.baseTreeId = baseTreeId;
    }

    @NotNull
    public static GxTreeEditor createForEmptyTree() {
        return new GxTreeEditor(null);
    }

    @NotNull
    public static GxTreeEditor createForTree(@NotNull ObjectId treeId) {
        return new GxTreeEditor(treeId);
    }

    /**
     * Puts the content at the path, creating the missing trees on the way. A non-tree entry on
     * the way is replaced by a tree.
     */
    public void replaceEntry(@NotNull GxPath path, @NotNull GxEntryContent content) {
        if (path.isRoot()) {
            throw new GxException("Unable to replace the root tree entry");
        }
        edits.add(new Edit(path, content));
    }

    /**
     * Removes the entry at the path; an absent path leaves the tree unchanged.
     */
    public void deleteEntry(@NotNull GxPath path) {
        if (path.isRoot()) {
            throw new GxException("Unable to delete the root tree entry");
        }
        edits.add(new Edit(path, null));
    }

    /**
     * Applies the edits and returns the new root tree id. When nothing changed, this is the base
     * tree id itself and nothing is written.
     */
    @NotNull
    public ObjectId commit(@NotNull ObjectReader reader, @NotNull ObjectInserter inserter) throws IOException {
        final Node root = new Node(baseTreeId);
        for (Edit edit : edits) {
            root.apply(reader, edit.path.splitIntoSegments(), 0, edit.content);
        }
        if (!root.modified && baseTreeId != null) {
            return baseTreeId;
        }
        return root.write(inserter);
    }

    private static final class Edit {
        @NotNull
        private final GxPath path;
        @Nullable
        private final GxEntryContent content;

        private Edit(@NotNull GxPath path, @Nullable GxEntryContent content) {
            this.path = path;
            this.content = content;
        }
    }

    /**
     * One tree level: its entries, loaded from the original tree on first use. A value is either
     * the unchanged or replaced GxEntryContent, or a Node for a subtree with edits inside.
     */
    private static final class Node {
        @Nullable
        private final ObjectId originalTreeId;
        @Nullable
        private Map<GxPath, Object> entries;
        private boolean modified;

        private Node(@Nullable ObjectId originalTreeId) {
            this.originalTreeId = originalTreeId;
        }

        private void apply(@NotNull ObjectReader reader, @NotNull GxPath[] segments, int index,
                           @Nullable GxEntryContent content) throws IOException {
            final Map<GxPath, Object> entries = load(reader);
            final GxPath name = segments[index];
            final Object existing = entries.get(name);

            if (index == segments.length - 1) {
                if (content == null) {
                    if (existing != null) {
                        entries.remove(name);
                        modified = true;
                    }
                } else if (!content.equals(existing)) {
                    entries.put(name, content);
                    modified = true;
                }
                return;
            }

            final Node child;
            if (existing instanceof Node) {
                child = (Node) existing;
            } else if (existing != null && FileMode.TREE.equals(((GxEntryContent) existing).getFileMode().getBits())) {
                child = new Node(((GxEntryContent) existing).getObjectId());
            } else if (content == null) {
                // nothing to delete below an absent or non-tree entry
                return;
            } else {
                child = new Node(null);
            }
            child.apply(reader, segments, index + 1, content);
            if (child.modified) {
                entries.put(name, child);
                modified = true;
            }
        }

        @NotNull
        private Map<GxPath, Object> load(@NotNull ObjectReader reader) throws IOException {
            if (entries == null) {
                entries = new LinkedHashMap<>();
                if (originalTreeId != null) {
                    for (CanonicalTreeParser parser = new CanonicalTreeParser(null, reader, originalTreeId);
                         !parser.eof(); parser.next(1)) {
                        final GxPath name = GxPath.create(parser.getEntryPathBuffer(), parser.getNameOffset(), parser.getNameLength());
                        entries.put(name, new GxEntryContent(parser.getEntryFileMode(), parser.getEntryObjectId()));
                    }
                }
            }
            return entries;
        }

        /**
         * Writes this tree and its edited subtrees. Subtrees left empty are not added.
         */
        @NotNull
        private ObjectId write(@NotNull ObjectInserter inserter) {
            final GxTree tree = GxTree.newEmptyTree();
            if (entries != null) {
                for (Map.Entry<GxPath, Object> entry : entries.entrySet()) {
                    if (entry.getValue() instanceof Node) {
                        final Node child = (Node) entry.getValue();
                        if (!child.isEmpty()) {
                            tree.addEntry(entry.getKey(), FileMode.TREE, child.write(inserter));
                        }
                    } else {
                        final GxEntryContent content = (GxEntryContent) entry.getValue();
                        tree.addEntry(entry.getKey(), content.getFileMode(), content.getObjectId());
                    }
                }
            }
            return tree.write(inserter);
        }

        private boolean isEmpty() {
            if (entries == null) {
                return originalTreeId == null;
            }
            for (Object value : entries.values()) {
                if (!(value instanceof Node) || !((Node) value).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }
}
