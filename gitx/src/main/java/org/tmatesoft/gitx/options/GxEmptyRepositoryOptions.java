/*
 * Answers repository option queries with nothing: module, object-mapping and update lookups return
 * empty lists or false, object options return GxObjectOptions.EMPTY and the version is
 * GxBuildVersion.UNKNOWN. Core options are the only answer with content, built from the defaults
 * given at construction. No state changes after construction, so results never vary between calls.
 */
package org.tmatesoft.gitx.options;

import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

public class GxEmptyRepositoryOptions implements GxRepositoryOptions {
    /**
     * Source of the core options; no other query reads it.
     */
    private final GxDefaults defaults;

    public GxEmptyRepositoryOptions(@NotNull GxDefaults defaults) {
        this.defaults = defaults;
    }

    @Override
    public @NotNull GxCoreOptions getCoreOptions() throws GxException {
        // Builds a new wrapper on each call, combining GxOptions.EMPTY with the defaults' core
        // options.
        return new GxCoreOptionsWrapper(GxOptions.EMPTY, defaults.getCoreOptions());
    }

    @Override
    public boolean hasModuleUpdates(@NotNull String refName) throws GxException {
        // Always false, which matches getModulesByRef returning no modules for any ref.
        return false;
    }

    @Override
    public @NotNull List<? extends GxModuleOptions> getModulesByRef(@NotNull String refName) throws GxException {
        return Collections.emptyList();
    }

    @Override
    public @NotNull List<? extends GxModuleOptions> getOldModulesByRef(@NotNull String oldRefName) throws GxException {
        return Collections.emptyList();
    }

    @Override
    public @NotNull List<? extends GxModuleOptions> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return Collections.emptyList();
    }

    @Override
    public boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException {
        return false;
    }

    @Override
    public @NotNull List<? extends GxObjectMapping> getObjectMappings(@NotNull ObjectId id) throws GxException {
        return Collections.emptyList();
    }

    @Override
    public @NotNull GxObjectOptions getObjectOptions(@NotNull ObjectId objectId) throws GxException {
        return GxObjectOptions.EMPTY;
    }

    @Override
    public @NotNull GxBuildVersion getVersion() {
        return GxBuildVersion.UNKNOWN;
    }

    /**
     * Holds no resources, so calling it any number of times has no effect.
     */
    @Override
    public void close() {
    }
}
