/*
 * Holds the outcome of a tree merge: the merged entry content, a per-parent flag array telling
 * which parents were fully merged, and an optional map from paths to sets of parent indices.
 * chooseObjectMappingIndex combines the map and the flag array to pick a single parent index for a
 * path, returning -1 when no index can be picked.
 */
package org.tmatesoft.gitx.tree.merge;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.annotations.NonNull;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.util.GxPath;

public class GxMergeResult {

    private final GxEntryContent mergedEntryContent;
    /**
     * Indexed by parent position; the sets in objectMappings hold the same indices.
     */
    private final boolean[] parentsFullyMergedMask;
    private final Map<GxPath, Set<Integer>> objectMappings;

    public GxMergeResult(GxEntryContent mergedEntryContent, boolean[] parentsFullyMergedMask, Map<GxPath, Set<Integer>> objectMappings) {
        this.mergedEntryContent = mergedEntryContent;
        this.parentsFullyMergedMask = parentsFullyMergedMask;
        this.objectMappings = objectMappings;
    }

    public GxEntryContent getMergedEntryContent() {
        return mergedEntryContent;
    }

    public ObjectId getMergedObjectId() {
        return mergedEntryContent.getObjectId();
    }

    public boolean[] getParentsFullyMergedMask() {
        return parentsFullyMergedMask;
    }

    @Deprecated
    public Map<GxPath, Set<Integer>> getObjectMappings() {
        return objectMappings;
    }

    @NotNull
    public Set<GxPath> getInterestingPaths() {
        // Returns the map's key set view, or an empty set when there is no map, so callers never
        // get null.
        return objectMappings == null ? Collections.emptySet() : objectMappings.keySet();
    }

    /**
     * With mask {false, true, true} and no entry for the path the result is 1. With an entry {0,
     * 2} the result is 2 in either iteration order, because index 0 is not fully merged.
     */
    public int chooseObjectMappingIndex(@NonNull GxPath path) {
        if (objectMappings == null) {
            return -1;
        }

        final Set<Integer> possibleObjectMappingIndices = objectMappings.get(path);
        if (possibleObjectMappingIndices == null) {
            // no explicit mapping: prefer the first fully merged parent
            for (int objectMappingIndex = 0; objectMappingIndex < parentsFullyMergedMask.length; ++objectMappingIndex) {
                if (parentsFullyMergedMask[objectMappingIndex]) {
                    return objectMappingIndex;
                }
            }
            // No parent is fully merged: fall back to parent 0, or -1 when there are no parents at
            // all.
            return parentsFullyMergedMask.length == 0 ? -1 : 0;
        }
        else {
            // An explicit but empty set means no parent may supply this path.
            if (possibleObjectMappingIndices.isEmpty()) {
                return -1;
            }

            for (Integer objectMappingIndex : possibleObjectMappingIndices) {
                if (parentsFullyMergedMask[objectMappingIndex]) {
                    return objectMappingIndex;
                }
            }
            // None of the allowed parents is fully merged, so the first index in the set's
            // iteration order is used.
            return possibleObjectMappingIndices.iterator().next();
        }
    }

}
