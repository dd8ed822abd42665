/*
 * Typed read accessors for the core settings on top of GxOptions. Each getter calls get with one
 * GxOption key and a fallback string taken from the matching GxRuntimeDefaults constant. Merge and
 * squash messages have separate message, subject and details templates, and squash also has a
 * footer template.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;

public interface GxCoreOptions extends GxOptions {

    default boolean isEnabled() {
        // Core handling is off unless the option is set to true.
        return get(GxOption.ENABLED, false);
    }

    @NotNull
    default String getMergeMessageTemplate() {
        // The fallback is the toString of a GxRuntimeDefaults constant, so the default template
        // text is defined there, not here.
        return get(GxOption.MERGE_MESSAGE_TEMPLATE, GxRuntimeDefaults.DEFAULT_MERGE_MESSAGE.toString());
    }

    @NotNull
    default String getSquashMessageTemplate() {
        return get(GxOption.SQUASH_MESSAGE_TEMPLATE, GxRuntimeDefaults.DEFAULT_SQUASH_MESSAGE.toString());
    }

    @NotNull
    default String getMergeSubjectTemplate() {
        return get(GxOption.MERGE_SUBJECT_TEMPLATE, GxRuntimeDefaults.DEFAULT_MERGE_SUBJECT.toString());
    }

    @NotNull
    default String getMergeDetailsTemplate() {
        return get(GxOption.MERGE_DETAILS_TEMPLATE, GxRuntimeDefaults.DEFAULT_MERGE_DETAILS.toString());
    }

    @NotNull
    default String getSquashSubjectTemplate() {
        return get(GxOption.SQUASH_SUBJECT_TEMPLATE, GxRuntimeDefaults.DEFAULT_SQUASH_SUBJECT.toString());
    }

    @NotNull
    default String getSquashDetailsTemplate() {
        return get(GxOption.SQUASH_DETAILS_TEMPLATE, GxRuntimeDefaults.DEFAULT_SQUASH_DETAILS.toString());
    }

    @NotNull
    default String getSquashFooterTemplate() {
        return get(GxOption.SQUASH_FOOTER_TEMPLATE, GxRuntimeDefaults.DEFAULT_SQUASH_FOOTER.toString());
    }

    @NotNull
    default String getExtractMessageTemplate() {
        return get(GxOption.EXTRACT_MESSAGE_TEMPLATE, GxRuntimeDefaults.DEFAULT_EXTRACT_MESSAGE.toString());
    }

    @NotNull
    default String getExtractSubjectTemplate() {
        return get(GxOption.EXTRACT_SUBJECT_TEMPLATE, GxRuntimeDefaults.DEFAULT_EXTRACT_SUBJECT.toString());
    }

    @NotNull
    default String getDeleteMessageTemplate() {
        return get(GxOption.DELETE_MESSAGE_TEMPLATE, GxRuntimeDefaults.DEFAULT_DELETE_MESSAGE.toString());
    }

    @NotNull
    default String getResetMessageTemplate() {
        return get(GxOption.RESET_MESSAGE_TEMPLATE, GxRuntimeDefaults.DEFAULT_RESET_MESSAGE.toString());
    }
}
