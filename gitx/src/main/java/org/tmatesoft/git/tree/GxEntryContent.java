package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a tree entry holds: its mode and object id. Two contents are equal when their mode bits
 * and ids are equal.
 */
public final class GxEntryContent {

    /**
     * The content of an absent entry. {@link #getContent(GxEntry)} returns this very instance for
     * null, so it may be compared by identity.
     */
    public static final GxEntryContent MISSING = new GxEntryContent(FileMode.MISSING, ObjectId.zeroId());
    public static final GxEntryContent EMPTY_TREE = new GxEntryContent(FileMode.TREE, Constants.EMPTY_TREE_ID);

    @NotNull
    private final FileMode fileMode;
    @NotNull
    private final ObjectId objectId;

    public GxEntryContent(@NotNull FileMode fileMode, @NotNull ObjectId objectId) {
        this.fileMode = fileMode;
        this.objectId = objectId;
    }

    /**
     * The entry's content, or {@link #MISSING} for null.
     */
    @NotNull
    public static GxEntryContent getContent(@Nullable GxEntry entry) {
        return entry == null ? MISSING : entry.getContent();
    }

    @NotNull
    public FileMode getFileMode() {
        return fileMode;
    }

    @NotNull
    public ObjectId getObjectId() {
        return objectId;
    }

    public boolean isMissing() {
        return fileMode.getBits() == FileMode.MISSING.getBits();
    }

    public boolean isTreeOrMissing() {
        return isMissing() || fileMode.getBits() == FileMode.TREE.getBits();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GxEntryContent)) {
            return false;
        }
        final GxEntryContent other = (GxEntryContent) o;
        return fileMode.getBits() == other.fileMode.getBits() && objectId.equals(other.objectId);
    }

    @Override
    public int hashCode() {
        return 31 * fileMode.getBits() + objectId.hashCode();
    }

    @Override
    public String toString() {
        return fileMode + " " + objectId.name();
    }
}
