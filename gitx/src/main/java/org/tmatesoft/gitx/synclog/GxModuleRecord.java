/*
 * Holds one module's sync-log entry: its ref, path, status, trigger, an optional error message,
 * its object id and two ordered lists of interim object ids. Instances are made either directly or
 * through the nested Builder, which takes scalar values through setters and appends interim ids
 * one at a time before build. equals and hashCode cover all eight fields, including the order of
 * both lists, and errorMessage is the only field allowed to be null.
 */
package org.tmatesoft.gitx.synclog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.util.GxPath;

/**
 * @see GxModuleRecordSection
 */
public class GxModuleRecord {
    @NotNull
    private final String moduleRef;
    @NotNull
    private final GxPath modulePath;
    @NotNull
    private final GxSyncStatus syncStatus;
    @NotNull
    private final GxSyncTrigger syncTrigger;
    @Nullable
    private final String errorMessage;
    @NotNull
    private final ObjectId moduleObjectId;
    @NotNull
    private final List<ObjectId> parentInterimObjectIds;
    @NotNull
    private final List<ObjectId> moduleInterimObjectIds;

    /**
     * Stores the arguments as given. The two lists are kept by reference, so later changes the
     * caller makes to them show through the getters and alter the results of equals and hashCode.
     */
    public GxModuleRecord(@NotNull  String moduleRef, @NotNull GxPath modulePath, @NotNull GxSyncStatus syncStatus,
                          @NotNull GxSyncTrigger syncTrigger, @Nullable String errorMessage, @NotNull ObjectId moduleObjectId,
                          @NotNull List<ObjectId> parentInterimObjectIds, @NotNull List<ObjectId> moduleInterimObjectIds) {
        this.moduleRef = moduleRef;
        this.modulePath = modulePath;
        this.syncStatus = syncStatus;
        this.syncTrigger = syncTrigger;
        this.errorMessage = errorMessage;
        this.moduleObjectId = moduleObjectId;
        this.parentInterimObjectIds = parentInterimObjectIds;
        this.moduleInterimObjectIds = moduleInterimObjectIds;
    }

    @NotNull
    public String getModuleRef() {
        return moduleRef;
    }

    @NotNull
    public GxPath getModulePath() {
        return modulePath;
    }

    @NotNull
    public GxSyncStatus getSyncStatus() {
        return syncStatus;
    }

    @NotNull
    public GxSyncTrigger getSyncTrigger() {
        return syncTrigger;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    @NotNull
    public ObjectId getModuleObjectId() {
        return moduleObjectId;
    }

    /**
     * Returns the stored list itself, so any change made through it changes this record.
     */
    @NotNull
    public List<ObjectId> getParentInterimObjectIds() {
        return parentInterimObjectIds;
    }

    @NotNull
    public List<ObjectId> getModuleInterimObjectIds() {
        return moduleInterimObjectIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxModuleRecord that = (GxModuleRecord) o;

        if (!moduleRef.equals(that.moduleRef)) return false;
        if (!modulePath.equals(that.modulePath)) return false;
        if (syncStatus != that.syncStatus) return false;
        if (syncTrigger != that.syncTrigger) return false;
        // Null-safe comparison: two null messages are equal, but null and an empty string are not.
        if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null) return false;
        if (!moduleObjectId.equals(that.moduleObjectId)) return false;
        // List.equals compares element by element in order, so ids [a, b] and [b, a] make two
        // records unequal.
        if (!parentInterimObjectIds.equals(that.parentInterimObjectIds)) return false;
        return moduleInterimObjectIds.equals(that.moduleInterimObjectIds);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal records hash alike; a null errorMessage
        // contributes 0 at its step.
        int result = moduleRef.hashCode();
        result = 31 * result + modulePath.hashCode();
        result = 31 * result + syncStatus.hashCode();
        result = 31 * result + syncTrigger.hashCode();
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + moduleObjectId.hashCode();
        result = 31 * result + parentInterimObjectIds.hashCode();
        result = 31 * result + moduleInterimObjectIds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // A null errorMessage prints inside the quotes as 'null', which looks the same as the
        // literal text "null".
        return "GxModuleRecord{" +
                "moduleRef='" + moduleRef + '\'' +
                ", modulePath=" + modulePath +
                ", syncStatus=" + syncStatus +
                ", syncTrigger=" + syncTrigger +
                ", errorMessage='" + errorMessage + '\'' +
                ", moduleObjectId=" + moduleObjectId +
                ", parentInterimObjectIds=" + parentInterimObjectIds +
                ", moduleInterimObjectIds=" + moduleInterimObjectIds +
                '}';
    }

    /**
     * Every field starts null and no setter checks its argument, so the caller must set everything
     * except errorMessage before build.
     */
    public static class Builder {
        private String moduleRef;
        private GxPath modulePath;
        private GxSyncStatus syncStatus;
        private GxSyncTrigger syncTrigger;
        @Nullable
        private String errorMessage;
        private ObjectId moduleObjectId;
        /**
         * Created once per builder and filled by the add methods; build passes these same
         * instances to the record.
         */
        @NotNull
        private final List<ObjectId> parentInterimObjectIds = new ArrayList<ObjectId>();
        @NotNull
        private final List<ObjectId> moduleInterimObjectIds = new ArrayList<ObjectId>();

        @NotNull
        public GxModuleRecord build() {
            // The lists are handed over without copying, so add calls made after build also change
            // records built earlier. Any unset field arrives as null in a @NotNull parameter, and
            // equals and hashCode on the built record then dereference it.
            return new GxModuleRecord(moduleRef, modulePath, syncStatus, syncTrigger, errorMessage, moduleObjectId, parentInterimObjectIds, moduleInterimObjectIds);
        }

        public Builder setModuleRef(String moduleRef) {
            this.moduleRef = moduleRef;
            return this;
        }

        public Builder setModulePath(GxPath modulePath) {
            this.modulePath = modulePath;
            return this;
        }

        public Builder setSyncStatus(GxSyncStatus syncStatus) {
            this.syncStatus = syncStatus;
            return this;
        }

        public Builder setSyncTrigger(GxSyncTrigger syncTrigger) {
            this.syncTrigger = syncTrigger;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public Builder setModuleObjectId(ObjectId moduleObjectId) {
            this.moduleObjectId = moduleObjectId;
            return this;
        }

        /**
         * Appends in call order and keeps duplicates, which matters because record equality
         * depends on list order.
         */
        public Builder addParentInterimObject(@NotNull ObjectId objectId) {
            this.parentInterimObjectIds.add(objectId);
            return this;
        }

        public Builder addModuleInterimObject(@NotNull ObjectId objectId) {
            this.moduleInterimObjectIds.add(objectId);
            return this;
        }
    }
}
