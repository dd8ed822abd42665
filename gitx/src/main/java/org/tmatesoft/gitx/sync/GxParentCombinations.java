/*
 * Enumerates every subset of up to eight active parents as a bit mask and keeps the subsets that
 * contain all mandatory parents. It also drops any subset that pairs two parents whose module
 * options differ significantly for some path, then orders the rest best first. reset builds this
 * permanent list and copies it into a temporary working list. Callers then read bestParentsSet,
 * discard candidates with removeBestParentSet or removeTemporaryCombination, and can restore the
 * full list with resetTemporaryCombinations. Each ParentsSet stores bits by position in the shared
 * active-parent list, while its queries take parent indices.
 */
package org.tmatesoft.gitx.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.util.error.GxAssert;

public class GxParentCombinations {

    /**
     * Upper bound on active parents, so each subset mask fits the eight bits of a byte and reset
     * enumerates at most 256 masks.
     */
    public static final int MAX_PARENTS_COUNT = 8;

    /**
     * Candidates built by reset and kept sorted best first; after reset they are pruned only by
     * removeParentCombinations.
     */
    private final List<ParentsSet> permanentCombinations = new ArrayList<>(MAX_PARENTS_COUNT);
    /**
     * Working copy of the permanent list that callers consume from the front; filling it with
     * addAll keeps the permanent best-first order.
     */
    private final List<ParentsSet> temporaryCombinations = new ArrayList<>(MAX_PARENTS_COUNT);

    /**
     * Set by removeParentCombinations to whether its latest call removed a permanent entry; reset
     * clears it at the end, so removals made while building the list do not count.
     */
    private boolean permanentCombinationsRemoved;

    public void reset(
            @NotNull List<Integer> activeParentsIndices,
            @Nullable Collection<Integer> mandatoryParentIndices,
            @Nullable GxCommandParent.Priority[] parentsPriorities,
            @Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths
    ) {
        GxAssert.assertTrue(activeParentsIndices.size() <= MAX_PARENTS_COUNT);

        permanentCombinations.clear();

        // Every mandatory parent must be active, because its bit position is found with indexOf in
        // the active list.
        if (mandatoryParentIndices != null) {
            for (Integer mandatoryParentIndex : mandatoryParentIndices) {
                if (!activeParentsIndices.contains(mandatoryParentIndex)) {
                    GxAssert.fail(String.format("Mandatory parents should be active, but the parent #%s is not", mandatoryParentIndex));
                }
            }
        }

        byte mandatoryParentsMask = asMask(activeParentsIndices, mandatoryParentIndices);

        // Every bit mask over the active parents that includes all mandatory parents is a candidate combination
        for (int parentsCombinationMask = 0, parentsCombinationsCount = 1 << activeParentsIndices.size();
             parentsCombinationMask < parentsCombinationsCount;
             parentsCombinationMask++) {

            // With active [0, 2, 5] and mandatory [5], the mandatory mask is 0b100, so masks 4 to
            // 7 pass: four sets, each containing parent 5.
            if ((parentsCombinationMask & mandatoryParentsMask) == mandatoryParentsMask) {
                permanentCombinations.add(new ParentsSet(activeParentsIndices, (byte) parentsCombinationMask));
            }
        }

        // The position of each options entry in a path's array is taken as the parent index. For
        // every pair of parents whose options differ, all combinations holding both are removed.
        if (modulesByPaths != null) {
            Collection<GxModuleOptions[]> moduleOptionsForAllPaths = modulesByPaths.values();
            for (GxModuleOptions[] moduleOptions : moduleOptionsForAllPaths) {
                for (int i = 0; i < moduleOptions.length; i++) {
                    int parentIndex1 = i;
                    for (int j = i + 1; j < moduleOptions.length; j++) {
                        if (!areSignificantlyEqual(moduleOptions[i], moduleOptions[j])) {
                            int parentIndex2 = j;
                            removeParentCombinations(
                                    parentsSet -> parentsSet.hasParent(parentIndex1) && parentsSet.hasParent(parentIndex2)
                            );
                        }
                    }
                }
            }
        }

        // Sorting comes after pruning and before the copy, so the temporary list starts in the
        // same best-first order.
        sortByPriority(permanentCombinations, parentsPriorities, activeParentsIndices);
        resetTemporaryCombinations();

        permanentCombinationsRemoved = false;
    }

    private byte asMask(@NotNull List<Integer> activeParentsIndices, @Nullable Collection<Integer> mandatoryParentIndices) {
        byte mask = 0;
        if (mandatoryParentIndices != null && !mandatoryParentIndices.isEmpty()) {
            for (Integer mandatoryParentIndex : mandatoryParentIndices) {
                // indexOf turns a parent index into its bit position within the active list; for
                // example, parent 5 in [0, 2, 5] sets bit 2.
                mask |= 1 << activeParentsIndices.indexOf(mandatoryParentIndex);
            }
        }
        return mask;
    }

    private void sortByPriority(@NotNull List<ParentsSet> combinations,
                                @Nullable GxCommandParent.Priority[] parentsPriorities,
                                @NotNull List<Integer> activeParentsIndices) {
        // Orders best first: more high-priority parents, then more parents overall, then, walking
        // the active list, the set holding the first parent where the two differ. Each step
        // negates the difference so larger values sort earlier. For active [0, 1, 2], the
        // two-parent sets sort as {0,1}, {0,2}, {1,2}.
        combinations.sort((parentsSet1, parentsSet2) -> {
            if (parentsPriorities != null) {
                int highPriorityParentsCount1 = getParentsCountOfPriority(parentsSet1, GxCommandParent.Priority.HIGH, parentsPriorities);
                int highPriorityParentsCount2 = getParentsCountOfPriority(parentsSet2, GxCommandParent.Priority.HIGH, parentsPriorities);
                int diff = highPriorityParentsCount1 - highPriorityParentsCount2;
                if (diff != 0) {
                    return -diff;
                }
            }
            int diff = parentsSet1.getParentsCount() - parentsSet2.getParentsCount();
            if (diff != 0) {
                return -diff;
            }
            // This checks the active parent indices in ascending order, as passed to hasParent.
            for (int i : activeParentsIndices) {
                diff = Boolean.compare(parentsSet1.hasParent(i), parentsSet2.hasParent(i));
                if (diff != 0) {
                    return -diff;
                }
            }
            return 0;
        });
    }

    private int getParentsCountOfPriority(
            ParentsSet parentsSet, GxCommandParent.Priority priority, GxCommandParent.Priority[] parentsPriorities) {
        int count = 0;
        // Priorities are indexed by parent index; array entries for parents that are not active
        // count as absent because hasParent returns false for them.
        for (int i = 0; i < parentsPriorities.length; i++) {
            if (parentsSet.hasParent(i) && parentsPriorities[i] == priority) {
                count++;
            }
        }
        return count;
    }

    public void resetTemporaryCombinations() {
        temporaryCombinations.clear();
        temporaryCombinations.addAll(permanentCombinations);
    }

    public ParentsSet bestParentsSet() {
        // Returns null once every candidate has been consumed or removed.
        return temporaryCombinations.isEmpty() ? null : temporaryCombinations.get(0);
    }

    public void removeBestParentSet() {
        if (!temporaryCombinations.isEmpty()) {
            temporaryCombinations.remove(0);
        }
    }

    /**
     * Removes only from the working list, so resetTemporaryCombinations brings those entries back.
     */
    public void removeTemporaryCombination(Predicate<ParentsSet> matchCondition) {
        temporaryCombinations.removeIf(matchCondition);
    }

    /**
     * Prunes both lists, so the matching candidates stay excluded even after
     * resetTemporaryCombinations.
     */
    public void removeParentCombinations(Predicate<ParentsSet> matchCondition) {
        permanentCombinationsRemoved = permanentCombinations.removeIf(matchCondition);
        temporaryCombinations.removeIf(matchCondition);
    }

    public boolean arePermanentCombinationsRemoved() {
        return permanentCombinationsRemoved;
    }

    /**
     * Two nulls are equal and a single null is not; otherwise only the exclude path, URL, path and
     * subtree are compared with Objects.equals, so no other option field makes two options differ.
     */
    public boolean areSignificantlyEqual(@Nullable GxModuleOptions options1, @Nullable GxModuleOptions options2) {
        if (options1 == null) {
            return options2 == null;
        } else if (options2 == null) {
            return false;
        } else {
            String excludePath1 = options1.getExcludePath();
            String excludePath2 = options2.getExcludePath();
            if (!Objects.equals(excludePath1, excludePath2)) {
                return false;
            }
            if (!Objects.equals(options1.getUrlOrNull(), options2.getUrlOrNull())) {
                return false;
            }
            if (!Objects.equals(options1.getPathOrNull(), options2.getPathOrNull())) {
                return false;
            }
            if (!Objects.equals(options1.getSubtreeOrNull(), options2.getSubtreeOrNull())) {
                return false;
            }
            return true;
        }
    }

    /**
     * Subset of active parents held as a byte mask whose bit k means the k-th entry of the shared
     * active list is included; parentsCount is computed once from the mask at construction.
     */
    public static class ParentsSet {

        private final List<Integer> activeParentsIndices;
        private byte parents;
        private int parentsCount;

        ParentsSet(@NotNull List<Integer> activeParentsIndices, byte parentsMask) {
            this.activeParentsIndices = activeParentsIndices;
            parents = parentsMask;
            parentsCount = bitsCount(parentsMask);
        }

        public int getParentsCount() {
            return parentsCount;
        }

        public boolean hasParent(int parentIndex) {
            // Translates a parent index to its bit position; a parent missing from the active list
            // gives -1 and reports false.
            int index = activeParentsIndices.indexOf(parentIndex);
            return index >= 0 && ((parents & (1 << index)) != 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ParentsSet)) {
                return false;
            }
            ParentsSet that = (ParentsSet) o;
            // Only the masks are compared, so sets built over different active lists with the same
            // bits are equal; hashCode agrees by returning the mask.
            return parents == that.parents;
        }

        @Override
        public int hashCode() {
            return parents;
        }

        private static int bitsCount(byte parentsMask) {
            int bitsCount = 0;
            // Checks the eight low bits of the mask; for example, 0b101 gives 2.
            for (int i = 0; i < MAX_PARENTS_COUNT; i++) {
                if ((parentsMask & (1 << i)) != 0) {
                    bitsCount++;
                }
            }
            return bitsCount;
        }
    }
}
