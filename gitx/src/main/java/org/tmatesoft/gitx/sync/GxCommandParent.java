/*
 * Immutable value describing one candidate parent of a sync command: its object id, a priority and
 * an active flag. equals and hashCode use all three fields, so the same id with a different
 * priority or activity counts as a different parent, for example in sets. toString gives text such
 * as "active high 1a2b…".
 */
package org.tmatesoft.gitx.sync;

import java.util.Locale;
import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;

public class GxCommandParent {

    @NotNull private final ObjectId parentId;
    @NotNull private final Priority priority;

    private final boolean active;

    public GxCommandParent(@NotNull final ObjectId parentId, @NotNull final Priority priority, final boolean active) {
        this.parentId = parentId;
        this.priority = priority;
        this.active = active;
    }

    @NotNull
    public ObjectId getParentId() {
        return parentId;
    }

    @NotNull
    public Priority getPriority() {
        return priority;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final GxCommandParent that = (GxCommandParent) o;
        // Comparing priorities with == is valid because enum constants are singletons.
        return active == that.active && parentId.equals(that.parentId) && priority == that.priority;
    }

    @Override
    public int hashCode() {
        return Objects.hash(parentId, priority, active);
    }

    @Override
    public String toString() {
        return (active ? "active " : "inactive ") + priority.toString().toLowerCase(Locale.US) + " " + parentId.name();
    }

    public enum Priority {
        MANDATORY,
        HIGH,
        LOW
    }
}
