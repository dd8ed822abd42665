/*
 * Pairs a full ref name with the object id it points at, as an immutable value whose equality and
 * hash follow both fields together.
 */
package org.tmatesoft.git.ref;

import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

/**
 * A ref by its full name and the object id it points at. Equal when name and id are equal.
 */
public final class GxResolvedRef {

    @NotNull
    private final String name;
    @NotNull
    private final ObjectId objectId;

    public GxResolvedRef(@NotNull String name, @NotNull ObjectId objectId) {
        this.name = name;
        // The id is copied, so later changes to a mutable id the caller passed in do not reach
        // this ref or its hash.
        this.objectId = objectId.copy();
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ObjectId getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxResolvedRef)) {
            return false;
        }
        final GxResolvedRef that = (GxResolvedRef) o;
        return name.equals(that.name) && objectId.equals(that.objectId);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal refs always share a hash
        // code.
        return Objects.hash(name, objectId);
    }

    @Override
    public String toString() {
        // The id is printed in its hex form, for example refs/heads/main=<hex id>.
        return name + "=" + objectId.name();
    }
}
