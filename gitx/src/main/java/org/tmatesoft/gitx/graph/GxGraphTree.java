/*
 * Treats a tree as a leaf of the graph: it reports no parents and no children, drops added
 * children and ignores any parent filter.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;

public class GxGraphTree extends GxAbstractObject<RevTree> {

  public GxGraphTree(GxGraphObjectTable table, RevTree revTree) {
    super(table, revTree);
  }

  @NotNull
  @Override
  public GxGraphObject[] getChildren() {
    return EMPTY_ARRAY;
  }

  @Override
  public void addChild(@NotNull GxGraphObject child) {
  }

  @Override
  public GxGraphObject[] getParentObjects() {
    return EMPTY_ARRAY;
  }

  @Override
  public GxGraphObject[] getParentObjects(@NotNull GxParentFilter parentFilter) {
    return getParentObjects();
  }
}
