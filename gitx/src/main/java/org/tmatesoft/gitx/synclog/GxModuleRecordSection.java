/*
 * Maps a module sync record onto a config section of type "module" in the SYNCLOG option category,
 * storing each value under its own GxOption. Setters write through the inherited set and return
 * this section for chaining. Getters read back through getNotNull, except the error message, which
 * uses the nullable get. Unlike GxModuleRecord, the section holds one parent interim id and one
 * module interim id rather than lists.
 */
package org.tmatesoft.gitx.synclog;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.gitx.config.GxSection;
import org.tmatesoft.gitx.options.GxOption;
import org.tmatesoft.gitx.options.GxOptions;
import org.tmatesoft.util.GxUtil;

public class GxModuleRecordSection extends GxSection<GxModuleRecordSection> {

    public GxModuleRecordSection(@NotNull GxConfig config, @Nullable String name) {
        super(config, "module", name, GxOption.Category.SYNCLOG, GxOptions.EMPTY);
    }

    // The section name is derived from the module path.
    @Nullable
    @Override
    protected String generateName() {
        // Reads PATH through getNotNull, so setModulePath has to be called before a name is
        // generated.
        return GxUtil.uuid(getModulePath().toByteArray()).toString();
    }

    @Override
    protected GxModuleRecordSection self() {
        // Completes the self-typed GxSection<GxModuleRecordSection> pattern by returning this
        // instance.
        return this;
    }

    public GxModuleRecordSection setModuleRef(@NotNull String moduleRef) {
        return set(GxOption.MODULE_REF, moduleRef);
    }

    public GxModuleRecordSection setModulePath(@NotNull GxPath path) {
        return set(GxOption.PATH, path);
    }

    public GxModuleRecordSection setSyncStatus(@NotNull GxSyncStatus syncStatus) {
        return set(GxOption.SYNC_STATUS, syncStatus);
    }

    public GxModuleRecordSection setSyncTrigger(@NotNull GxSyncTrigger syncTrigger) {
        return set(GxOption.SYNC_TRIGGER, syncTrigger);
    }

    /**
     * The only setter that accepts null, matching the nullable getErrorMessage.
     */
    public GxModuleRecordSection setErrorMessage(@Nullable String errorMessage) {
        return set(GxOption.ERROR_MESSAGE, errorMessage);
    }

    public GxModuleRecordSection setModuleObjectId(@NotNull ObjectId moduleObjectId) {
        return set(GxOption.OBJECT_ID, moduleObjectId);
    }

    /**
     * Takes one ObjectId, while GxModuleRecord keeps a whole list of parent interim ids.
     */
    public GxModuleRecordSection setParentInterimObject(@NotNull ObjectId parentInterimObject) {
        return set(GxOption.PARENT_INTERIM_OBJECT, parentInterimObject);
    }

    public GxModuleRecordSection setModuleInterimObject(@NotNull ObjectId moduleInterimObject) {
        return set(GxOption.MODULE_INTERIM_OBJECT, moduleInterimObject);
    }

    @NotNull
    public String getModuleRef() {
        return getNotNull(GxOption.MODULE_REF);
    }

    @NotNull
    public GxPath getModulePath() {
        return getNotNull(GxOption.PATH);
    }

    @NotNull
    public GxSyncStatus getSyncStatus() {
        return getNotNull(GxOption.SYNC_STATUS);
    }

    @NotNull
    public GxSyncTrigger getSyncTrigger() {
        return getNotNull(GxOption.SYNC_TRIGGER);
    }

    @Nullable
    public String getErrorMessage() {
        return get(GxOption.ERROR_MESSAGE);
    }

    /**
     * Reads the OBJECT_ID option, which setModuleObjectId writes.
     */
    @NotNull
    public ObjectId getModuleObject() {
        return getNotNull(GxOption.OBJECT_ID);
    }

    @NotNull
    public ObjectId getParentInterimObject() {
        return getNotNull(GxOption.PARENT_INTERIM_OBJECT);
    }

    @NotNull
    public ObjectId getModuleInterimObject() {
        return getNotNull(GxOption.MODULE_INTERIM_OBJECT);
    }
}
