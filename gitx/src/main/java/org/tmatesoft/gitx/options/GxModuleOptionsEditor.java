/*
 * Editable form of the module options view. Fluent setters write URL, path, subtree and exclude
 * rules through the typed set, and each returns a GxModuleOptionsEditor so that calls chain.
 * String overloads convert through GxPath.create before delegating. ifRef opens an editor for
 * options scoped to a ref wildcard. copyFrom copies plain options first and then ref-wildcard
 * options, while commit and apply(progress) are left to implementations.
 */
package org.tmatesoft.gitx.options;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.options.ref.GxRefWildcard;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxModuleOptionsEditor extends GxModuleOptions, GxOptionsEditor {
    default @NotNull GxModuleOptionsEditor setUrl(@Nullable GxUrl url) {
        return set(GxOption.URL, url);
    }

    /**
     * Converts the string with GxPath.create, then stores it through the GxPath overload.
     */
    default @NotNull GxModuleOptionsEditor setPath(@NotNull String path) {
        return setPath(GxPath.create(path));
    }

    default @NotNull GxModuleOptionsEditor setPath(@Nullable GxPath path) {
        return set(GxOption.PATH, path);
    }

    default @NotNull GxModuleOptionsEditor setSubtree(@NotNull String subtree) {
        return setSubtree(GxPath.create(subtree));
    }

    default @NotNull GxModuleOptionsEditor setSubtree(@Nullable GxPath subtree) {
        return set(GxOption.SUBTREE, subtree);
    }

    default @NotNull GxModuleOptionsEditor setExcludePath(@Nullable String excludeRules) {
        return set(GxOption.EXCLUDE_PATH, excludeRules);
    }

    /**
     * Wraps the string in a GxRefWildcard; ifAnyRef passes GxRefWildcard.ANY instead.
     */
    default @NotNull GxRefWildcardOptionsEditor ifRef(@NotNull String refWildcard) {
        return ifRef(new GxRefWildcard(refWildcard));
    }

    @NotNull GxRefWildcardOptionsEditor ifRef(@NotNull GxRefWildcard refWildcard);

    default @NotNull GxRefWildcardOptionsEditor ifAnyRef() {
        return ifRef(GxRefWildcard.ANY);
    }

    /**
     * Redeclared with the narrower return type so the default setters return GxModuleOptionsEditor
     * without a cast; it may throw GxException.
     */
    @Override
    @NotNull <T> GxModuleOptionsEditor set(@NotNull GxOption<T> option, @Nullable T value) throws GxException;

    /**
     * Runs the consumer on this editor and returns this, so a block of edits can sit inside a
     * fluent chain.
     */
    default @NotNull GxModuleOptionsEditor apply(@NotNull Consumer<GxModuleOptionsEditor> consumer) {
        consumer.accept(this);
        return this;
    }

    @Override
    default GxModuleOptionsEditor copyFrom(@Nullable GxOptions options) {
        // Plain options are copied first by the base editor. Ref-wildcard options are kept apart
        // from them, so they need the second step.
        GxOptionsEditor.super.copyFrom(options);

        // False for null or for plain options, and in that case only the base copy happens. Each
        // source ref option is copied into the editor that ifRef returns for the same wildcard.
        if (options instanceof GxModuleOptions) {
            GxModuleOptions moduleOptions = (GxModuleOptions) options;
            for (GxRefWildcardOptions refOptions : moduleOptions.getAllRefOptions()) {
                GxRefWildcardOptionsEditor refOptionsEditor = ifRef(refOptions.getRefWildcard());
                refOptionsEditor.copyFrom(refOptions);
            }
        }

        return this;
    }

    @Override
    @NotNull GxModuleOptionsEditor commit() throws GxException;

    void apply(GxProgressMonitor progress);
}
