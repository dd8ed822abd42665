/*
 * Represents a chain of tree actions as a flat list of basic actions applied in order, where the
 * first action's source path and the last action's target path describe the whole chain. Every
 * instance comes from Builder. Builder flattens nested composites through toPrimitiveActions,
 * drops EMPTY entries, and turns zero or one remaining action into EMPTY or that single action, so
 * a composite always holds at least two basic actions. Prefixes, suffixes, the remainder after a
 * prefix and the reversed chain are all rebuilt through the same Builder.
 */
package org.tmatesoft.gitx.options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;

public class GxCompositeTreeAction implements GxTreeAction {
    @NotNull
    public static GxTreeAction create(@NotNull GxTreeAction... actions) {
        return create(Arrays.asList(actions));
    }

    @NotNull
    public static GxTreeAction create(@NotNull List<GxTreeAction> actions) {
        final Builder builder = new Builder();
        for (GxTreeAction action : actions) {
            builder.addTreeAction(action);
        }
        return builder.build();
    }

    @NotNull
    public static GxTreeAction fromString(@NotNull String value) {
        final Builder builder = new Builder();
        Arrays.stream(value.split("\\+")).
                map(String::trim).
                map(GxBasicTreeAction::fromString).
                forEachOrdered(builder::addTreeAction);
        return builder.build();
    }

    @NotNull
    private final List<GxBasicTreeAction> primitiveActions;

    private GxCompositeTreeAction(@NotNull List<GxBasicTreeAction> primitiveActions) {
        this.primitiveActions = primitiveActions;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @NotNull
    public List<GxBasicTreeAction> toPrimitiveActions() {
        return primitiveActions;
    }

    @NotNull
    public List<GxTreeAction> getSameSourceSubActions() {
        List<GxTreeAction> subActions = new ArrayList<>(primitiveActions.size() - 1);
        for (int i = 0; i < primitiveActions.size() - 1; i++) {
            Builder builder = new Builder();
            for (int j = 0; j <= i; j++) {
                builder.addTreeAction(primitiveActions.get(j));
            }
            subActions.add(builder.build());
        }
        return subActions;
    }

    @NotNull
    public List<GxTreeAction> getSameTargetSubActions() {
        List<GxTreeAction> subActions = new ArrayList<>(primitiveActions.size() - 1);
        for (int i = 1; i < primitiveActions.size(); i++) {
            Builder builder = new Builder();
            for (int j = i; j < primitiveActions.size(); j++) {
                builder.addTreeAction(primitiveActions.get(j));
            }
            subActions.add(builder.build());
        }
        return subActions;
    }

    @NotNull
    public GxTreeAction getRemainingAction(@NotNull GxTreeAction subAction) {
        if (subAction == GxBasicTreeAction.EMPTY) {
            return this;
        }

        List<GxBasicTreeAction> subPrimitiveActions = subAction.toPrimitiveActions();
        int idx = 0;
        while (idx < subPrimitiveActions.size()) {
            // Compares by identity, so the prefix must reuse the same basic action instances, as
            // those from getSameSourceSubActions do; an equal but distinct action throws.
            if (idx >= primitiveActions.size() || subPrimitiveActions.get(idx) != primitiveActions.get(idx)) {
                throw new GxException("Tree action '%s' does not start with '%s'", this, subAction);
            }
            idx++;
        }

        Builder builder = new Builder();
        for (int i = idx; i < primitiveActions.size(); i++) {
            GxBasicTreeAction action = primitiveActions.get(i);
            builder.addTreeAction(action);
        }

        return builder.build();
    }

    @NotNull
    @Override
    public Collection<GxOption<?>> getRelevantOptions() {
        // A set merges options shared by several actions, and the result keeps no order.
        Set<GxOption<?>> options = new HashSet<>();
        for (GxBasicTreeAction primitiveAction : primitiveActions) {
            options.addAll(primitiveAction.getRelevantOptions());
        }
        return options;
    }

    @NotNull
    @Override
    public Collection<GxOption<?>> getMandatoryOptions() {
        Set<GxOption<?>> options = new HashSet<>();
        for (GxBasicTreeAction primitiveAction : primitiveActions) {
            options.addAll(primitiveAction.getMandatoryOptions());
        }
        return options;
    }

    @NotNull
    @Override
    public GxTreeAction reverse() {
        Builder builder = new Builder();
        for (int i = primitiveActions.size() - 1; i >= 0; i--) {
            GxBasicTreeAction primitiveAction = primitiveActions.get(i);
            builder.addTreeAction(primitiveAction.reverse());
        }

        return builder.build();
    }

    @NotNull
    @Override
    public GxPath getSourcePath(@NotNull GxObjectMapping mapping) {
        // Index 0 always exists because a composite holds at least two actions.
        return primitiveActions.get(0).getSourcePath(mapping);
    }

    @NotNull
    @Override
    public GxPath getTargetPath(@NotNull GxObjectMapping mapping) {
        return primitiveActions.get(primitiveActions.size() - 1).getTargetPath(mapping);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final GxCompositeTreeAction that = (GxCompositeTreeAction) o;
        return primitiveActions.equals(that.primitiveActions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primitiveActions);
    }

    @Override
    public String toString() {
        return primitiveActions.stream().map(GxBasicTreeAction::toString).collect(Collectors.joining(" + "));
    }

    public static class Builder {
        /**
         * Collects actions in call order; build does not clear it.
         */
        private final List<GxBasicTreeAction> primitiveActions = new ArrayList<>();

        public Builder addTreeAction(@NotNull GxTreeAction action) {
            primitiveActions.addAll(action.toPrimitiveActions());
            return this;
        }

        @NotNull
        public GxTreeAction build() {
            // An empty builder short-circuits to EMPTY before filtering.
            if (primitiveActions.isEmpty()) {
                return GxBasicTreeAction.EMPTY;
            }

            List<GxBasicTreeAction> filtered = primitiveActions.stream().
                    filter(action -> action != GxBasicTreeAction.EMPTY).
                    collect(Collectors.toList());

            if (filtered.isEmpty()) {
                return GxBasicTreeAction.EMPTY;
            }
            if (filtered.size() == 1) {
                return filtered.get(0);
            }
            return new GxCompositeTreeAction(filtered);
        }
    }
}
