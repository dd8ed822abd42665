/*
 * Write-side counterpart of GxCoreOptions. Every setter delegates to set with one GxOption key.
 * The narrowed set signature returns this interface, so calls can be chained and later calls still
 * reach the core setters.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

public interface GxCoreOptionsEditor extends GxCoreOptions, GxOptionsEditor {
    @NotNull
    default GxCoreOptionsEditor enable() {
        // enable and disable store an explicit boolean rather than removing the option.
        return set(GxOption.ENABLED, true);
    }

    @NotNull
    default GxCoreOptionsEditor disable() {
        return set(GxOption.ENABLED, false);
    }

    @NotNull
    default GxCoreOptionsEditor setMergeMessageTemplate(@Nullable String mergeMessageTemplate) {
        // A null template is passed to set unchanged; what set does with null is left to its
        // implementation.
        return set(GxOption.MERGE_MESSAGE_TEMPLATE, mergeMessageTemplate);
    }

    @NotNull
    default GxCoreOptionsEditor setSquashSubjectTemplate(@Nullable String squashSubjectTemplate) {
        return set(GxOption.SQUASH_SUBJECT_TEMPLATE, squashSubjectTemplate);
    }

    @NotNull
    default GxCoreOptionsEditor setSquashMessageTemplate(@Nullable String squashMessageTemplate) {
        return set(GxOption.SQUASH_MESSAGE_TEMPLATE, squashMessageTemplate);
    }

    @NotNull
    default GxCoreOptionsEditor setExtractSubjectTemplate(@Nullable String extractSubjectTemplate) {
        return set(GxOption.EXTRACT_SUBJECT_TEMPLATE, extractSubjectTemplate);
    }

    @NotNull
    default GxCoreOptionsEditor setExtractMessageTemplate(@Nullable String extractMessageTemplate) {
        return set(GxOption.EXTRACT_MESSAGE_TEMPLATE, extractMessageTemplate);
    }

    /**
     * Overrides the inherited set only to narrow its return type for chaining.
     */
    @Override
    @NotNull
    <T> GxCoreOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;
}
