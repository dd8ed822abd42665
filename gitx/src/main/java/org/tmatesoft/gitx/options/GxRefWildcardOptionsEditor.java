/*
 * Mutable counterpart of GxRefWildcardOptions. Fluent setters write the REF action and conflict
 * resolution through set, and the sync/pull/push accessors return editors for each action type's
 * options. ifRef opens an editor scoped to another wildcard, and copyFrom copies base and
 * per-action values. commit and apply are the finishing steps.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxRefWildcardOptionsEditor extends GxRefWildcardOptions, GxOptionsEditor {

    @Override
    @NotNull <T> GxRefWildcardOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

    default GxRefWildcardOptionsEditor setRefAction(@Nullable GxRefAction refAction) {
        // A null action is passed straight to set for GxOption.REF.
        return set(GxOption.REF, refAction);
    }

    default GxRefWildcardOptionsEditor sync(@NotNull String modulePathTemplate) {
        // The template becomes the module ref template that GxRefPairOptions expands against a
        // matching repository ref.
        return setRefAction(new GxRefAction(GxRefAction.Type.SYNC, modulePathTemplate));
    }

    default GxRefWildcardOptionsEditor pull(@NotNull String modulePathTemplate) {
        return setRefAction(new GxRefAction(GxRefAction.Type.PULL, modulePathTemplate));
    }

    default GxRefWildcardOptionsEditor setResolutionType(@Nullable GxConflictResolution conflictResolutionType) {
        return set(GxOption.CONFLICT, conflictResolutionType);
    }

    default GxRefWildcardOptionsEditor failOnConflict() {
        return setResolutionType(GxConflictResolution.FAIL);
    }

    default GxRefWildcardOptionsEditor forcePullOnConflict() {
        return setResolutionType(GxConflictResolution.PULL);
    }

    default GxRefWildcardOptionsEditor skipOnConflict() {
        return setResolutionType(GxConflictResolution.SKIP);
    }

    @Override
    default @NotNull GxRefActionOptionsEditor sync() {
        // These overrides narrow the return type to an editor, which holds because
        // getRefActionOptions is itself overridden to return GxRefActionOptionsEditor.
        return getRefActionOptions(GxRefAction.Type.SYNC);
    }

    @Override
    default @NotNull GxRefActionOptionsEditor pull() {
        return getRefActionOptions(GxRefAction.Type.PULL);
    }

    @Override
    default @NotNull GxRefActionOptionsEditor push() {
        return getRefActionOptions(GxRefAction.Type.PUSH);
    }

    @Override
    @NotNull
    GxRefActionOptionsEditor getRefActionOptions(@NotNull GxRefAction.Type type);

    @NotNull GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard);

    default @NotNull GxRefWildcardOptionsEditor ifRef(@NotNull String refWildcard) {
        // Both convenience forms delegate to the abstract ifRef; ifAnyRef uses the ANY wildcard
        // constant.
        return ifRef(new GxRefWildcard(refWildcard));
    }

    default @NotNull GxRefWildcardOptionsEditor ifAnyRef() {
        return ifRef(GxRefWildcard.ANY);
    }

    @Override
    default GxRefWildcardOptionsEditor copyFrom(@Nullable GxOptions other) {
        // The base option values are copied first. The per-action-type sets are copied only when
        // the source is also a GxRefWildcardOptions; any other source contributes base values
        // alone.
        GxOptionsEditor.super.copyFrom(other);
        if (other instanceof GxRefWildcardOptions) {
            GxRefWildcardOptions copyFrom = (GxRefWildcardOptions) other;
            for (GxRefAction.Type refActionType : GxRefAction.Type.values()) {
                // Each action type's editor copies from the source's view of the same type, so all
                // types are visited, not only those the source has set.
                getRefActionOptions(refActionType).copyFrom(copyFrom.getRefActionOptions(refActionType));
            }
        }
        return this;
    }

    @Override
    @NotNull
    GxRefWildcardOptionsEditor commit() throws GxException;

    void apply(GxProgressMonitor progressMonitor);
}
