/*
 * Edits the options of an object mapping: each typed setter passes a fixed option key to the
 * generic set, and commit returns the finished mapping. The overrides narrow the return types so
 * that calls chain without casts.
 */
package org.tmatesoft.gitx.options;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public interface GxObjectMappingEditor extends GxObjectMapping, GxOptionsEditor {

	@Override
	@NotNull
	GxObjectMapping commit() throws GxException;

	@NotNull
	<T> GxObjectMappingEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

	@NotNull
	default GxObjectMappingEditor setTreeAction(@Nullable GxTreeAction treeAction) {
		return set(GxOption.TREE_ACTION, treeAction);
	}

	@NotNull
	default GxObjectMappingEditor setNullObjectId() {
		// Stores JGit's zero id, a non-null value, so has(OBJECT_ID) reports true afterwards,
		// which a null passed to setObjectId would not do.
		return set(GxOption.OBJECT_ID, ObjectId.zeroId());
	}

	@NotNull
	default GxObjectMappingEditor setObjectId(@Nullable ObjectId binaryId) {
		return set(GxOption.OBJECT_ID, binaryId);
	}

	@Nullable
	default GxObjectMappingEditor setPath(@Nullable GxPath path) {
		return set(GxOption.PATH, path);
	}

	@Nullable
	default GxObjectMappingEditor setSubtree(@Nullable GxPath subtree) {
		return set(GxOption.SUBTREE, subtree);
	}

	@NotNull
	default GxObjectMappingEditor setExcludePath(@Nullable String excludePath) {
		return set(GxOption.EXCLUDE_PATH, excludePath);
	}

	@NotNull
	default GxObjectMappingEditor setStage(@Nullable GxSyncStage stage) {
		return set(GxOption.STAGE, stage);
	}

	@Override
	default GxObjectMappingEditor copyFrom(@Nullable GxOptions source) {
		// The super call copies every non-null stored value of source through set; returning this
		// keeps the narrower editor type for chaining, which the super result's type would lose.
		GxOptionsEditor.super.copyFrom(source);
		return this;
	}

}
