/*
 * Converts a sync record to and from a GxConfig. The parent object id goes into the root section
 * through GxSyncRecordSection, and each module record becomes its own module section. fromConfig
 * reads these back and rebuilds the record. The parent ref is not stored in the config, so the
 * caller must pass it in again when reading.
 */
package org.tmatesoft.gitx.synclog;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.config.GxConfig;

public class GxSyncLogSerializer {

    @NotNull
    public GxConfig toConfig(@NotNull GxSyncRecord syncRecord) {
        // hmm, do we really need to allow several sync-log records within a single
        // config object?
        GxConfig config = GxConfig.newEmptyConfig();
        // The section writes straight into the shared config object, so the value set here ends up
        // in the returned config.
        GxSyncRecordSection syncRecordSection = new GxSyncRecordSection(config);
        syncRecordSection.setParentObjectId(syncRecord.getParentObjectId());

        // Module sections are added to the same config in list order; an empty list leaves only
        // the parent section.
        for (GxModuleRecord moduleRecord : syncRecord.getModuleRecords()) {
            toConfig(moduleRecord, config);
        }

        return config;
    }

    public GxSyncRecord fromConfig(@NotNull String parentRef, @NotNull GxConfig config) {
        GxSyncRecordSection syncRecordSection = new GxSyncRecordSection(config);
        // Each "module" subsection name is wrapped in a section view, turned into a module record
        // by the private fromConfig, and collected in the order getSubsections returns them.
        List<GxModuleRecord> moduleRecords = config.getSubsections("module").stream()
                .map(name -> new GxModuleRecordSection(config, name))
                .map(this::fromConfig)
                .collect(Collectors.toList());
        return new GxSyncRecord(parentRef, syncRecordSection.getParentObjectId(), moduleRecords);
    }

    private void toConfig(@NotNull GxModuleRecord moduleRecord, @NotNull GxConfig config) {
        // A null name is passed, so the section is not tied to an existing subsection name.
        GxModuleRecordSection section = new GxModuleRecordSection(config, null);
        section.setModuleRef(moduleRecord.getModuleRef());
        section.setModulePath(moduleRecord.getModulePath());
        section.setSyncStatus(moduleRecord.getSyncStatus());
        section.setSyncTrigger(moduleRecord.getSyncTrigger());
        section.setErrorMessage(moduleRecord.getErrorMessage());
        section.setModuleObjectId(moduleRecord.getModuleObjectId());
        // Only the first interim id of each list is written, and get(0) throws
        // IndexOutOfBoundsException on an empty list. After a round trip, each list therefore
        // holds at most one id.
        section.setParentInterimObject(moduleRecord.getParentInterimObjectIds().get(0));
        section.setModuleInterimObject(moduleRecord.getModuleInterimObjectIds().get(0));
        section.commit();
    }

    @NotNull
    private GxModuleRecord fromConfig(@NotNull GxModuleRecordSection section) {
        GxModuleRecord.Builder builder = new GxModuleRecord.Builder();
        builder.setModuleRef(section.getModuleRef());
        builder.setModulePath(section.getModulePath());
        builder.setSyncStatus(section.getSyncStatus());
        builder.setSyncTrigger(section.getSyncTrigger());
        builder.setErrorMessage(section.getErrorMessage());
        builder.setModuleObjectId(section.getModuleObject());
        // Each interim object list is rebuilt from the single value stored in the section.
        builder.addParentInterimObject(section.getParentInterimObject());
        builder.addModuleInterimObject(section.getModuleInterimObject());
        return builder.build();
    }

}
