/*
 * Merges trees built in a temporary bare repository. It checks that a module's file replaces a
 * parent directory once the parents' combined changes leave nothing in that directory's excluded
 * part. Two parent trees and their base are merged with a source tree placed at lib under an
 * exclude rule for d/sub, and the result is read back with a TreeWalk. Helpers write blobs and
 * build trees through GxTreeEditor, each wrapped as a tree entry.
 */
package org.tmatesoft.gitx.tree.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.tree.GxTreeEditor;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;

class GxTreeMergeTest {

    /**
     * The module replaced directory d by a file while the parents, which each deleted another of
     * the excluded files in d/sub, leave nothing excluded there: the module's file wins.
     */
    @Test
    void sourceFileReplacesDirectoryWhoseExcludedFilesAreAllDeleted(@TempDir Path tmp) throws Exception {
        try (Git git = Git.init().setBare(true).setDirectory(tmp.toFile()).call();
             ObjectInserter inserter = git.getRepository().newObjectInserter();
             ObjectReader reader = git.getRepository().newObjectReader()) {
            final ObjectId x = blob(inserter, "x");
            final ObjectId y = blob(inserter, "y");
            final ObjectId d = blob(inserter, "d");
            // The base has both x and y under lib/d/sub. first drops y and second drops x, so
            // merging the two parents against the base deletes both files.
            final GxEntryContent base = tree(reader, inserter, "lib/d/sub/x", x, "lib/d/sub/y", y);
            final GxEntryContent first = tree(reader, inserter, "lib/d/sub/x", x);
            final GxEntryContent second = tree(reader, inserter, "lib/d/sub/y", y);
            // The source is the module's own tree, rooted at what the parent holds under lib, with
            // d as a plain file.
            final GxEntryContent source = tree(reader, inserter, "d", d);

            final GxTreeMerge merge = new GxTreeMerge(reader, inserter, new GxEntryContent[]{first, second}, base);
            merge.setMergeStrategy(GxMergeStrategy.mergeNonConflicting());
            // The source is placed at lib, and the rule d/sub, relative to that module, names the
            // directory that held x and y in the parents.
            merge.addSource(source, null, GxPath.create("lib"), GxExcludeConfiguration.create("d/sub"));
            final ObjectId merged = merge.run().getMergedObjectId();

            // lib/d must now be a regular file holding blob d rather than a tree.
            try (TreeWalk walk = TreeWalk.forPath(git.getRepository(), "lib/d", merged)) {
                assertEquals(FileMode.REGULAR_FILE, walk.getFileMode(0));
                assertEquals(d, walk.getObjectId(0));
            }
        }
    }

    private static ObjectId blob(ObjectInserter inserter, String content) throws Exception {
        return inserter.insert(Constants.OBJ_BLOB, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Takes alternating path and blob-id arguments and adds each as a regular file to an empty
     * tree. It returns the committed tree id as a TREE entry, the form the merge takes for its
     * base, parents and source.
     */
    private static GxEntryContent tree(ObjectReader reader, ObjectInserter inserter, Object... pathsAndBlobs) throws Exception {
        final GxTreeEditor editor = GxTreeEditor.createForEmptyTree();
        for (int i = 0; i < pathsAndBlobs.length; i += 2) {
            editor.replaceEntry(GxPath.create((String) pathsAndBlobs[i]), new GxEntryContent(FileMode.REGULAR_FILE, (ObjectId) pathsAndBlobs[i + 1]));
        }
        return new GxEntryContent(FileMode.TREE, editor.commit(reader, inserter));
    }
}
