/*
 * Pairs two graph objects, left and right, with a Type that says whether they match, which side
 * leads or whether they diverged.
 */
package org.tmatesoft.gitx.sync;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraphObject;

public class GxObjectUpdate {

    @NotNull
    private final GxGraphObject left;

    @NotNull
    private final GxGraphObject right;

    @NotNull
    private final Type type;

    public GxObjectUpdate(@NotNull GxGraphObject left, @NotNull GxGraphObject right, @NotNull Type type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @NotNull
    public GxGraphObject getLeft() {
        return left;
    }

    @NotNull
    public GxGraphObject getRight() {
        return right;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    /**
     * NONE marks no update, the two directions name which side moves to the other, and DIVERGED
     * marks sides that both changed.
     */
    public enum Type {
        NONE,
        LEFT_TO_RIGHT,
        RIGHT_TO_LEFT,
        DIVERGED
    }
}
