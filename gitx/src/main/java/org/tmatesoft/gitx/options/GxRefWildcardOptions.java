/*
 * Options attached to a ref wildcard: the REF action that maps repository refs to module refs, the
 * conflict resolution, and a separate option set for each GxRefAction.Type. Equality and hashing
 * extend the base GxOptions comparison with the option set of every action type.
 */
package org.tmatesoft.gitx.options;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.ref.GxConflictResolution;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;

public interface GxRefWildcardOptions extends GxOptions {

    @NotNull GxRefWildcard getRefWildcard();

    default GxRefAction getRefAction() {
        return get(GxOption.REF);
    }

    /**
     * Returns null instead of throwing when no REF action is set, so callers must handle a missing
     * type.
     */
    default GxRefAction.Type getRefActionType() {
        GxRefAction refAction = getRefAction();
        if (refAction == null) {
            return null;
        }
        return refAction.getType();
    }

    default @NotNull GxConflictResolution getConflictResolution() {
        return getNotNull(GxOption.CONFLICT);
    }

    default @NotNull GxRefActionOptions sync() {
        return getRefActionOptions(GxRefAction.Type.SYNC);
    }

    default @NotNull GxRefActionOptions pull() {
        return getRefActionOptions(GxRefAction.Type.PULL);
    }

    default @NotNull GxRefActionOptions push() {
        return getRefActionOptions(GxRefAction.Type.PUSH);
    }

    @NotNull
    GxRefActionOptions getRefActionOptions(@NotNull GxRefAction.Type type);

    /**
     * Yields one entry per GxRefAction.Type in enum declaration order; getHashCode depends on that
     * order.
     */
    default @NotNull List<GxRefActionOptions> getAllRefActionOptions() {
        return Arrays.stream(GxRefAction.Type.values())
                .map(this::getRefActionOptions)
                .collect(Collectors.toList());
    }

    default @NotNull Map<GxRefAction.Type, GxRefActionOptions> getRefActionOptionsMap() {
        // Keys are the distinct enum constants, so toMap never hits a duplicate key.
        return Arrays.stream(GxRefAction.Type.values())
                .collect(Collectors.toMap(t -> t, this::getRefActionOptions));
    }

    /**
     * This is an overload taking GxRefWildcardOptions, not an override of Object.equals. Both maps
     * hold every action type, so iterating this side's keys covers the other side too.
     */
    default boolean equals(@NotNull GxRefWildcardOptions that) {
        if (!GxOptions.super.equals(that)) {
            return false;
        }
        Map<GxRefAction.Type, GxRefActionOptions> optionsMap = getRefActionOptionsMap();
        Map<GxRefAction.Type, GxRefActionOptions> thatMap = that.getRefActionOptionsMap();
        // compares by stored values through the GxOptions overload, not by Object.equals
        return optionsMap.keySet().stream().allMatch(t -> optionsMap.get(t).equals((GxOptions) thatMap.get(t)));
    }

    @Override
    default int getHashCode() {
        // Each action type is folded in as result = 31 * result + its hash, in enum order; for
        // example, a base hash of 1 and an action hash of 5 give 36 after the first type.
        int result = GxOptions.super.getHashCode();
        for (GxRefActionOptions actionOptions : getAllRefActionOptions()) {
            result = 31 * result + actionOptions.getHashCode();
        }
        return result;
    }
}
