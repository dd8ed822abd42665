/*
 * Stores per-path configs as ".xmodules" notes in git trees through GxNoteTree and reads them
 * back, using a bare repository made fresh for each test. Setup opens one reader and one inserter
 * that every note tree in a test shares; teardown closes them before the repository. Trees are
 * written through the inserter, so each test flushes after writeTree before it lists or reloads a
 * tree by id. The tests cover entry order and tree validity, lookups and filtered loading,
 * refusals on a read-only tree, and deletions that prune emptied directories or leave the tree id
 * unchanged.
 */
package org.tmatesoft.gitx.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectChecker;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.util.error.GxException;

/**
 * Notes (".xmodules" configs) written into and read back from trees of a real repository.
 */
class GxNoteTreeTest {

    /**
     * Note paths lie under "mods", and a note for "mods" itself sits at the tree root as
     * ".xmodules".
     */
    private static final GxPath PREFIX = GxPath.create("mods");

    @TempDir
    File dir;
    private Repository repository;
    private ObjectReader reader;
    private ObjectInserter inserter;

    @BeforeEach
    void setUp() throws Exception {
        repository = FileRepositoryBuilder.create(new File(dir, "repo.git"));
        repository.create(true);
        reader = repository.newObjectReader();
        inserter = repository.newObjectInserter();
    }

    @AfterEach
    void tearDown() {
        // Closes in the reverse order of opening, with the repository last.
        inserter.close();
        reader.close();
        repository.close();
    }

    @Test
    void notesAreWrittenInCanonicalTreesAndReadBack() throws Exception {
        GxNoteTree notes = GxNoteTree.newEmptyTree(PREFIX, reader, inserter);
        notes.setConfig(PREFIX, config("top"));
        notes.setConfig(GxPath.create("mods/a/b"), config("deep"));
        // a tree "a" sorts as "a/", after "a.b"
        notes.setConfig(GxPath.create("mods/a.b"), config("dotted"));
        ObjectId treeId = notes.writeTree();
        inserter.flush();
        // Listed paths are relative to the note tree, so "mods/a/b" appears as "a/b/.xmodules".
        // "a.b" comes first because '.' is 0x2E and '/' is 0x2F.
        assertEquals(List.of(".xmodules", "a.b/.xmodules", "a/b/.xmodules"), listPaths(treeId));
        checkTrees(treeId);

        // A read-only load takes no inserter.
        GxNoteTree stored = GxNoteTree.loadReadOnly(PREFIX, treeId, reader);
        Map<GxPath, GxConfig> all = stored.loadAllConfigs();
        // All configs come back keyed by full path, prefix included, in tree order.
        assertEquals(List.of(PREFIX, GxPath.create("mods/a.b"), GxPath.create("mods/a/b")), new ArrayList<>(all.keySet()));
        assertEquals("deep", all.get(GxPath.create("mods/a/b")).getString("module", null, "name"));
        assertEquals("dotted", stored.getConfig(GxPath.create("mods/a.b")).getString("module", null, "name"));
        // "mods/a" is only a directory on the way to a note, so it has no config; a path outside
        // the prefix gives null here instead of an exception.
        assertNull(stored.getConfig(GxPath.create("mods/a")));
        assertNull(stored.getConfig(GxPath.create("other/a/b")));

        // reads after a filtered walk still see the whole tree level
        assertEquals(1, stored.loadAllConfigs("a").size());
        assertEquals("top", stored.getConfig(PREFIX).getString("module", null, "name"));

        // On this read-only tree both setConfig and writeTree throw.
        assertThrows(GxException.class, () -> stored.setConfig(GxPath.create("other"), config("x")));
        assertThrows(GxException.class, stored::writeTree);
    }

    @Test
    void deletingNotesDropsEmptyTreesAndKeepsTheTreeWhenAbsent() throws Exception {
        GxNoteTree notes = GxNoteTree.newEmptyTree(PREFIX, reader, inserter);
        notes.setConfig(PREFIX, config("top"));
        notes.setConfig(GxPath.create("mods/a/b"), config("deep"));
        ObjectId treeId = notes.writeTree();
        inserter.flush();

        GxNoteTree unchanged = GxNoteTree.loadReadWrite(PREFIX, treeId, reader, inserter);
        // Deleting notes that do not exist, one of them under a directory that holds only a note,
        // changes nothing, so writeTree returns the original id.
        unchanged.setConfig(GxPath.create("mods/a/c"), null);
        unchanged.setConfig(GxPath.create("mods/a/b/x"), null);
        assertEquals(treeId, unchanged.writeTree());

        GxNoteTree edited = GxNoteTree.loadReadWrite(PREFIX, treeId, reader, inserter);
        // Removing the only note under a/b leaves a/b and then a empty, and both are dropped; only
        // the root note remains.
        edited.setConfig(GxPath.create("mods/a/b"), null);
        ObjectId editedId = edited.writeTree();
        inserter.flush();
        assertEquals(List.of(".xmodules"), listPaths(editedId));
        // the edit shows only in the written tree
        assertEquals("deep", edited.getConfig(GxPath.create("mods/a/b")).getString("module", null, "name"));

        GxNoteTree emptied = GxNoteTree.loadReadWrite(PREFIX, editedId, reader, inserter);
        emptied.setConfig(PREFIX, null);
        // With the last note removed the written tree has no entries, and its id must equal this
        // fixed literal.
        assertEquals(ObjectId.fromString("4b825dc642cb6eb9a060e54bf8d69288fbee4904"), emptied.writeTree());
    }

    /**
     * Builds a config whose module.name holds the given text, which the tests read back to tell
     * the notes apart.
     */
    private static GxConfig config(String name) {
        GxConfig config = GxConfig.newEmptyConfig();
        config.setString("module", null, "name", name);
        return config;
    }

    /**
     * The recursive walk yields only file entries, with their full paths in walk order.
     */
    private List<String> listPaths(ObjectId treeId) throws Exception {
        List<String> paths = new ArrayList<>();
        try (TreeWalk walk = new TreeWalk(reader)) {
            walk.addTree(treeId);
            walk.setRecursive(true);
            while (walk.next()) {
                paths.add(walk.getPathString());
            }
        }
        return paths;
    }

    /**
     * ObjectChecker rejects trees whose entries are not in git's order.
     */
    private void checkTrees(ObjectId treeId) throws Exception {
        // A non-recursive walk that checks the root tree and then each subtree before entering it,
        // so every tree level is checked.
        try (TreeWalk walk = new TreeWalk(reader)) {
            walk.addTree(treeId);
            new ObjectChecker().checkTree(reader.open(treeId).getCachedBytes());
            while (walk.next()) {
                if (walk.isSubtree()) {
                    new ObjectChecker().checkTree(reader.open(walk.getObjectId(0)).getCachedBytes());
                    walk.enterSubtree();
                }
            }
        }
    }
}
