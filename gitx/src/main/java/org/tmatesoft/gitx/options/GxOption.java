/*
 * Defines typed option keys and a registry of them: each constant is built by create, which
 * records it in a static list in declaration order, and GxOptions and GxOptionsEditor iterate that
 * list to copy, compare or hash stored values. A key pairs a name with a value class and a set of
 * categories; equality uses name and type only, so two keys with the same name but different
 * classes, like REF and MODULE_REF under "ref", stay distinct.
 */
package org.tmatesoft.gitx.options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.gitx.options.ref.GxMergeType;
import org.tmatesoft.gitx.synclog.GxSyncStatus;
import org.tmatesoft.gitx.synclog.GxSyncTrigger;

public class GxOption<T> {

	/**
	 * Must be declared before the constants: static initializers run in text order, and create
	 * would otherwise add to a list that is still null.
	 */
	private static final List<GxOption<?>> ALL_OPTIONS = new ArrayList<>();

	// all options

	public static final GxOption<GxUrl> URL = create("url", GxUrl.class, Category.MODULE);
	public static final GxOption<GxPath> PATH = create("path", GxPath.class, Category.MODULE, Category.MAPPING, Category.SYNCLOG);
	public static final GxOption<GxPath> SUBTREE = create("subtree", GxPath.class, Category.MODULE, Category.MAPPING);
	public static final GxOption<String> EXCLUDE_PATH = create("excludePath", String.class, Category.MODULE, Category.MAPPING);
	public static final GxOption<GxTreeAction> TREE_ACTION = create("type", GxTreeAction.class, Category.MAPPING);
	public static final GxOption<ObjectId> OBJECT_ID = create("object", ObjectId.class, Category.MAPPING, Category.SYNCLOG);
	public static final GxOption<GxSyncStage> STAGE = create("stage", GxSyncStage.class, Category.MAPPING, Category.SYNCLOG);
	public static final GxOption<GxRefAction> REF = create("ref", GxRefAction.class, Category.REF);
	public static final GxOption<GxConflictResolution> CONFLICT = create("conflict", GxConflictResolution.class, Category.REF);
	public static final GxOption<GxMergeType> MERGE_TYPE = create("merge", GxMergeType.class, Category.REF_ACTION);
	public static final GxOption<GxSquashRule> SQUASH = create("squash", GxSquashRule.class, Category.REF_ACTION);
	public static final GxOption<Boolean> ENABLED = create("enabled", Boolean.class, Category.CORE);
	public static final GxOption<String> MERGE_MESSAGE_TEMPLATE = create("mergeMessage", String.class, Category.CORE);
	public static final GxOption<String> MERGE_SUBJECT_TEMPLATE = create("mergeSubject", String.class, Category.CORE);
	public static final GxOption<String> MERGE_DETAILS_TEMPLATE = create("mergeDetails", String.class, Category.CORE);
	public static final GxOption<String> SQUASH_MESSAGE_TEMPLATE = create("squashMessage", String.class, Category.CORE);
	public static final GxOption<String> SQUASH_SUBJECT_TEMPLATE = create("squashSubject", String.class, Category.CORE);
	public static final GxOption<String> SQUASH_DETAILS_TEMPLATE = create("squashDetails", String.class, Category.CORE);
	public static final GxOption<String> SQUASH_FOOTER_TEMPLATE = create("squashFooter", String.class, Category.CORE);
	public static final GxOption<String> EXTRACT_MESSAGE_TEMPLATE = create("extractMessage", String.class, Category.CORE);
	public static final GxOption<String> EXTRACT_SUBJECT_TEMPLATE = create("extractSubject", String.class, Category.CORE);
	public static final GxOption<String> DELETE_MESSAGE_TEMPLATE = create("deleteMessage", String.class, Category.CORE);
	public static final GxOption<String> RESET_MESSAGE_TEMPLATE = create("resetMessage", String.class, Category.CORE);
	public static final GxOption<GxPath> PREFIX = create("prefix", GxPath.class, Category.META_OBJECT);
	public static final GxOption<GxMetaObjectState> OBJECT_STATE = create("state", GxMetaObjectState.class, Category.META_OBJECT);
	public static final GxOption<String> MODULE_REF = create("ref", String.class, Category.SYNCLOG);
	public static final GxOption<GxSyncStatus> SYNC_STATUS = create("status", GxSyncStatus.class, Category.SYNCLOG);
	public static final GxOption<GxSyncTrigger> SYNC_TRIGGER = create("trigger", GxSyncTrigger.class, Category.SYNCLOG);
	public static final GxOption<String> ERROR_MESSAGE = create("errorMessage", String.class, Category.SYNCLOG);
	public static final GxOption<ObjectId> PARENT_INTERIM_OBJECT = create("parentInterimObject", ObjectId.class, Category.SYNCLOG);
	public static final GxOption<ObjectId> MODULE_INTERIM_OBJECT = create("moduleInterimObject", ObjectId.class, Category.SYNCLOG);

	/**
	 * At least one category is required, because EnumSet.copyOf on an empty plain collection
	 * throws IllegalArgumentException. Each call appends to the registry, even for a key equal to
	 * an existing one, so calling it later grows the list that equals and getHashCode walk.
	 */
	public static <T> GxOption<T> create(@NotNull String name, @NotNull Class<T> type, Category... categories) {
		final GxOption<T> option = new GxOption<>(name, type, EnumSet.copyOf(Arrays.asList(categories)));
		ALL_OPTIONS.add(option);
		return option;
	}

	public static @NotNull List<GxOption<?>> getAllOptions() {
		// Hands out the registry list itself, so its order is declaration order.
		return ALL_OPTIONS;
	}

	public static @NotNull Set<GxOption<?>> getAllOptionsExcept(GxOption<?>... except) {
		// The set keeps no order, and removal matches by name and type, so passing an equal key
		// built elsewhere also removes it.
		final Set<GxOption<?>> result = new HashSet<>(GxOption.getAllOptions());
		for (GxOption<?> option : except) {
			result.remove(option);
		}
		return result;
	}

	@NotNull
	private final String name;

	@NotNull
	private final Class<T> type;

	/**
	 * Only hasCategory reads this; it plays no part in equals or hashCode.
	 */
	@NotNull
	private final EnumSet<Category> categories;

	private GxOption(@NotNull String name, @NotNull Class<T> type, @NotNull EnumSet<Category> categories) {
		this.name = name;
		this.type = type;
		this.categories = categories;
	}

	public @NotNull String getName() {
		return name;
	}

	public @NotNull Class<T> getType() {
		return type;
	}

	@SuppressWarnings("unchecked")
	public T cast(@Nullable Object value) {
		if (value == null) {
			return null;
		}
		return (T) type.cast(value);
	}

	public boolean hasCategory(@NotNull Category category) {
		return categories.contains(category);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so keys behave correctly in hash sets such as the
		// one built by getAllOptionsExcept.
		return Objects.hash(name, type);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		GxOption<?> that = (GxOption<?>) o;
		return Objects.equals(name, that.name) && Objects.equals(type, that.type);
	}

	@Override
	public String toString() {
		// Returns just the name, so REF and MODULE_REF print the same.
		return name;
	}

	/**
	 * Groups keys by where they apply; a key may carry several, for example PATH is in MODULE,
	 * MAPPING and SYNCLOG.
	 */
	public enum Category {
		CORE,
		MODULE,
		MAPPING,
		META_OBJECT,
		REF,
		REF_ACTION,
		SYNCLOG
	}
}
