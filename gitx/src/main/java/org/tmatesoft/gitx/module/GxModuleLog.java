/*
 * Caches module-matching results so that a ref or object already matched is answered without
 * asking the GxModuleMatcher again. Lookups by resolved ref go through a hash map, and lookups by
 * object id go through a JGit ObjectIdOwnerMap; both fall back to the matcher on a miss. Beside
 * the cached entry, each object keeps a table keyed by ref name and module path that records which
 * module the object was matched to for that ref's module. saveRefModule fills this table and
 * matchRefModule reads it back.
 */
package org.tmatesoft.gitx.module;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdOwnerMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.options.GxModuleOptions;

public class GxModuleLog {
    @NotNull
    private final GxModuleMatcher matcher;

    /**
     * One cached result per resolved ref; a hit depends on GxResolvedRef's equals and hashCode.
     */
    @NotNull
    private final Map<GxResolvedRef, GxModuleLogEntry> refs;
    @NotNull
    private final ObjectMap objects;

    public GxModuleLog(@NotNull GxModuleMatcher matcher) {
        this.matcher = matcher;
        refs = new HashMap<>();
        objects = new ObjectMap();
    }

    @NotNull
    public GxModuleLogEntry getLogEntry(@NotNull GxResolvedRef resolvedRef) {
        // If the matcher returned null, HashMap.computeIfAbsent stores nothing and returns null,
        // so the next call for that ref asks the matcher again.
        return refs.computeIfAbsent(resolvedRef, key -> matcher.matchRef(resolvedRef));
    }

    @NotNull
    public GxModuleLogEntry getLogEntry(@NotNull ObjectId objectId) {
        return objects.computeEntryIfAbsent(objectId, key -> matcher.matchObject(objectId));
    }

    /**
     * Only the module's path goes into the key, so two module options with equal paths share one
     * slot. The result is null both when nothing was saved and when null was saved, and the caller
     * cannot tell these cases apart.
     */
    @Nullable
    public GxModuleOptions matchRefModule(@NotNull ObjectId objectId, @NotNull String ref, @NotNull GxModuleOptions refModule) {
        return objects.matchRefModule(objectId, ref, refModule.getPath());
    }

    public void saveRefModule(@NotNull ObjectId objectId, @Nullable GxModuleOptions objectModule, @NotNull String ref, @NotNull GxModuleOptions refModule) {
        objects.saveRefModule(objectId, objectModule, ref, refModule.getPath());
    }

    /**
     * Keeps one ObjectEntry per object id, created lazily by either computeEntryIfAbsent or
     * saveRefModule. Because of this, an entry may hold ref data but no matched modules yet.
     */
    private static class ObjectMap {
        @NotNull
        private final ObjectIdOwnerMap<ObjectEntry> map;

        public ObjectMap() {
            map = new ObjectIdOwnerMap<>();
        }

        @NotNull
        public GxModuleLogEntry computeEntryIfAbsent(@NotNull ObjectId objectId, @NotNull Function<ObjectId, GxModuleLogEntry> function) {
            ObjectEntry objectEntry = map.get(objectId);
            if (objectEntry == null) {
                objectEntry = new ObjectEntry(objectId);
                map.add(objectEntry);
            }
            // A null modules entry means no match has been cached yet, which is also the state of
            // entries first created by saveRefModule; the matcher runs then and its result is
            // kept.
            GxModuleLogEntry modulesEntry = objectEntry.getModulesEntry();
            if (modulesEntry == null) {
                modulesEntry = function.apply(objectId);
                objectEntry.setModulesEntry(modulesEntry);
            }
            return modulesEntry;
        }

        @Nullable
        public GxModuleOptions matchRefModule(@NotNull ObjectId objectId, @NotNull String ref, @NotNull GxPath path) {
            ObjectEntry objectEntry = map.get(objectId);
            if (objectEntry == null) {
                return null;
            }
            return objectEntry.getRefPathMap().get(new RefPath(ref, path));
        }

        public void saveRefModule(ObjectId objectId, GxModuleOptions objectModule, String ref, GxPath path) {
            ObjectEntry objectEntry = map.get(objectId);
            if (objectEntry == null) {
                objectEntry = new ObjectEntry(objectId);
                map.add(objectEntry);
            }
            // Overwrites any earlier value for the same ref and path, and a null objectModule is
            // stored as it is.
            objectEntry.getRefPathMap().put(new RefPath(ref, path), objectModule);
        }
    }

    /**
     * Composite key of ref name and module path; equals and hashCode use exactly these two fields,
     * so they stay consistent for HashMap lookups.
     */
    private static class RefPath {
        @NotNull
        private final String ref;
        @NotNull
        private final GxPath path;

        public RefPath(@NotNull String ref, @NotNull GxPath path) {
            this.ref = ref;
            this.path = path;
        }

        @NotNull
        public String getRef() {
            return ref;
        }

        @NotNull
        public GxPath getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RefPath refPath = (RefPath) o;
            return ref.equals(refPath.ref) && path.equals(refPath.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ref, path);
        }

        @Override
        public String toString() {
            return ref + ":" + path;
        }
    }

    private static class ObjectEntry extends ObjectIdOwnerMap.Entry {
        private GxModuleLogEntry modulesEntry = null;
        private final Map<RefPath, GxModuleOptions> refPathMap = new HashMap<>();

        private ObjectEntry(AnyObjectId id) {
            super(id);
        }

        private GxModuleLogEntry getModulesEntry() {
            return modulesEntry;
        }

        private void setModulesEntry(GxModuleLogEntry modulesEntry) {
            this.modulesEntry = modulesEntry;
        }

        public Map<RefPath, GxModuleOptions> getRefPathMap() {
            return refPathMap;
        }
    }
}
