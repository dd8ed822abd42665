/*
 * Pairs a segment name with a GxEntryContent and passes mode and id lookups through to it.
 * Equality and hashing use only name and content, and both are final, so subclass instances such
 * as GxTreeEntry compare by value with plain entries.
 */
package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;

/**
 * A named tree entry: name, mode and object id. Entries are equal when name, mode bits and id
 * are, whatever their class, so a {@link GxTreeEntry} equals a GxEntry with the same values.
 */
public class GxEntry {

    @NotNull
    private final GxPath name;
    @NotNull
    private final GxEntryContent content;

    protected GxEntry(@NotNull GxPath name, @NotNull GxEntryContent content) {
        this.name = name;
        this.content = content;
    }

    @NotNull
    public static GxEntry newEntry(@NotNull GxPath name, @NotNull FileMode mode, @NotNull ObjectId id) {
        return new GxEntry(name, new GxEntryContent(mode, id));
    }

    @NotNull
    public static GxEntry newEntry(@NotNull GxPath name, @NotNull GxEntryContent content) {
        return new GxEntry(name, content);
    }

    @NotNull
    public GxPath getName() {
        return name;
    }

    @NotNull
    public GxEntryContent getContent() {
        return content;
    }

    @NotNull
    public FileMode getFileMode() {
        return content.getFileMode();
    }

    @NotNull
    public ObjectId getObjectId() {
        return content.getObjectId();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test, not a class check, is what lets a subclass instance equal a plain
        // GxEntry.
        if (!(o instanceof GxEntry)) {
            return false;
        }
        final GxEntry other = (GxEntry) o;
        // Content equality compares mode bits, so two FileMode instances with equal bits match.
        return name.equals(other.name) && content.equals(other.content);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries hash alike.
        return 31 * name.hashCode() + content.hashCode();
    }

    @Override
    public String toString() {
        // Prints the content's mode and hex id, then the name.
        return content + " " + name;
    }
}
