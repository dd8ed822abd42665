/*
 * View over the "parent" section of a GxConfig in the sync-log category. It holds only the parent
 * object id, stored under the OBJECT_ID option, and each setter returns this so calls can be
 * chained.
 */
package org.tmatesoft.gitx.synclog;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxSection;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;

/**
 * Sync Record (Root) section
 */
public class GxSyncRecordSection extends GxSection<GxSyncRecordSection> {

    public GxSyncRecordSection(@NotNull GxConfig config) {
        super(config, "parent", null, GxOption.Category.SYNCLOG, GxOptions.EMPTY);
    }

    @Override
    @Nullable
    protected String generateName() {
        // a UUID is used as the section name
        return generateSectionUUID();
    }

    @Override
    protected GxSyncRecordSection self() {
        return this;
    }

    /**
     * Writes into the underlying config, which GxSyncLogSerializer.toConfig returns.
     */
    public GxSyncRecordSection setParentObjectId(@NotNull ObjectId parentObjectId) {
        set(GxOption.OBJECT_ID, parentObjectId);
        return this;
    }

    /**
     * fromConfig relies on this getter to rebuild GxSyncRecord's non-null parent object id.
     */
    @NotNull
    public ObjectId getParentObjectId() {
        return getNotNull(GxOption.OBJECT_ID);
    }

}
