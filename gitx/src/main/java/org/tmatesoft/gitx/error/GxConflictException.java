/*
 * Conflict error tagged with a Kind, so callers can branch on the kind of conflict instead of
 * parsing the message text. Each public factory fixes one Kind and passes the message and its
 * arguments on to GxException; the kind is final and is read back through getConflictKind.
 */
package org.tmatesoft.gitx.error;

import org.tmatesoft.util.error.GxException;

public class GxConflictException extends GxException {

    public static GxConflictException createExclusionObstructionConflict(String message, Object... args) {
        return new GxConflictException(Kind.EXCLUSION_OBSTRUCTION, message, args);
    }

    public static GxConflictException createClassic(String message, Object... args) {
        return new GxConflictException(Kind.CLASSIC, message, args);
    }

    public static GxConflictException createNoMoreParentsCombinations(String message, Object... args) {
        return new GxConflictException(Kind.NO_MORE_PARENTS_COMBINATIONS, message, args);
    }

    public enum Kind {
        CLASSIC,
        EXCLUSION_OBSTRUCTION,
        NO_MORE_PARENTS_COMBINATIONS,
        ;
    }

    /**
     * Set once in the constructor; the three factories each pass an enum constant, so an instance
     * built through them always has a kind.
     */
    private final Kind conflictKind;

    private GxConflictException(Kind conflictKind, String message, Object... args) {
        super(message, args);
        this.conflictKind = conflictKind;
    }

    private GxConflictException(Throwable cause, Kind conflictKind, String message, Object... args) {
        super(cause, message, args);
        this.conflictKind = conflictKind;
    }

    public Kind getConflictKind() {
        return conflictKind;
    }

}
