/*
 * Represents a blob as a leaf node in the object graph: it reports no parents whatever the filter,
 * and no children.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.RevBlob;
import org.jetbrains.annotations.NotNull;

public class GxGraphBlob extends GxAbstractObject<RevBlob> {

    public GxGraphBlob(GxGraphObjectTable table, RevBlob revBlob) {
        super(table, revBlob);
    }

    @Override
    public GxGraphObject[] getParentObjects(@NotNull GxParentFilter parentFilter) {
        return getParentObjects();
    }

    @Override
    public GxGraphObject[] getParentObjects() {
        return EMPTY_ARRAY;
    }

    @Override
    @NotNull
    public GxGraphObject[] getChildren() {
        return EMPTY_ARRAY;
    }

    @Override
    public void addChild(@NotNull GxGraphObject child) {
    }
}
