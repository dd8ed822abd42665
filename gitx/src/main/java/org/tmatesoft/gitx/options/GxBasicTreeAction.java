/*
 * Defines the primitive tree actions, each describing how a tree is moved between a source path
 * and a target path taken from a GxObjectMapping. Every constant supplies its inverse through
 * reverse(), so EXTRACT_* pairs with EXPAND_*, EXCLUDE pairs with INCLUDE, and EMPTY maps to
 * itself. getRelevantOptions() and getMandatoryOptions() state which mapping options an action
 * reads and which ones it cannot do without. The shared methods at the bottom treat each constant
 * as an indivisible action. fromString() parses the lower-case, space-separated form that
 * toString() produces.
 */
package org.tmatesoft.gitx.options;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public enum GxBasicTreeAction implements GxTreeAction {
	/**
	 * The identity action: both paths stay at the root, and getRemainingAction() returns it when
	 * an action is subtracted from itself.
	 */
	EMPTY {
		@NotNull
		@Override
		public GxTreeAction reverse() {
			return EMPTY;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}
	},
	/**
	 * Moves the content found at the mapping's path up to the root. PATH is mandatory because
	 * getSourcePath() reads mapping.getPath() directly.
	 */
	EXTRACT_MODULE {
		@NotNull
		@Override
		public GxBasicTreeAction reverse() throws GxException {
			return EXPAND_MODULE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.PATH);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			// Because the mandatory options equal the relevant ones, getSelfMapping() returns null
			// for this action.
			return getRelevantOptions();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return mapping.getPath();
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}
	},
	/**
	 * The mirror of EXTRACT_MODULE: the source is the root and the target is the mapping's path,
	 * so PATH is again mandatory.
	 */
	EXPAND_MODULE {
		@NotNull
		@Override
		public GxTreeAction reverse() throws GxException {
			return EXTRACT_MODULE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.PATH);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			return getRelevantOptions();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return mapping.getPath();
		}
	},
	EXTRACT_TREE {
		@NotNull
		@Override
		public GxTreeAction reverse() throws GxException {
			return EXPAND_TREE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.SUBTREE);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			// SUBTREE is relevant but optional, because the path comes from getSubtreeOrRoot()
			// rather than from a required option.
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return mapping.getSubtreeOrRoot();
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}
	},
	EXPAND_TREE {
		@NotNull
		@Override
		public GxTreeAction reverse() throws GxException {
			return EXTRACT_TREE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.SUBTREE);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return mapping.getSubtreeOrRoot();
		}
	},
	/**
	 * Both paths stay at the root. EXCLUDE_PATH is optional, and this action differs from INCLUDE
	 * only in which one is its reverse.
	 */
	EXCLUDE {
		@NotNull
		@Override
		public GxTreeAction reverse() {
			return INCLUDE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.EXCLUDE_PATH);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}
	},
	INCLUDE {
		@NotNull
		@Override
		public GxTreeAction reverse() {
			return EXCLUDE;
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getRelevantOptions() {
			return Collections.singletonList(GxOption.EXCLUDE_PATH);
		}

		@NotNull
		@Override
		public Collection<GxOption<?>> getMandatoryOptions() {
			return Collections.emptyList();
		}

		@NotNull
		@Override
		public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}

		@NotNull
		@Override
		public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
			return GxPath.ROOT;
		}
	};

	@NotNull
	public static GxBasicTreeAction fromString(@NotNull String action) {
		// Each constant is compared through its toString() form, ignoring case. For example,
		// "Expand Tree" yields EXPAND_TREE, but "expand_tree" fails because underscores become
		// spaces. An empty or unknown string falls through to the exception.
		for (GxBasicTreeAction value : values()) {
			if (value.toString().equalsIgnoreCase(action)) {
				return value;
			}
		}
		throw new GxException("Unknown tree action: %s", action);
	}

	@Override
	public boolean isPrimitive() {
		// Every constant is indivisible: it expands to a singleton list of itself and has no
		// same-source or same-target sub-actions.
		return true;
	}

	@NotNull
	@Override
	public List<GxBasicTreeAction> toPrimitiveActions() {
		return Collections.singletonList(this);
	}

	@NotNull
	@Override
	public List<GxTreeAction> getSameSourceSubActions() {
		return Collections.emptyList();
	}

	@NotNull
	@Override
	public List<GxTreeAction> getSameTargetSubActions() {
		return Collections.emptyList();
	}

	@NotNull
	@Override
	public GxTreeAction getRemainingAction(@NotNull GxTreeAction subAction) {
		// The comparison is by identity, so only the action itself can be subtracted. For example,
		// EXTRACT_TREE minus EXTRACT_TREE gives EMPTY, and minus any other action throws.
		if (subAction == this) {
			return EMPTY;
		}
		throw new GxException("Tree action '%s' does not start with '%s'", this, subAction);
	}

	@Nullable
	public GxObjectMapping getSelfMapping(@NotNull ObjectId objectId) {
		// Only EXTRACT_MODULE and EXPAND_MODULE have mandatory options, so they get null. Every
		// other constant gets a mapping that carries just the object id and the action.
		if (!getMandatoryOptions().isEmpty()) {
			return null;
		}

		return new GxPlainObjectMapping()
				.setObjectId(objectId)
				.setTreeAction(this);
	}

	@Override
	public String toString() {
		// Locale.US keeps the lower-casing independent of the default locale. For example,
		// EXPAND_MODULE becomes "expand module".
		return name().toLowerCase(Locale.US).replace('_', ' ');
	}
}
