/*
 * Maps a path from one side of a tree relationship to the other, returning null where the path has
 * no counterpart, and each transformation supplies a reverse that maps back. The base
 * transformPath keeps paths unchanged, which Parent and MergeBase inherit while being their own
 * reverse. Subtree strips or re-adds a prefix depending on its direction flag. Exclude drops paths
 * its configuration excludes and applies the same filter in both directions.
 */
package org.tmatesoft.gitx.tree.walk;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.tree.exclude.GxExcludeConfiguration;

public abstract class GxTransformation {
    /**
     * Must return the transformation for the opposite direction; the graph uses it when walking an
     * edge from its end node back to its start node.
     */
    public abstract GxTransformation reverse();

    /**
     * Identity mapping: null stays null and any other path is returned as is.
     */
    public GxPath transformPath(GxPath path) {
        if (path == null) {
            return null;
        }

        return path;
    }

    public static GxTransformation parent() {
        return new Parent();
    }

    public static GxTransformation mergeBase() {
        return new MergeBase();
    }

    /**
     * Starts unreversed, so transformPath strips the prefix; a null subtreePath makes it an
     * identity in both directions.
     */
    public static GxTransformation subtree(@Nullable GxPath subtreePath) {
        return new Subtree(subtreePath, false);
    }

    public static GxTransformation exclude(GxExcludeConfiguration excludeConfiguration) {
        return new Exclude(excludeConfiguration);
    }

    private static class Parent extends GxTransformation {
        @Override
        public GxTransformation reverse() {
            return this;
        }
    }

    private static class MergeBase extends GxTransformation {
        @Override
        public GxTransformation reverse() {
            return this;
        }
    }

    private static class Subtree extends GxTransformation {
        @Nullable
        private final GxPath subtreePath;
        /**
         * False strips the subtree prefix from paths; true appends the given path to subtreePath.
         */
        private final boolean reversed;

        public Subtree(@Nullable GxPath subtreePath, boolean reversed) {
            this.subtreePath = subtreePath;
            this.reversed = reversed;
        }

        @Override
        public GxTransformation reverse() {
            // Keeps the prefix and flips only the flag, so reversing twice gives the original
            // direction back.
            return new Subtree(subtreePath, !reversed);
        }

        @Override
        public GxPath transformPath(GxPath path) {
            if (path == null) {
                return null;
            }

            if (subtreePath == null) {
                return path;
            }

            // The reversed direction never returns null for a non-null path, while the forward
            // direction can.
            if (reversed) {
                return subtreePath.append(path);
            } else {
                // paths outside the subtree have no counterpart
                if (subtreePath.isAncestorOf(path, false)) {
                    return subtreePath.getRelativePathOf(path);
                }

                return null;
            }
        }
    }

    private static class Exclude extends GxTransformation {
        private final GxExcludeConfiguration excludeConfiguration;

        public Exclude(GxExcludeConfiguration excludeConfiguration) {
            this.excludeConfiguration = excludeConfiguration;
        }

        @Override
        public GxTransformation reverse() {
            // Filtering does not depend on direction, so the same instance serves both ways.
            return this;
        }

        @Override
        public GxPath transformPath(GxPath path) {
            if (path == null) {
                return null;
            }

            // A null configuration excludes nothing.
            if (excludeConfiguration == null) {
                return path;
            }

            return excludeConfiguration.shouldExclude(path) ? null : path;
        }
    }
}
