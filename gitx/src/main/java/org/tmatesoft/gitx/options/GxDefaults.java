/*
 * Supplies the default option sets for each scope: core, module, ref wildcard and each ref action
 * type.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;

public interface GxDefaults {
    /**
     * A no-op instance that returns GxOptions.EMPTY for every scope and for any ref action type.
     */
    GxDefaults EMPTY = new GxDefaults() {
        @NotNull
        @Override
        public GxOptions getCoreOptions() {
            return GxOptions.EMPTY;
        }

        @NotNull
        @Override
        public GxOptions getModuleOptions() {
            return GxOptions.EMPTY;
        }

        @NotNull
        @Override
        public GxOptions getRefWildcardOptions() {
            return GxOptions.EMPTY;
        }

        @NotNull
        @Override
        public GxOptions getRefActionOptions(GxRefAction.@NotNull Type type) {
            return GxOptions.EMPTY;
        }
    };

    @NotNull
    GxOptions getCoreOptions();

    @NotNull
    GxOptions getModuleOptions();

    @NotNull
    GxOptions getRefWildcardOptions();

    @NotNull
    GxOptions getRefActionOptions(@NotNull GxRefAction.Type type);
}
