/*
 * Root object of the sync log: the parent ref name, the parent object id and the module records.
 * All three fields are final, and equals and hashCode are computed over all of them. The module
 * list is stored and returned as given, so changes the caller makes to that list show through this
 * object.
 */
package org.tmatesoft.gitx.synclog;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * Root object in Sync Log
 */
public class GxSyncRecord {

    @NotNull
    private final String parentRef;

    @NotNull
    private final ObjectId parentObjectId;

    @NotNull
    private final List<GxModuleRecord> moduleRecords;

    /**
     * The constructor has no null checks; passing null despite the annotations makes equals,
     * hashCode and toString throw a NullPointerException.
     */
    public GxSyncRecord(
            @NotNull String parentRef,
            @NotNull ObjectId parentObjectId,
            @NotNull List<GxModuleRecord> moduleRecords) {
        this.parentRef = parentRef;
        this.parentObjectId = parentObjectId;
        this.moduleRecords = moduleRecords;
    }

    @NotNull
    public String getParentRef() {
        return parentRef;
    }

    @NotNull
    public ObjectId getParentObjectId() {
        return parentObjectId;
    }

    @NotNull
    public List<GxModuleRecord> getModuleRecords() {
        return moduleRecords;
    }

    /**
     * Two records are equal only if they are of exactly the same class, and their refs, ids and
     * module lists (compared element by element in order) are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GxSyncRecord that = (GxSyncRecord) o;

        if (!parentRef.equals(that.parentRef)) return false;
        if (!parentObjectId.equals(that.parentObjectId)) return false;
        return moduleRecords.equals(that.moduleRecords);
    }

    /**
     * Uses the same three fields as equals, combined with the usual multiplier of 31, so equal
     * records get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = parentRef.hashCode();
        result = 31 * result + parentObjectId.hashCode();
        result = 31 * result + moduleRecords.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "GxSyncRecord{" +
                "parentRef='" + parentRef + '\'' +
                ", parentObjectId=" + parentObjectId +
                ", moduleRecords=" + moduleRecords +
                '}';
    }

}
