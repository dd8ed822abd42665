/*
 * Editable form of the repository options. Lookups return editors, the add methods create new
 * entries, and the find-or-add helpers reuse a mapping that matches on target, tree action and
 * relevant options before creating a new one. The reverse helpers find or create the mapping that
 * leads from a target back to its source with the reversed action. Edits are applied through apply
 * with a progress monitor, and the commit protector and requested metadata ref updates are exposed
 * alongside them.
 */
package org.tmatesoft.gitx.options;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.gc.GxCommitProtector;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public interface GxRepositoryOptionsEditor extends GxRepositoryOptions {

    @Override
    @NotNull
    GxCoreOptionsEditor getCoreOptions() throws GxException;

    @Override
    @NotNull
    List<? extends GxModuleOptionsEditor> getModulesByRef(@NotNull String ref);

    default Map<GxPath, ? extends GxModuleOptionsEditor> getModulesMapByRef(@NotNull String ref) throws GxException {
        // Collectors.toMap throws IllegalStateException if two modules share a path. The resulting
        // map keeps no particular order.
        return getModulesByRef(ref).stream().collect(Collectors.toMap(GxModuleOptions::getPath, module -> module));
    }

    @NotNull
    GxModuleOptionsEditor addModuleToRef(@NotNull String ref) throws GxException;

    @Override
    @NotNull
    List<? extends GxModuleOptionsEditor> getModulesByObject(@NotNull ObjectId objectId) throws GxException;

    default Map<GxPath, ? extends GxModuleOptionsEditor> getModulesMapByObject(@NotNull ObjectId objectId) throws GxException {
        // Same path-keyed view as getModulesMapByRef, and it fails the same way on duplicate
        // paths.
        return getModulesByObject(objectId).stream().collect(Collectors.toMap(GxModuleOptions::getPath, module -> module));
    }

    @NotNull
    GxModuleOptionsEditor addModuleToObject(@NotNull ObjectId objectId) throws GxException;

    @Override
    @NotNull
    List<? extends GxObjectMappingEditor> getObjectMappings(@NotNull ObjectId objectId) throws GxException;

    @NotNull
    GxObjectMappingEditor addObjectMapping(@NotNull ObjectId objectId) throws GxException;

    @NotNull
    default GxObjectMappingEditor findOrAddObjectMapping(@NotNull ObjectId source, @NotNull GxObjectMapping objectMapping) {
        // An empty self mapping is never stored. A detached GxPlainObjectMapping is returned
        // instead, not registered through addObjectMapping, carrying source and the reversed tree
        // action.
        if (objectMapping.isEmptySelfMapping(source)) {
            return new GxPlainObjectMapping().setObjectId(source).setTreeAction(objectMapping.getTreeActionOrEmpty().reverse());
        } else {
            // Options are compared using the relevant options of the given mapping's tree action,
            // or of the empty action when it has none.
            final List<? extends GxObjectMappingEditor> editors = getObjectMappings(source)
                    .stream()
                    .filter(mappingEditor -> (objectMapping.getObjectIdOrZero().equals(mappingEditor.getObjectIdOrZero())))
                    .filter(mappingEditor -> (objectMapping.getTreeActionOrEmpty().equals(mappingEditor.getTreeActionOrEmpty())))
                    .filter(mappingEditor -> (GxOptions.equal(mappingEditor, objectMapping, objectMapping.getTreeActionOrEmpty().getRelevantOptions())))
                    .collect(Collectors.toList());
            // When nothing matches, a new editor is registered under source and gets every field
            // of objectMapping. When several match, the first one is returned.
            if (editors.isEmpty()) {
                final GxObjectMappingEditor newEditor = addObjectMapping(source);
                newEditor.copyFrom(objectMapping);
                return newEditor;
            } else {
                return editors.get(0);
            }
        }
    }

    @NotNull
    default GxObjectMappingEditor findOrAddReverseObjectMapping(@NotNull ObjectId source, @NotNull GxObjectMapping objectMapping) {
        // A null mapping has no target to store a reverse under, so it gets the same detached
        // result as an empty self mapping.
        if (objectMapping.isEmptySelfMapping(source) || objectMapping.isNull()) {
            return new GxPlainObjectMapping().setObjectId(source).setTreeAction(objectMapping.getTreeActionOrEmpty().reverse());
        } else {
            final ObjectId target = objectMapping.getObjectId();
            final GxTreeAction reverseTreeAction = objectMapping.getTreeAction().reverse();
            // Searches the mappings stored under target for one that points back to source with
            // the reversed action, comparing options by that reversed action.
            final List<? extends GxObjectMappingEditor> reverseMappings = getObjectMappings(target)
                    .stream()
                    .filter(reverseMapping -> source.equals(reverseMapping.getObjectIdOrNull()))
                    .filter(reverseMapping -> reverseTreeAction.equals(reverseMapping.getTreeActionOrEmpty()))
                    .filter(reverseMapping -> GxOptions.equal(reverseMapping, objectMapping, reverseTreeAction.getRelevantOptions()))
                    .collect(Collectors.toList());
            if (reverseMappings.isEmpty()) {
                final GxObjectMappingEditor newReverseMapping = addObjectMapping(target);
                // copyFrom brings over the forward id and action, so both are overwritten
                // afterwards to point back at source.
                newReverseMapping.copyFrom(objectMapping);
                newReverseMapping.setObjectId(source);
                newReverseMapping.setTreeAction(objectMapping.getTreeAction().reverse());
                return newReverseMapping;
            } else {
                return reverseMappings.get(0);
            }
        }
    }

    default GxObjectMapping reverseObjectMapping(@NotNull ObjectId source, @NotNull GxObjectMapping objectMapping) throws GxException {
        // Commits whichever mapping the helper returned, including the detached one built for null
        // or empty self mappings.
        return findOrAddReverseObjectMapping(source, objectMapping).commit();
    }

    @NotNull
    GxObjectOptionsEditor getObjectOptionsEditor(@NotNull ObjectId commitId);

    @NotNull
    GxCommitProtector getCommitProtector();

    @NotNull
    Map<String, GxRefDelta> getRequestedMetadataRefUpdates();

    void apply(GxProgressMonitor monitor);

    enum EditMode {
        EDIT,
        SYNC,
        PUSH
    }
}
