/*
 * Callback for a tree walk where each call receives aligned arrays of paths and entries, and any
 * entry may be null. enterTree and leaveTree bracket the handling of a tree's children. The
 * FileVisitResult returned by visit decides whether the walk descends. DUMMY ignores enter and
 * leave and descends only where the present entries are all trees.
 */
package org.tmatesoft.gitx.tree.walk;

import java.nio.file.FileVisitResult;

import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.tree.GxEntry;
import org.tmatesoft.git.util.GxPath;

public interface GxTreeWalkVisitor {
    void enterTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries);

    @NotNull
    FileVisitResult visit(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries);

    void leaveTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries);

    GxTreeWalkVisitor DUMMY = new GxTreeWalkVisitor() {
        @Override
        public void enterTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        }

        @NotNull
        @Override
        public FileVisitResult visit(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
            // Examples: tree and null gives CONTINUE; tree and file gives SKIP_SUBTREE; all null
            // gives SKIP_SUBTREE, because hasTrees stays false.
            boolean hasTrees = false;
            boolean hasFiles = false;

            for (GxEntry entry : entries) {
                // Null entries are skipped, so a missing side never blocks descent.
                if (entry != null) {
                    if (entry.getFileMode() == FileMode.TREE) {
                        hasTrees = true;
                    } else {
                        hasFiles = true;
                    }
                }
            }

            // descend only where every present entry is a tree
            FileVisitResult result = hasTrees && !hasFiles ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;

            return result;
        }

        @Override
        public void leaveTree(@NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries) {
        }
    };
}
