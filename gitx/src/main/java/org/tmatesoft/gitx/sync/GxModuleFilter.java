/*
 * Decides, during a graph walk for one ref pair, which repository refs, parent links and object
 * mappings are accepted, using the module log as the record of each commit's module. For a ref or
 * a parent link, it finds the log entry for the matching module path and accepts only if that
 * entry lists the expected parent. Each accepted parent is saved back to the log, so that when the
 * walk reaches that parent, matchRefModule can find its module. Objects without the repository
 * flag pass unchanged.
 */
package org.tmatesoft.gitx.sync;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.gitx.graph.GxGraphObject;
import org.tmatesoft.gitx.graph.GxMappingFilter;
import org.tmatesoft.gitx.graph.GxMappingFlags;
import org.tmatesoft.gitx.graph.GxParentFilter;
import org.tmatesoft.gitx.graph.GxRefFilter;
import org.tmatesoft.gitx.graph.GxRefPair;
import org.tmatesoft.gitx.module.GxModuleEntry;
import org.tmatesoft.gitx.module.GxModuleLog;
import org.tmatesoft.gitx.module.GxModuleLogEntry;
import org.tmatesoft.gitx.options.GxModuleOptions;
import org.tmatesoft.gitx.options.GxObjectMapping;
import org.tmatesoft.gitx.options.ref.GxOperation;
import org.tmatesoft.util.error.GxException;

public class GxModuleFilter implements GxRefFilter, GxParentFilter, GxMappingFilter, GxModuleOptionsProvider {

    @NotNull
    private final GxModuleLog moduleLog;
    @NotNull
    private final GxRefPair refPair;
    @NotNull
    private final GxMappingFlags flags;

    public GxModuleFilter(@NotNull GxModuleLog moduleLog, @NotNull GxRefPair refPair, @NotNull GxMappingFlags flags) {
        this.moduleLog = moduleLog;
        this.refPair = refPair;
        this.flags = flags;
    }

    @Override
    public boolean acceptRepositoryRef(@NotNull String ref, @NotNull GxGraphObject object) {
        // The ref's log entry is looked up by ref name together with the object it points to.
        GxModuleLogEntry refEntry = moduleLog.getLogEntry(new GxResolvedRef(ref, object.getObjectId()));
        GxModuleOptions refModule = refPair.getModuleOptions();

        // The tip's own id is passed as the parent id, so the ref is accepted only if the pair's
        // module entry lists that same object among its parents.
        GxModuleEntry.Parent parent = matchParent(object.getObjectId(), refEntry, refModule);
        if (parent == null) {
            return false;
        }

        saveMatchedModule(parent);
        return true;
    }

    @Override
    public boolean acceptModuleRef(@NotNull String ref, @NotNull GxGraphObject object) {
        return true;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxGraphObject parent, int idx) {
        // Objects not flagged as repository objects pass without consulting the log.
        if (!object.hasFlag(flags.getRepositoryFlag())) {
            return true;
        }

        // The child's module was saved when the child itself was accepted; if nothing was saved,
        // matchRefModule throws.
        GxModuleOptions objectModule = matchRefModule(object.getObjectId());

        GxModuleLogEntry entry = moduleLog.getLogEntry(object.getObjectId());

        // The link is kept only when the log entry for the child's module records this parent's
        // id.
        GxModuleEntry.Parent parentEntry = matchParent(parent.getObjectId(), entry, objectModule);
        if (parentEntry == null) {
            return false;
        }

        saveMatchedModule(parentEntry);
        return true;
    }

    @Override
    public boolean accept(@NotNull GxGraphObject object, @NotNull GxObjectMapping objectMapping) {
        if (!object.hasFlag(flags.getRepositoryFlag())) {
            return true;
        }

        // Mapping acceptance is delegated to the module recorded in the log for this object.
        GxModuleOptions module = matchRefModule(object.getObjectId());
        return module.matchesObjectMapping(objectMapping);
    }

    @Override
    public @NotNull GxModuleOptions getModuleOptions(@NotNull ObjectId objectId, @NotNull GxOperation operation) {
        // PUSH uses the module recorded for each object in the log, and every other operation uses
        // the pair's configured module options.
        if (operation == GxOperation.PUSH) {
            return matchRefModule(objectId);
        } else {
            return refPair.getModuleOptions();
        }
    }

    @Nullable
    private GxModuleEntry.Parent matchParent(@NotNull ObjectId parentId, @NotNull GxModuleLogEntry entry, @NotNull GxModuleOptions targetModule) {
        // find matching module entry for objectId by targetModule
        // then, find matching parent entry in that module and return it
        for (GxModuleEntry singleModuleEntry : entry.getEntries()) {

            // Modules are compared by path. Every entry with the same path is searched, and the
            // first parent with the given id wins. Null is returned when no entry has the path or
            // none of its parents has the id.
            if (targetModule.getPath().equals(singleModuleEntry.getModule().getPath())) {

                for (GxModuleEntry.Parent moduleParent : singleModuleEntry.getParents()) {
                    if (moduleParent.getObjectId().equals(parentId)) {
                        return moduleParent;
                    }
                }
            }
        }
        return null;
    }

    @NotNull
    private GxModuleOptions matchRefModule(@NotNull ObjectId objectId) {
        // The lookup passes the pair's repository ref and module options along with the object id.
        GxModuleOptions module = moduleLog.matchRefModule(objectId, refPair.getRepositoryRef(), refPair.getModuleOptions());
        if (module == null) {
            throw new GxException("Internal error occurred while fetching %s of %s into %s:\nmatching module is not initialized for %s",
                    refPair.getModuleRef(), refPair.getModule().getDescriptor().getDisplayName(), refPair.getRepositoryRef(), objectId.name());
        }
        return module;
    }

    private void saveMatchedModule(@NotNull GxModuleEntry.Parent parent) {
        // This stores the parent's module under the parent's own object id, which is the id later
        // given to matchRefModule when the walk visits that parent.
        moduleLog.saveRefModule(parent.getObjectId(), parent.getParentModule(), refPair.getRepositoryRef(), refPair.getModuleOptions());
    }
}
