package org.tmatesoft.git.ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable map from full ref names to object ids, ordered by name. Absent refs have no entry;
 * the zero id never appears as a value.
 */
public final class GxRefMap implements Iterable<GxResolvedRef> {

    public static final GxRefMap EMPTY = new GxRefMap(new TreeMap<>());

    @NotNull
    private final Map<String, ObjectId> refs;

    private GxRefMap(@NotNull TreeMap<String, ObjectId> refs) {
        this.refs = Collections.unmodifiableMap(refs);
    }

    @Nullable
    public ObjectId getObjectId(@NotNull String refName) {
        return refs.get(refName);
    }

    /**
     * The id of the ref, or the zero id when it is absent.
     */
    @NotNull
    public ObjectId getObjectIdOrZero(@NotNull String refName) {
        final ObjectId objectId = refs.get(refName);
        return objectId == null ? ObjectId.zeroId() : objectId;
    }

    @Nullable
    public GxResolvedRef getRef(@NotNull String refName) {
        final ObjectId objectId = refs.get(refName);
        return objectId == null ? null : new GxResolvedRef(refName, objectId);
    }

    @NotNull
    public Set<String> getRefNames() {
        return refs.keySet();
    }

    @NotNull
    public GxRefMap filterBy(@NotNull Predicate<GxResolvedRef> predicate) {
        final TreeMap<String, ObjectId> filtered = new TreeMap<>();
        for (GxResolvedRef ref : this) {
            if (predicate.test(ref)) {
                filtered.put(ref.getName(), ref.getObjectId());
            }
        }
        return new GxRefMap(filtered);
    }

    /**
     * Keeps the refs whose names start with the prefix and removes the prefix from their names.
     */
    @NotNull
    public GxRefMap stripPrefix(@NotNull String prefix) {
        final TreeMap<String, ObjectId> stripped = new TreeMap<>();
        for (Map.Entry<String, ObjectId> entry : refs.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                stripped.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return new GxRefMap(stripped);
    }

    /**
     * A new map with the deltas applied in order: a zero new id removes the ref, any other id
     * sets it. The old ids of the deltas are not checked.
     */
    @NotNull
    public GxRefMap applyRefDeltas(@NotNull List<GxRefDelta> deltas) {
        if (deltas.isEmpty()) {
            return this;
        }
        final TreeMap<String, ObjectId> applied = new TreeMap<>(refs);
        for (GxRefDelta delta : deltas) {
            if (delta.isDeletion()) {
                applied.remove(delta.getRefName());
            } else {
                applied.put(delta.getRefName(), delta.getNewObjectId());
            }
        }
        return new GxRefMap(applied);
    }

    /**
     * The deltas, ordered by ref name, that turn this map into the target map.
     */
    @NotNull
    public List<GxRefDelta> diff(@NotNull GxRefMap target) {
        final Set<String> names = new TreeSet<>(refs.keySet());
        names.addAll(target.refs.keySet());
        final List<GxRefDelta> deltas = new ArrayList<>();
        for (String name : names) {
            final ObjectId oldObjectId = getObjectIdOrZero(name);
            final ObjectId newObjectId = target.getObjectIdOrZero(name);
            if (!oldObjectId.equals(newObjectId)) {
                deltas.add(new GxRefDelta(name, oldObjectId, newObjectId));
            }
        }
        return deltas;
    }

    @NotNull
    @Override
    public Iterator<GxResolvedRef> iterator() {
        final Iterator<Map.Entry<String, ObjectId>> entries = refs.entrySet().iterator();
        return new Iterator<GxResolvedRef>() {
            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public GxResolvedRef next() {
                final Map.Entry<String, ObjectId> entry = entries.next();
                return new GxResolvedRef(entry.getKey(), entry.getValue());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof GxRefMap && refs.equals(((GxRefMap) o).refs);
    }

    @Override
    public int hashCode() {
        return refs.hashCode();
    }

    @Override
    public String toString() {
        return refs.toString();
    }

    public static class Builder {

        @NotNull
        private final TreeMap<String, ObjectId> refs = new TreeMap<>();

        /**
         * Adds the ref; a zero id leaves it out, and a later ref with the same name wins.
         */
        @NotNull
        public Builder addRef(@NotNull GxResolvedRef ref) {
            if (ObjectId.zeroId().equals(ref.getObjectId())) {
                refs.remove(ref.getName());
            } else {
                refs.put(ref.getName(), ref.getObjectId());
            }
            return this;
        }

        @NotNull
        public GxRefMap build() {
            return new GxRefMap(new TreeMap<>(refs));
        }
    }
}
