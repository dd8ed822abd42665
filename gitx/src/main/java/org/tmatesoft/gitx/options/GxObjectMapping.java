/*
 * Read view of one object mapping's options: target object id, tree action, path, subtree, exclude
 * rules, prefix and sync stage. Each is read through the generic option lookup in a null, default
 * or not-null variant. The tree action computes the source and target paths from this mapping, and
 * getCompactTreeAction trims a composite action to the parts this mapping configures. A zero
 * object id marks a null mapping, and toPrettyString renders the id followed by every other option
 * that is set.
 */
package org.tmatesoft.gitx.options;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;

public interface GxObjectMapping extends GxOptions {
    default @Nullable GxTreeAction getTreeActionOrNull() {
        return get(GxOption.TREE_ACTION);
    }

    default @NotNull GxTreeAction getTreeActionOrEmpty() {
        return get(GxOption.TREE_ACTION, GxBasicTreeAction.EMPTY);
    }

    default @NotNull GxTreeAction getTreeAction() {
        return getNotNull(GxOption.TREE_ACTION);
    }

    /**
     * Splits the action into primitive actions and keeps those whose relevant options are set in
     * this mapping. With zero or one primitive, the original action comes back unchanged. Example:
     * three primitives where only one has an option set here yield a composite built from that
     * one.
     */
    default @NotNull GxTreeAction getCompactTreeAction() {
        GxTreeAction treeAction = getTreeAction();
        List<GxBasicTreeAction> primitiveActions = treeAction.toPrimitiveActions();
        if (primitiveActions.size() <= 1) {
            return treeAction;
        }
        GxCompositeTreeAction.Builder ret = new GxCompositeTreeAction.Builder();
        for (GxBasicTreeAction basic : primitiveActions) {
            if (basic.getRelevantOptions().stream().anyMatch(this::has)) { // only actions with options set here
                ret.addTreeAction(basic);
            }
        }
        return ret.build();
    }

    /**
     * True only when the id equals ObjectId.zeroId(). An unset id gives false, because
     * zeroId().equals(null) is false.
     */
    default boolean isNull() {
        return ObjectId.zeroId().equals(getObjectIdOrNull());
    }

    default boolean isNotNull() {
        return !isNull();
    }

    /**
     * Compares by identity with GxBasicTreeAction.EMPTY, so an unset tree action also counts as
     * empty. The mapping must also point back to the source id.
     */
    default boolean isEmptySelfMapping(@NotNull ObjectId source) {
        return getTreeActionOrEmpty() == GxBasicTreeAction.EMPTY && source.equals(getObjectIdOrNull());
    }

    default @Nullable ObjectId getObjectIdOrNull() {
        return get(GxOption.OBJECT_ID);
    }

    default @NotNull ObjectId getObjectId() {
        return getNotNull(GxOption.OBJECT_ID);
    }

    /**
     * Defaults to the same zero id that isNull tests for.
     */
    default @NotNull ObjectId getObjectIdOrZero() {
        return get(GxOption.OBJECT_ID, ObjectId.zeroId());
    }

    default @Nullable GxPath getPathOrNull() {
        return get(GxOption.PATH);
    }

    default @NotNull GxPath getPathOrRoot() {
        return get(GxOption.PATH, GxPath.ROOT);
    }

    default @NotNull GxPath getPath() {
        return getNotNull(GxOption.PATH);
    }

    default @Nullable GxPath getSubtreeOrNull() {
        return get(GxOption.SUBTREE);
    }

    default @NotNull GxPath getSubtreeOrRoot() {
        return get(GxOption.SUBTREE, GxPath.ROOT);
    }

    default @NotNull GxPath getSubtree() {
        return getNotNull(GxOption.SUBTREE);
    }

    default @Nullable String getExcludePathOrNull() {
        return get(GxOption.EXCLUDE_PATH);
    }

    default @NotNull String getExcludePath() {
        return get(GxOption.EXCLUDE_PATH, "");
    }

    default @Nullable GxPath getPrefixOrNull() {
        return get(GxOption.PREFIX);
    }

    default @NotNull GxPath getPrefixOrRoot() {
        return get(GxOption.PREFIX, GxPath.ROOT);
    }

    default @NotNull GxPath getPrefix() {
        return getNotNull(GxOption.PREFIX);
    }

    default @NotNull GxSyncStage getStageOrUnknown() {
        return get(GxOption.STAGE, GxSyncStage.UNKNOWN);
    }

    /**
     * Both paths are delegated to the tree action, which receives this mapping. getTreeAction is
     * the not-null variant.
     */
    default @NotNull GxPath getActionSourcePath() {
        return getTreeAction().getSourcePath(this);
    }

    default GxPath getActionTargetPath() {
        return getTreeAction().getTargetPath(this);
    }

    /**
     * Produces "=> " plus the id's hex name or "none", then one "name: value; " pair for each set
     * option other than the object id. Pairs follow the order GxOption.getAllOptionsExcept
     * returns, and unset options are skipped.
     */
    default String toPrettyString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("=> ");

        ObjectId objectId = getObjectIdOrNull();
        if (objectId == null) {
            buffer.append("none");
        } else {
            buffer.append(objectId.name());
        }

        buffer.append(" ");

        for (GxOption<?> option : GxOption.getAllOptionsExcept(GxOption.OBJECT_ID)) {
            Object optionValue = get(option);
            if (optionValue == null)
                continue;

            buffer.append(option.getName());
            buffer.append(": ");
            buffer.append(optionValue);
            buffer.append("; ");
        }

        return buffer.toString();
    }
}
