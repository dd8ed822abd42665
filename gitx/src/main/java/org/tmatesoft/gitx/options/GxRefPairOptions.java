/*
 * Resolves the options that apply to one concrete repository ref by scanning the module's
 * ref-wildcard entries in the order getAllRefOptions returns them. Only entries whose wildcard
 * matches the ref are considered. The first one that holds a value wins, and a matching entry that
 * lacks the value does not end the search. The module ref is found the same way, by expanding the
 * first matching wildcard that carries a REF action with that action's module ref template. The
 * nested RefActionOptions applies this lookup per action type, falling back to SYNC and then to
 * the module defaults.
 */
package org.tmatesoft.gitx.options;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.gitx.pullrequest.GxRequestRef;
import org.tmatesoft.util.error.GxException;

public class GxRefPairOptions implements GxRefWildcardOptions {

    /**
     * Returns null when no entry both matches the ref and defines a REF action, so a caller can
     * drop refs the module does not map; the public constructor accepts any ref without this
     * check.
     */
    public static @Nullable GxRefPairOptions create(@NotNull String ref,
                                                    @NotNull GxModuleOptions moduleOptions,
                                                    @NotNull GxDefaults defaults) {
        GxRefPairOptions options = new GxRefPairOptions(ref, moduleOptions, defaults);
        if (options.getModuleRefOrNull() == null) {
            return null;
        }
        return options;
    }

    private final @NotNull String repositoryRef;
    private final @NotNull GxModuleOptions moduleOptions;
    private final @NotNull GxDefaults defaults;

    public GxRefPairOptions(@NotNull String repositoryRef,
                            @NotNull GxModuleOptions moduleOptions,
                            @NotNull GxDefaults defaults) {
        this.repositoryRef = repositoryRef;
        this.moduleOptions = moduleOptions;
        this.defaults = defaults;
    }

    public @NotNull String getRepositoryRef() {
        return repositoryRef;
    }

    /**
     * Uses the same lookup as getModuleRefOrNull, but turns a missing mapping into a GxException
     * that names the repository ref.
     */
    public @NotNull String getModuleRef() {
        String moduleRef = getModuleRefOrNull();
        if (moduleRef == null) {
            throw new GxException("Failed to match module ref for '%s'", repositoryRef);
        }
        return moduleRef;
    }

    /**
     * An entry that matches but has no REF action is skipped, so a later entry can still supply
     * the mapping; null means no matching entry had one.
     */
    public @Nullable String getModuleRefOrNull() {
        for (GxRefWildcardOptions refOptions : moduleOptions.getAllRefOptions()) {
            if (!refOptions.getRefWildcard().matches(repositoryRef)) {
                continue;
            }
            GxRefAction refAction = refOptions.get(GxOption.REF);
            if (refAction == null) {
                continue;
            }
            return refOptions.getRefWildcard().expand(repositoryRef, refAction.getModuleRefTemplate());
        }
        return null;
    }

    /**
     * Both request refs pair the repository ref with the module path and differ only in operation;
     * any operation other than PUSH or PULL throws.
     */
    public @NotNull GxRequestRef getRequestRef(@NotNull GxOperation operation) {
        switch (operation) {
            case PUSH: return getPushRequestRef();
            case PULL: return getPullRequestRef();

            default: throw new GxException("Unknown operation: %s", operation);
        }
    }

    private @NotNull GxRequestRef getPushRequestRef() {
        return new GxRequestRef(getRepositoryRef(), moduleOptions.getPath(), GxOperation.PUSH);
    }

    private @NotNull GxRequestRef getPullRequestRef() {
        return new GxRequestRef(getRepositoryRef(), moduleOptions.getPath(), GxOperation.PULL);
    }

    public @NotNull GxModuleOptions getModuleOptions() {
        return moduleOptions;
    }

    @Override
    public @NotNull GxRefWildcard getRefWildcard() {
        // The wildcard is built from the concrete ref string, not taken from any matching entry's
        // pattern.
        return new GxRefWildcard(repositoryRef);
    }

    @Override
    public @NotNull GxRefActionOptions getRefActionOptions(@NotNull GxRefAction.Type type) {
        // The returned view stores no values: each lookup is resolved against the module entries,
        // and the defaults for this action type come from the shared defaults.
        return new RefActionOptions(repositoryRef, type, moduleOptions, defaults.getRefActionOptions(type));
    }

    public GxRefActionOptions getRefActionOptions(@NotNull GxOperation operation) {
        // The operation is mapped to its action type first, so PUSH and PULL reach the same
        // per-type views as push() and pull().
        return getRefActionOptions(operation.getRefActionType());
    }

    @Override
    public @NotNull GxOptions getDefaults() {
        return defaults.getRefWildcardOptions();
    }

    @Override
    public <T> @Nullable T getNoDefault(@NotNull GxOption<T> option) throws GxException {
        // Returns null when no matching entry has the option; unlike getModuleRefOrNull, this does
        // not require the entry to define a REF action.
        for (GxRefWildcardOptions refOptions : moduleOptions.getAllRefOptions()) {
            if (refOptions.getRefWildcard().matches(repositoryRef)) {
                T value = refOptions.getNoDefault(option);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GxRefPairOptions)) return false;
        GxRefPairOptions that = (GxRefPairOptions) o;
        // Two instances are equal only if they have the same ref and the same stored values,
        // including the per-action option sets compared by GxRefWildcardOptions; hashCode combines
        // the same two parts.
        return repositoryRef.equals(that.repositoryRef) &&
                GxRefWildcardOptions.super.equals(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repositoryRef, getHashCode());
    }

    /**
     * Per-action-type view bound to one repository ref. It holds no option values itself and
     * repeats the wildcard scan on every lookup.
     */
    private static class RefActionOptions implements GxRefActionOptions {

        private final @NotNull String repositoryRef;
        private final @NotNull GxRefAction.Type type;

        private final @NotNull GxModuleOptions moduleOptions;
        private final GxOptions defaults;

        public RefActionOptions(@NotNull String repositoryRef,
                                @NotNull GxRefAction.Type type,
                                @NotNull GxModuleOptions moduleOptions,
                                @NotNull GxOptions defaults) {
            this.repositoryRef = repositoryRef;
            this.type = type;
            this.moduleOptions = moduleOptions;
            this.defaults = defaults;
        }

        @Override
        public @NotNull GxRefAction.Type getRefActionType() {
            return type;
        }

        @Override
        public @NotNull GxOptions getDefaults() {
            return defaults;
        }

        @Override
        public <T> @Nullable T getNoDefault(@NotNull GxOption<T> option) throws GxException {
            // falls back to the SYNC action options when this action type has no value, and then to
            // the module defaults
            return get(option, type).or(() -> get(option, GxRefAction.Type.SYNC))
                    .orElseGet(() -> moduleOptions.getDefaults().get(option));
        }

        /**
         * Empty when no matching entry has a value for this action type.
         */
        private <T> @NotNull Optional<T> get(@NotNull GxOption<T> option, GxRefAction.Type refActionType) {
            // Walks the entries in the same order as the outer class, so the first matching entry
            // with a non-null value for this action type wins.
            for (GxRefWildcardOptions refOptions : moduleOptions.getAllRefOptions()) {
                if (refOptions.getRefWildcard().matches(repositoryRef)) {
                    T value = refOptions.getRefActionOptions(refActionType).getNoDefault(option);
                    if (value != null) {
                        return Optional.of(value);
                    }
                }
            }
            return Optional.empty();
        }
    }
}
