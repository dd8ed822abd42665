package org.tmatesoft.git.repository;

import org.eclipse.jgit.lib.Constants;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.util.error.GxException;

/**
 * The four kinds of Git objects.
 */
public enum GxObjectType {
    COMMIT(Constants.OBJ_COMMIT),
    TREE(Constants.OBJ_TREE),
    BLOB(Constants.OBJ_BLOB),
    TAG(Constants.OBJ_TAG);

    private final int jgitType;

    GxObjectType(int jgitType) {
        this.jgitType = jgitType;
    }

    /**
     * Maps a JGit Constants.OBJ_* type code; any other code throws.
     */
    @NotNull
    public static GxObjectType fromObjectType(int jgitType) {
        for (GxObjectType type : values()) {
            if (type.jgitType == jgitType) {
                return type;
            }
        }
        throw new GxException("Unknown object type code: %d", jgitType);
    }

    /**
     * Git's name of the type: "commit", "tree", "blob" or "tag".
     */
    @NotNull
    public String toShortString() {
        return Constants.typeString(jgitType);
    }
}
