/*
 * Decides what content one tree entry gets when several parent branches are merged against a
 * merge-base entry, and returns a Result that either fixes the content, asks the caller to recurse
 * into the subtree, or reports a conflict. Each nested strategy applies a different policy, but
 * all receive per-node arrays: entryPaths and entries are indexed by node index, parentNodeIndices
 * maps a parent index to its node index, and parentMergedMask is shared with the caller and
 * cleared for parents whose change is dropped. The base hooks do nothing or pass values through;
 * ObjectMappingAwareMerge overrides them and keeps state across calls that reset and
 * resetMergeAttempt rebuild.
 */
package org.tmatesoft.gitx.tree.merge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntry;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.error.GxConflictException;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.sync.GxCommandParent;
import org.tmatesoft.gitx.sync.GxObjectMappingsTracking;
import org.tmatesoft.gitx.sync.GxParentCombinations;
import org.tmatesoft.util.error.GxAssert;

/**
 * Base of all merge policies; the static factories are the only way to obtain instances, since
 * every subclass constructor is private.
 */
public abstract class GxMergeStrategy {

	/**
	 * Merge strategy that merges content only if all parent branches changed the same subentry. If only one parent
	 * branch changed subentry it is accepted. In case of conflict a conflict result is returned.
	 *
	 * @return merge strategy that merges content only if there are no conflicts
	 */
	public static GxMergeStrategy mergeNonConflicting() {
		return new MergeNonConflicting(false);
	}

	/**
	 * Merge strategy that merges content only if all parent branches changed the same subentry. If only one parent
	 * branch changed subentry it is accepted. In case of conflict the first parent is taken.
	 *
	 * @return merge strategy that takes the first branch in case of conflict
	 */
	public static GxMergeStrategy acceptFirstParentOnConflict() {
		return new MergeNonConflicting(true);
	}

	/**
	 * Merge strategy that only allows changes by the first parent branch, all the rest must be the same as in the
	 * common parent.
	 *
	 * @return merge strategy that only allows the first parent to change.
	 */
	public static GxMergeStrategy onlyFirstParentChangesAllowed() {
		return new OnlyFirstParentChangesAllowed(false);
	}

	/**
	 * Merge strategy that only allows changes by the first parent branch, all the rest must be the same as in the
	 * common parent. If first parent changes subentry, other parents can also change it as long as changes are the same
	 * for all parents.
	 *
	 * @return merge strategy that only allows the first parent to change.
	 */
	public static GxMergeStrategy onlyFirstParentAndConsistentChangesAllowed() {
		return new OnlyFirstParentChangesAllowed(true);
	}

	/**
	 * Merge strategy that only allows one parent branch to change. If more branches change subentry conflict arises.
	 * The behaviour depends on the parameter {@code allowOtherParentChangesIfConsistent}.<br>
	 * <br>
	 * If {@code false} is passed only one parent may change. If more parents change conflict arises even if new content
	 * is the same for every parent.<br>
	 * If {@code true} is passed many parents may change as long as the content of subentry is the same. If it differs
	 * conflict arises.
	 *
	 * @return merge strategy that only allows one parent to change.
	 */
	public static GxMergeStrategy onlyOneParentChangesAllowed(boolean allowOtherParentChangesIfConsistent) {
		// With true, several parents may change the entry as long as they agree; with false, a
		// second changing parent is a conflict even when its content matches.
		return new OnlyOneParentChangesAllowed(allowOtherParentChangesIfConsistent);
	}

	public static ObjectMappingAwareMerge objectMappingAwareMerge() {
		return new ObjectMappingAwareMerge();
	}

	/**
	 * Decides the entry at path; implementations may clear bits of parentMergedMask to mark
	 * parents whose change is not taken, and must return a fully merged, recurse or conflict
	 * Result.
	 */
	protected abstract @NotNull Result merge(@NotNull GxPath path, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent mergeBaseEntryContent);

	/**
	 * Hook for entering a path that belongs to another module; only the object-mapping strategy
	 * tracks it.
	 */
	protected void enterOtherModule(@NotNull GxPath path) {
	}

	protected void leaveOtherModule(@NotNull GxPath path) {
	}

	/**
	 * Parent indices per module path gathered while merging; empty for strategies that do not
	 * track mappings.
	 */
	protected Map<GxPath, Set<Integer>> getObjectMappings() {
		return Collections.emptyMap();
	}

	/**
	 * Prepares a strategy for a new merge; only ObjectMappingAwareMerge uses the arguments, and
	 * its other methods rely on the state set here.
	 */
	protected void reset(int parentsCount, @Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths, @Nullable Collection<Integer> mandatoryParentIndices, @Nullable Collection<Integer> activeParentsIndices, @Nullable GxCommandParent.Priority[] parentsPriorities) {
	}

	/**
	 * Called between attempts of the same merge to drop state of the previous attempt.
	 */
	protected void resetMergeAttempt() {
	}

	/**
	 * Returning true by default means a strategy without combination state always reports
	 * progress.
	 */
	protected boolean madeProgress() {
		return true;
	}

	/**
	 * Lets a strategy adjust the final per-parent merged flags; the base returns the same array.
	 */
	protected boolean[] postProcessParentMergedMask(boolean[] parentsFullyMergedMask) {
		return parentsFullyMergedMask;
	}

	/**
	 * Only exposed through its accessors here; defaults to true.
	 */
	private boolean raiseExclusionObstructionConflict = true;

	protected boolean isRaiseExclusionObstructionConflict() {
		return raiseExclusionObstructionConflict;
	}

	public void setRaiseExclusionObstructionConflict(boolean raiseExclusionObstructionConflict) {
		this.raiseExclusionObstructionConflict = raiseExclusionObstructionConflict;
	}

	/**
	 * Read by tryMerge: when true, the merge-base content also has to be a tree or missing before
	 * recursion is allowed, so a file replaced by differing trees becomes a conflict instead of a
	 * recursion.
	 */
	private boolean raiseNonConflictingObstructionConflict = true;

	public boolean isRaiseNonConflictingObstructionConflict() {
		return raiseNonConflictingObstructionConflict;
	}

	public void setRaiseNonConflictingObstructionConflict(boolean raiseNonConflictingObstructionConflict) {
		this.raiseNonConflictingObstructionConflict = raiseNonConflictingObstructionConflict;
	}

	/**
	 * True for an empty collection as well, because allMatch holds vacuously.
	 */
	public static boolean consistsOfTreeOrMissing(Collection<GxEntryContent> entries) {
		return entries.stream().allMatch(c -> c == GxEntryContent.MISSING || c.getFileMode() == FileMode.TREE);
	}

	/**
	 * Expects the distinct parent contents with the merge base included; returns null when at
	 * least two parents changed the entry in different ways. Example: base B, parents A and B give
	 * {A, B}, candidate2 equals B, so A is returned; parents A and C give {A, C, B}, size 3, so
	 * null.
	 */
	@Nullable
	protected static GxEntryContent merge(@NotNull LinkedHashSet<GxEntryContent> distinctEntries, @NotNull GxEntryContent mergeBaseEntryContent) {
		switch (distinctEntries.size()) {
			case 0:
				return GxEntryContent.MISSING;
			case 1:
				return distinctEntries.iterator().next();
			case 2:
				Iterator<GxEntryContent> iterator = distinctEntries.iterator();

				GxEntryContent candidate1 = iterator.next();
				GxEntryContent candidate2 = iterator.next();

				if (candidate1.equals(mergeBaseEntryContent)) {
					return candidate2;
				} else if (candidate2.equals(mergeBaseEntryContent))
					return candidate1;

				if (candidate1.equals(candidate2)) {
					return candidate1;
				}

				GxAssert.fail("entries to be merged can't be pairwise distinct");

				return null;
			default:
				return null;
		}
	}

	/**
	 * Common merge path: fills the distinct contents for the filtered parents, tries the simple
	 * merge, and on failure classifies the changed contents to decide between recurse,
	 * first-parent resolution and conflict.
	 */
	private static Result tryMerge(@Nullable GxParentCombinations.ParentsSet parentsFilter, @NotNull LinkedHashSet<GxEntryContent> distinctEntriesContents, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, boolean resolveConflictsToFirstParent, boolean raiseNonConflictingObstructionConflict, @NotNull GxEntryContent mergeBaseEntryContent) {
		fillDistinctEntriesSet(parentsFilter, entryPaths, entries, parentNodeIndices, mergeBaseEntryContent, distinctEntriesContents);

		GxEntryContent mergedEntryContent = GxMergeStrategy.merge(distinctEntriesContents, mergeBaseEntryContent);

		if (mergedEntryContent != null) {
			return Result.fullyMerged(mergedEntryContent);
		}

		// Contents that differ from the merge base, i.e. the actual changes; the three flags below
		// describe what kinds of change collide.
		List<GxEntryContent> nonDeletedEntries = distinctEntriesContents.stream()
				.filter(entryContent -> !entryContent.equals(mergeBaseEntryContent))
				.collect(Collectors.toList());
		boolean fileOrSpecialConflict = nonDeletedEntries.stream()
				.anyMatch(entryContent -> !entryContent.isTreeOrMissing());
		boolean treeConflict = nonDeletedEntries.stream()
				.anyMatch(entryContent -> entryContent.getFileMode() == FileMode.TREE);
		boolean missingConflict = nonDeletedEntries.stream()
				.anyMatch(entryContent -> entryContent.getFileMode() == FileMode.MISSING);

		// Example: base is a file and two parents turn it into different trees; with the
		// obstruction flag the base file blocks recursion, without it only the trees count and the
		// caller recurses.
		boolean canRecurse;
		if (raiseNonConflictingObstructionConflict) {
			canRecurse = consistsOfTreeOrMissing(distinctEntriesContents);
		} else {
			canRecurse = consistsOfTreeOrMissing(nonDeletedEntries);
		}

		if (canRecurse) {
			return Result.recurse(fileOrSpecialConflict, treeConflict, missingConflict);
		}

		// Files or special entries cannot be recursed into, so the first inserted content wins and
		// parents holding other changes are marked unmerged.
		if (resolveConflictsToFirstParent) {
			GxEntryContent resolvedEntryContent = resolveConflictToFirstParent(distinctEntriesContents);

			markConflictingParentsUnmerged(entries, parentNodeIndices, parentMergedMask, resolvedEntryContent, mergeBaseEntryContent);

			return Result.fullyMerged(resolvedEntryContent);
		}

		return Result.conflict(fileOrSpecialConflict, treeConflict, missingConflict);
	}

	/**
	 * The first element is the content of the first parent that has a path, because
	 * fillDistinctEntriesSet inserts parents in index order before the merge base.
	 */
	@NotNull
	private static GxEntryContent resolveConflictToFirstParent(LinkedHashSet<GxEntryContent> distinctEntries) {
		GxAssert.assertTrue(distinctEntries.size() >= 2);
		return distinctEntries.iterator().next();
	}

	/**
	 * Clears the mask only for parents that changed the entry to something other than the chosen
	 * content; parents still at the merge base stay merged.
	 */
	private static void markConflictingParentsUnmerged(@NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent resolvedEntryContent, @NotNull GxEntryContent mergeBaseEntryContent) {
		for (int parentIndex = 0; parentIndex < parentNodeIndices.length; parentIndex++) {
			int parentNodeIndex = parentNodeIndices[parentIndex];
			GxEntryContent parentContent = GxEntryContent.getContent(entries[parentNodeIndex]);

			if (!parentContent.equals(resolvedEntryContent) && !parentContent.equals(mergeBaseEntryContent)) {
				parentMergedMask[parentIndex] = false;
			}
		}
	}

	/**
	 * Rebuilds the set in parent order, skipping parents outside the filter and parents whose
	 * entry path is null; the merge base is added last, so the set is never empty and keeps its
	 * earlier position if a parent already holds it.
	 */
	private static void fillDistinctEntriesSet(@Nullable GxParentCombinations.ParentsSet parentsFilter, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull GxEntryContent mergeBaseEntryContent, LinkedHashSet<GxEntryContent> distinctEntriesContents) {
		distinctEntriesContents.clear();

		for (int i = 0; i < parentNodeIndices.length; i++) {
			if (parentsFilter == null || parentsFilter.hasParent(i)) {
				int parentNodeIndex = parentNodeIndices[i];

				if (entryPaths[parentNodeIndex] != null) {
					GxEntry entry = entries[parentNodeIndex];
					GxEntryContent entryContent = GxEntryContent.getContent(entry);

					distinctEntriesContents.add(entryContent);
				}
			}
		}

		distinctEntriesContents.add(mergeBaseEntryContent);
	}

	/**
	 * Result is always the first parent's content unless recursion is needed; other parents only
	 * influence conflict flags and the mask.
	 */
	private static class OnlyFirstParentChangesAllowed extends GxMergeStrategy {
		private final boolean allowOtherParentChangesIfConsistent;

		private OnlyFirstParentChangesAllowed(boolean allowOtherParentChangesIfConsistent) {
			this.allowOtherParentChangesIfConsistent = allowOtherParentChangesIfConsistent;
		}

		@Override
		protected @NotNull Result merge(@NotNull GxPath path, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent mergeBaseEntryContent) {
			// With no parents there is nothing to merge, so the entry is treated as missing.
			if (parentNodeIndices.length == 0) {
				return Result.fullyMerged(GxEntryContent.MISSING);
			}

			GxEntryContent firstParentContent = GxEntryContent.MISSING;
			boolean fileOrSpecialConflict = false;
			boolean treeConflict = false;
			boolean missingConflict = false;

			// Parent 0 is taken unconditionally; later parents are checked only if they are still
			// merged and differ from the merge base.
			for (int parentIndex = 0; parentIndex < parentNodeIndices.length; parentIndex++) {
				int parentNodeIndex = parentNodeIndices[parentIndex];
				GxEntryContent parentContent = GxEntryContent.getContent(entries[parentNodeIndex]);

				if (parentIndex == 0) {
					firstParentContent = parentContent;
				} else if (parentMergedMask[parentIndex] && !mergeBaseEntryContent.equals(parentContent)) {
					boolean isChangeAllowed;

					if (allowOtherParentChangesIfConsistent) {
						isChangeAllowed = firstParentContent.equals(parentContent);
					} else {
						isChangeAllowed = false;
					}

					if (!isChangeAllowed) {
						if (!parentContent.isTreeOrMissing()) {
							fileOrSpecialConflict = true;
						}
						if (parentContent.getFileMode() == FileMode.TREE) {
							treeConflict = true;
						}
						if (parentContent.getFileMode() == FileMode.MISSING) {
							missingConflict = true;
						}

						// When the first parent holds a tree the caller recurses, so differing
						// parents keep their mask bit and are judged per subentry instead.
						if (allowOtherParentChangesIfConsistent) {
							if (firstParentContent.getFileMode() != FileMode.TREE) {
								parentMergedMask[parentIndex] = false;
							}
						} else {
							parentMergedMask[parentIndex] = false;
						}
					}
				}
			}

			// Example in consistent mode: base is a file, parent 0 makes it tree T1 and parent 1
			// makes it tree T2; treeConflict is set and the caller recurses rather than taking T1
			// whole.
			if (allowOtherParentChangesIfConsistent && firstParentContent.getFileMode() == FileMode.TREE && (fileOrSpecialConflict || treeConflict || missingConflict)) {
				return Result.recurse(fileOrSpecialConflict, treeConflict, missingConflict);
			} else {
				return Result.fullyMerged(firstParentContent);
			}
		}

	}

	private static class OnlyOneParentChangesAllowed extends GxMergeStrategy {
		/**
		 * Kept across merge calls on the same instance: set at the first accepted change, then
		 * narrowed, so later paths only accept changes from parents that agreed with every earlier
		 * accepted change.
		 */
		private boolean[] parentChangeAllowedMask;
		private boolean allowOtherParentChangesIfConsistent;

		private OnlyOneParentChangesAllowed(boolean allowOtherParentChangesIfConsistent) {
			this.allowOtherParentChangesIfConsistent = allowOtherParentChangesIfConsistent;
		}

		@Override
		protected @NotNull Result merge(@NotNull GxPath path, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent mergeBaseEntryContent) {
			if (parentNodeIndices.length == 0) {
				return Result.fullyMerged(GxEntryContent.MISSING);
			}

			// Each pass that does not return clears one mask bit, so the loop ends within as many
			// passes as there are parents.
			while (true) {
				// The first still-merged parent whose content differs from the merge base sets the
				// reference change; with none, the base content stands.
				OptionalInt firstChangeParentIndexOptional = IntStream.range(0, parentNodeIndices.length)
						.filter(parentIndex -> parentMergedMask[parentIndex])
						.filter(parentIndex -> !mergeBaseEntryContent.equals(GxEntryContent.getContent(entries[parentNodeIndices[parentIndex]])))
						.findFirst();

				if (!firstChangeParentIndexOptional.isPresent()) {
					return Result.fullyMerged(mergeBaseEntryContent);
				}

				int firstChangeParentIndex = firstChangeParentIndexOptional.getAsInt();
				GxEntryContent firstChangeParentContent = GxEntryContent.getContent(entries[parentNodeIndices[firstChangeParentIndex]]);

				boolean fileOrSpecialConflict = false;
				boolean treeConflict = false;
				boolean missingConflict = false;
				int conflictParentIndex = -1;

				// Scans from the last parent down, so conflictParentIndex ends up as the
				// highest-index conflicting parent, which is the one dropped first.
				for (int parentIndex = parentNodeIndices.length - 1; parentIndex >= 0; parentIndex--) {
					if (parentMergedMask[parentIndex]) {
						int parentNodeIndex = parentNodeIndices[parentIndex];
						GxEntryContent parentContent = GxEntryContent.getContent(entries[parentNodeIndex]);

						boolean changed = !parentContent.equals(mergeBaseEntryContent);

						if (changed) {
							boolean conflict;
							if (parentChangeAllowedMask != null && !parentChangeAllowedMask[parentIndex]) {
								conflict = true;
							} else {
								if (!allowOtherParentChangesIfConsistent) {
									conflict = parentIndex != firstChangeParentIndex;
								} else {
									conflict = !parentContent.equals(firstChangeParentContent);
								}
							}

							if (conflict) {
								if (conflictParentIndex == -1) {
									conflictParentIndex = parentIndex;
								}

								if (!parentContent.isTreeOrMissing()) {
									fileOrSpecialConflict = true;
								}
								if (parentContent.getFileMode() == FileMode.TREE) {
									treeConflict = true;
								}
								if (parentContent.getFileMode() == FileMode.MISSING) {
									missingConflict = true;
								}
							}
						}
					}
				}

				// Example in strict mode: parents 0, 1, 2 all change the entry; parent 0 is the
				// first changer, parents 2 then 1 are unmasked on successive passes, and the third
				// pass merges to parent 0's content.
				if (fileOrSpecialConflict || treeConflict || missingConflict) {
					// In consistent mode a tree on either side is left to recursion instead of
					// dropping a parent.
					if (allowOtherParentChangesIfConsistent && (firstChangeParentContent.getFileMode() == FileMode.TREE || treeConflict)) {
						return Result.recurse(fileOrSpecialConflict, treeConflict, missingConflict);
					} else {
						parentMergedMask[conflictParentIndex] = false;

						boolean noOtherParentsMerged = true;

						for (boolean parentMerged : parentMergedMask) {
							noOtherParentsMerged &= !parentMerged;
						}

						// Only when every parent has been dropped is the entry a real conflict;
						// otherwise the loop retries with the reduced mask.
						if (noOtherParentsMerged) {
							return Result.conflict(fileOrSpecialConflict, treeConflict, missingConflict);
						}
					}
				} else {
					// First accepted change: allow exactly the parents whose content equals the
					// chosen one, including parents that kept the merge base only if the chosen
					// content equals it.
					if (parentChangeAllowedMask == null) {
						parentChangeAllowedMask = new boolean[parentNodeIndices.length];

						for (int parentIndex = 0; parentIndex < parentNodeIndices.length; parentIndex++) {
							int parentNodeIndex = parentNodeIndices[parentIndex];
							GxEntryContent parentContent = GxEntryContent.getContent(entries[parentNodeIndex]);

							if (firstChangeParentContent.equals(parentContent)) {
								parentChangeAllowedMask[parentIndex] = true;
							}
						}
					} else {
						for (int parentIndex = 0; parentIndex < parentNodeIndices.length; parentIndex++) {
							int parentNodeIndex = parentNodeIndices[parentIndex];
							GxEntryContent parentContent = GxEntryContent.getContent(entries[parentNodeIndex]);

							if (!firstChangeParentContent.equals(parentContent)) {
								parentChangeAllowedMask[parentIndex] = false;
							}
						}
					}

					return Result.fullyMerged(firstChangeParentContent);
				}
			}
		}

	}

	/**
	 * Plain distinct-content merge over all parents, optionally resolving file conflicts to the
	 * first parent.
	 */
	private static class MergeNonConflicting extends GxMergeStrategy {
		private final boolean resolveConflictsToFirstParent;

		private MergeNonConflicting(boolean resolveConflictsToFirstParent) {
			this.resolveConflictsToFirstParent = resolveConflictsToFirstParent;
		}

		@Override
		protected @NotNull Result merge(@NotNull GxPath path, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent mergeBaseEntryContent) {
			LinkedHashSet<GxEntryContent> distinctEntriesContents = new LinkedHashSet<>();
			return tryMerge(null, distinctEntriesContents, entryPaths, entries, parentNodeIndices, parentMergedMask, resolveConflictsToFirstParent, isRaiseNonConflictingObstructionConflict(), mergeBaseEntryContent);
		}
	}

	/**
	 * Searches parent combinations, best first, for a set of parents that merges cleanly, and
	 * inside other modules also keeps the per-module object mappings consistent with the chosen
	 * content.
	 */
	protected static class ObjectMappingAwareMerge extends GxMergeStrategy {
		private @NotNull final GxParentCombinations parentCombinations = new GxParentCombinations();
		private @NotNull final GxObjectMappingsTracking objectMappingTracking = new GxObjectMappingsTracking();
		/**
		 * Copy of the count passed to reset, used to size module tracking and bound
		 * postProcessParentMergedMask.
		 */
		private int parentsCount;
		private @NotNull List<Integer> activeParentsIndices = new ArrayList<>();
		private @Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths;

		private ObjectMappingAwareMerge() {
		}

		@Override
		public void reset(int parentsCount, @Nullable Map<GxPath, GxModuleOptions[]> modulesByPaths, @Nullable Collection<Integer> mandatoryParentIndices, @Nullable Collection<Integer> activeParentsIndices, @Nullable GxCommandParent.Priority[] parentsPriorities) {
			// Without an explicit list every parent is active; a longer list is truncated to its
			// first MAX_PARENTS_COUNT entries.
			this.activeParentsIndices = activeParentsIndices == null ? IntStream.range(0, parentsCount).boxed().collect(Collectors.toList()) : new ArrayList<>(activeParentsIndices);
			if (this.activeParentsIndices.size() > GxParentCombinations.MAX_PARENTS_COUNT) {
				this.activeParentsIndices = this.activeParentsIndices.subList(0, GxParentCombinations.MAX_PARENTS_COUNT);
			}

			this.parentsCount = parentsCount;
			this.modulesByPaths = modulesByPaths;
			this.parentCombinations.reset(this.activeParentsIndices, mandatoryParentIndices, parentsPriorities, modulesByPaths);
		}

		@Override
		public void resetMergeAttempt() {
			parentCombinations.resetTemporaryCombinations();
			objectMappingTracking.reset(modulesByPaths);
		}

		@Override
		protected @NotNull Result merge(@NotNull GxPath path, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull boolean[] parentMergedMask, @NotNull GxEntryContent mergeBaseEntryContent) {
			// Scratch set reused by tryMerge and getDistinctEntriesCount; each call overwrites it,
			// so after a successful tryMerge it holds the winning set's contents plus the merge
			// base.
			LinkedHashSet<GxEntryContent> distinctEntriesContents = new LinkedHashSet<>();

			while (true) {
				GxParentCombinations.ParentsSet parentsSet = parentCombinations.bestParentsSet();

				if (parentsSet == null) {
					// Every combination has been ruled out, so the merge cannot proceed at this
					// path.
					throw GxConflictException.createNoMoreParentsCombinations("No more parents combinations left, conflict at path '%s'", path);
				}

				Result result = tryMerge(parentsSet, distinctEntriesContents, entryPaths, entries, parentNodeIndices, parentMergedMask, false, isRaiseNonConflictingObstructionConflict(), mergeBaseEntryContent);

				if (result.shouldRecurse()) {
					return result;
				} else if (result.isConflict()) {
					// A count of three or more means two different changes besides the merge base,
					// which is the case where the static merge returns null, so such combinations
					// are discarded for good.
					parentCombinations.removeParentCombinations(parents -> {
						int distinctEntriesCount = getDistinctEntriesCount(parents, entryPaths, entries, parentNodeIndices, mergeBaseEntryContent, distinctEntriesContents);

						return distinctEntriesCount >= 3;
					});
				} else {
					GxEntryContent mergedEntryContent = result.getMergedEntryContent();

					GxPath currentModulePath = objectMappingTracking.getCurrentModulePath();
					boolean insideOtherModule = currentModulePath != null;

					// Inside another module at least one tracked object mapping must agree: each
					// of its parents is absent here, excluded in the module, or holds the merged
					// content.
					if (insideOtherModule) {
						GxPath relativePath = currentModulePath.getRelativePathOf(path);

						Predicate<Integer> matchedObjectAgreesCondition = parentIndex -> {
							int parentNodeIndex = parentNodeIndices[parentIndex];

							if (entryPaths[parentNodeIndex] == null) {
								return true;
							}

							if (objectMappingTracking.isExcludedInCurrentModule(relativePath, parentIndex)) {
								return true;
							}

							GxEntry parentEntry = entries[parentNodeIndex];
							GxEntryContent parentEntryContent = GxEntryContent.getContent(parentEntry);

							return parentEntryContent.equals(mergedEntryContent);
						};

						boolean anyMappingObjectMatches = objectMappingTracking.anyMappingObjectMatches(matchedObjectAgreesCondition);

						// A disagreeing file or special entry rules out this parent set; a tree or
						// missing entry is left to recursion so its subentries are checked one by
						// one.
						if (!anyMappingObjectMatches) {
							if (mergedEntryContent == null || !mergedEntryContent.isTreeOrMissing()) {
								parentCombinations.removeBestParentSet();
								continue;
							} else {
								return Result.recurse(false, false, false);
							}
						}
					}

					// Drops temporary combinations in which no active parent that has this entry
					// carries the merged content; with no active parents nothing is dropped.
					parentCombinations.removeTemporaryCombination(parents -> {
						if (activeParentsIndices.isEmpty()) {
							return false;
						}

						for (Integer parentIndex : activeParentsIndices) {
							if (parents.hasParent(parentIndex)) {
								int parentNodeIndex = parentNodeIndices[parentIndex];

								if (entryPaths[parentNodeIndex] == null) {
									continue;
								}

								GxEntry parentEntry = entries[parentNodeIndex];
								GxEntryContent parentEntryContent = GxEntryContent.getContent(parentEntry);

								if (parentEntryContent.equals(mergedEntryContent)) {
									return false;
								}
							}
						}

						return true;
					});

					if (insideOtherModule) {
						GxPath relativePath = currentModulePath.getRelativePathOf(path);

						// Mappings whose present, non-excluded parent holds different content can
						// no longer match and are removed.
						objectMappingTracking.removeObjectMappings(parentIndex -> {
							int parentNodeIndex = parentNodeIndices[parentIndex];

							if (entryPaths[parentNodeIndex] == null) {
								return false;
							}

							if (objectMappingTracking.isExcludedInCurrentModule(relativePath, parentIndex)) {
								return false;
							}

							GxEntry parentEntry = entries[parentNodeIndex];
							GxEntryContent parentEntryContent = GxEntryContent.getContent(parentEntry);

							return !parentEntryContent.equals(result.getMergedEntryContent());
						});
					}

					// Inactive parents are not part of combinations, so one is unmarked if its
					// content is neither the merge base nor any content of the chosen set.
					for (int parentIndex = 0; parentIndex < parentMergedMask.length; parentIndex++) {
						if (!activeParentsIndices.contains(parentIndex)) {
							int parentNodeIndex = parentNodeIndices[parentIndex];

							if (parentMergedMask[parentIndex] && entryPaths[parentNodeIndex] != null) {
								GxEntry parentEntry = entries[parentNodeIndex];
								GxEntryContent parentEntryContent = GxEntryContent.getContent(parentEntry);

								if (!distinctEntriesContents.contains(parentEntryContent)) {
									parentMergedMask[parentIndex] = false;
								}
							}
						}
					}

					// Modules nested under this path start with the parents that lack the entry or
					// carry the merged content as possible mappings.
					List<GxPath> modules = objectMappingTracking.getModulesInside(path);
					if (!modules.isEmpty()) {
						Set<Integer> possibleObjectMappings = new HashSet<>();

						for (int parentIndex = 0; parentIndex < parentNodeIndices.length; parentIndex++) {
							int parentNodeIndex = parentNodeIndices[parentIndex];

							if (entryPaths[parentNodeIndex] == null) {
								possibleObjectMappings.add(parentIndex);
							} else {
								GxEntry parentEntry = entries[parentNodeIndex];
								GxEntryContent parentEntryContent = GxEntryContent.getContent(parentEntry);

								if (parentEntryContent.equals(result.getMergedEntryContent())) {
									possibleObjectMappings.add(parentIndex);
								}
							}
						}

						objectMappingTracking.putObjectMappings(modules, possibleObjectMappings);
					}

					return result;
				}
			}
		}

		/**
		 * Overwrites the shared scratch set and returns how many distinct contents, base included,
		 * the given parents produce.
		 */
		private int getDistinctEntriesCount(GxParentCombinations.ParentsSet parentsSet, @NotNull GxPath[] entryPaths, @NotNull GxEntry[] entries, @NotNull int[] parentNodeIndices, @NotNull GxEntryContent mergeBaseEntryContent, LinkedHashSet<GxEntryContent> distinctEntriesContents) {
			fillDistinctEntriesSet(parentsSet, entryPaths, entries, parentNodeIndices, mergeBaseEntryContent, distinctEntriesContents);

			return distinctEntriesContents.size();
		}

		/**
		 * True when permanent combinations were removed, which the caller can use to tell whether
		 * another attempt may change the outcome.
		 */
		@Override
		protected boolean madeProgress() {
			return parentCombinations.arePermanentCombinationsRemoved();
		}

		@Override
		protected void enterOtherModule(@NotNull GxPath path) {
			objectMappingTracking.startTrackingObjectMapping(path, parentsCount);
		}

		@Override
		protected void leaveOtherModule(@NotNull GxPath path) {
			objectMappingTracking.finishTrackingObjectMappings();
		}

		@Override
		protected Map<GxPath, Set<Integer>> getObjectMappings() {
			return objectMappingTracking.getObjectMappings();
		}

		/**
		 * Works on a copy, so the caller's array is untouched; active parents outside the best set
		 * are marked unmerged, while inactive parents keep their flags.
		 */
		@Override
		protected boolean[] postProcessParentMergedMask(boolean[] parentsFullyMergedMask) {
			boolean[] mask = new boolean[parentsFullyMergedMask.length];
			System.arraycopy(parentsFullyMergedMask, 0, mask, 0, parentsFullyMergedMask.length);

			GxParentCombinations.ParentsSet parentsSet = parentCombinations.bestParentsSet();

			for (int parentIndex = 0; parentIndex < parentsCount; parentIndex++) {
				if (activeParentsIndices.contains(parentIndex) && !parentsSet.hasParent(parentIndex)) {
					mask[parentIndex] = false;
				}
			}

			return mask;
		}
	}

	/**
	 * Three shapes: fully merged with content and no conflict, recurse with conflict and
	 * shouldRecurse both true, and conflict alone; because recurse also reports isConflict,
	 * callers must test shouldRecurse first.
	 */
	protected static class Result {
		@Nullable
		private final GxEntryContent mergedEntryContent;
		private final boolean conflict;
		private final boolean shouldRecurse;
		/**
		 * The three flags tell whether colliding changes include files or special entries, trees,
		 * or missing entries; they are all false for a fully merged result.
		 */
		private final boolean fileOrSpecialConflict;
		private final boolean treeConflict;
		private final boolean missingConflict;

		public static Result fullyMerged(GxEntryContent mergedEntryContent) {
			return new Result(mergedEntryContent, false, false, false, false, false);
		}

		public static Result recurse(boolean fileOrSpecialConflict, boolean treeConflict, boolean missingConflict) {
			return new Result(null, true, true, fileOrSpecialConflict, treeConflict, missingConflict);
		}

		public static Result conflict(boolean fileOrSpecialConflict, boolean treeConflict, boolean missingConflict) {
			return new Result(null, true, false, fileOrSpecialConflict, treeConflict, missingConflict);
		}

		private Result(@Nullable GxEntryContent mergedEntryContent, boolean conflict, boolean shouldRecurse, boolean fileOrSpecialConflict, boolean treeConflict, boolean missingConflict) {
			this.mergedEntryContent = mergedEntryContent;
			this.conflict = conflict;
			this.shouldRecurse = shouldRecurse;
			this.fileOrSpecialConflict = fileOrSpecialConflict;
			this.treeConflict = treeConflict;
			this.missingConflict = missingConflict;
		}

		public @Nullable GxEntryContent getMergedEntryContent() {
			return mergedEntryContent;
		}

		public boolean isConflict() {
			return conflict;
		}

		public boolean shouldRecurse() {
			return shouldRecurse;
		}

		public boolean isFileOrSpecialConflict() {
			return fileOrSpecialConflict;
		}

		public boolean isTreeConflict() {
			return treeConflict;
		}

		public boolean isMissingConflict() {
			return missingConflict;
		}
	}
}
