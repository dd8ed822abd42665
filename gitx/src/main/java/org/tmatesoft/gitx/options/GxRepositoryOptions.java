/*
 * Read access to the module and object-mapping options of one repository, looked up by ref or by
 * object id. Implementations supply the abstract lookups. The default methods build on them: they
 * gather the modules of several refs into ordered maps and URL sets, add self mappings to the
 * stored mappings, and have getObjectMappingsByModule follow mappings recursively into a composite
 * mapping for one module. Instances are AutoCloseable, and their close may throw GxException.
 */
package org.tmatesoft.gitx.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.sync.GxCompositeMapping;
import org.tmatesoft.util.error.GxException;

public interface GxRepositoryOptions extends AutoCloseable {

    /**
     * Default action for mapping a parent object to a module, made of the extract-module, exclude,
     * include and expand-tree steps in that order. The four-argument getObjectMappingsByModule
     * receives it when no action is given.
     */
    @NotNull
    GxTreeAction PARENT_TO_MODULE_ACTION = GxCompositeTreeAction.create(GxBasicTreeAction.EXTRACT_MODULE, GxBasicTreeAction.EXCLUDE, GxBasicTreeAction.INCLUDE, GxBasicTreeAction.EXPAND_TREE);

    boolean hasModuleUpdates(@NotNull String ref) throws GxException;

    @NotNull
    List<? extends GxModuleOptions> getModulesByRef(@NotNull String ref) throws GxException;

    @NotNull
    default Map<String, List<? extends GxModuleOptions>> getModulesByRefs(@NotNull Set<String> refs) {
        final Map<String, List<? extends GxModuleOptions>> result = new LinkedHashMap<>(refs.size());
        // The LinkedHashMap keeps the iteration order of refs. Because refs is a Set, each ref is
        // looked up exactly once.
        refs.forEach(ref -> result.computeIfAbsent(ref, key -> getModulesByRef(ref)));
        return result;
    }

    @NotNull
    default Set<GxUrl> collectModuleUrls(@NotNull Set<String> refs) {
        final Map<String, List<? extends GxModuleOptions>> refToModules = getModulesByRefs(refs);
        // All modules of all refs are flattened to their URLs. The LinkedHashSet drops URLs shared
        // by several modules and keeps them in first-seen order.
        return refToModules.values()
                .stream()
                .flatMap(Collection::stream)
                .map(GxModuleOptions::getUrl)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @NotNull
    List<? extends GxModuleOptions> getOldModulesByRef(@NotNull String ref) throws GxException;

    @NotNull
    List<? extends GxModuleOptions> getModulesByObject(@NotNull ObjectId objectId) throws GxException;

    boolean hasModulesByObject(@NotNull ObjectId objectId) throws GxException;

    @NotNull
    List<? extends GxObjectMapping> getObjectMappings(@NotNull ObjectId objectId) throws GxException;

    default List<? extends GxObjectMapping> getObjectAndSelfMappings(@NotNull ObjectId objectId) {
        // The result is copied into a new list so that appending self mappings leaves the list
        // from getObjectMappings untouched. Stored mappings come first, then the self mappings.
        final List<GxObjectMapping> objectMappings = new ArrayList<>(getObjectMappings(objectId));
        for (GxBasicTreeAction treeAction : GxBasicTreeAction.values()) {
            // Skips EMPTY, and also any non-EMPTY action whose getSelfMapping returns null.
            if (treeAction != GxBasicTreeAction.EMPTY) {
                final GxObjectMapping selfMapping = treeAction.getSelfMapping(objectId);
                if (selfMapping != null) {
                    objectMappings.add(selfMapping);
                }
            }
        }
        return objectMappings;
    }

    default boolean hasObjectMapping(@NotNull ObjectId objectId, @NotNull GxObjectMapping mapping) {
        // A mapping counts as present only if all three match: the ids from getObjectIdOrZero, the
        // compact tree actions, and the options that the existing mapping's tree action marks as
        // relevant.
        return getObjectMappings(objectId)
                .stream()
                .filter(existingMapping -> (existingMapping.getObjectIdOrZero().equals(mapping.getObjectIdOrZero())))
                .filter(existingMapping -> (existingMapping.getCompactTreeAction().equals(mapping.getCompactTreeAction())))
                .anyMatch(existingMapping -> GxOptions.equal(existingMapping, mapping, existingMapping.getTreeAction().getRelevantOptions()));
    }

    @NotNull
    default GxCompositeMapping getObjectMappingsByModule(@NotNull ObjectId objectId, @NotNull GxModuleOptions moduleOptions) {
        // Passes every sync stage, so no module-extracting mapping is filtered out by stage.
        return getObjectMappingsByModule(objectId, moduleOptions, EnumSet.allOf(GxSyncStage.class));
    }

    @NotNull
    default GxCompositeMapping getObjectMappingsByModule(@NotNull ObjectId objectId, @NotNull GxModuleOptions moduleOptions, @NotNull EnumSet<GxSyncStage> stages) {
        return getObjectMappingsByModule(objectId, moduleOptions, stages, PARENT_TO_MODULE_ACTION);
    }

    @NotNull
    default GxCompositeMapping getObjectMappingsByModule(@NotNull ObjectId objectId, @NotNull GxModuleOptions moduleOptions, @NotNull EnumSet<GxSyncStage> stages, @NotNull GxTreeAction treeAction) {
        // Ends the recursion: once the whole action is consumed, the object itself is the final
        // mapping.
        if (treeAction == GxBasicTreeAction.EMPTY) {
            return GxCompositeMapping.newFinalMapping(objectId);
        }
        final GxCompositeMapping.Builder builder = new GxCompositeMapping.Builder(objectId, treeAction);
        for (GxObjectMapping mapping : getObjectAndSelfMappings(objectId)) {
            // Only mappings whose action is a prefix of the wanted action can be part of a path
            // for it.
            if (!treeAction.startsWith(mapping.getTreeAction())) {
                continue;
            }
            if (!GxOptions.equal(moduleOptions, mapping, mapping.getTreeAction().getRelevantOptions())) {
                continue;
            }
            // The stage filter applies only to mappings that extract a module. Other mappings pass
            // whatever their stage.
            if (mapping.getTreeAction().extractsModule()) {
                if (!stages.contains(mapping.getStageOrUnknown())) {
                    continue;
                }
            }
            // A null mapping ends the path here, so it is added without recursing.
            if (mapping.isNull()) {
                builder.addNullSegment(mapping);
            } else {
                // Recurses on the mapping's target with whatever part of treeAction is left after
                // this mapping's action.
                final GxCompositeMapping remainingMapping = getObjectMappingsByModule(
                        mapping.getObjectId(),
                        moduleOptions,
                        stages,
                        treeAction.getRemainingAction(mapping.getTreeAction())
                );
                // Keeps a branch only if the remaining action ran out or the deeper call found at
                // least one segment. A target with no usable mappings and actions still left is
                // dropped as a dead end.
                if (remainingMapping.getTreeAction().isEmpty() || !remainingMapping.getSegments().isEmpty()) {
                    builder.addSegment(mapping, remainingMapping);
                }
            }
        }
        return builder.build();
    }

    @NotNull
    GxObjectOptions getObjectOptions(@NotNull ObjectId objectId) throws GxException;

    @NotNull
    GxCoreOptions getCoreOptions() throws GxException;

    @NotNull
    GxBuildVersion getVersion();

    @Override
    void close() throws GxException;
}
