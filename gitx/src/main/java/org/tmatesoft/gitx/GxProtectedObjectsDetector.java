/*
 * Runs the base class's missing-objects detection starting from a caller-given list of object ids
 * as its heads.
 */
package org.tmatesoft.gitx;

import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.graph.GxMissingObjectsDetector;
import org.tmatesoft.gitx.sync.GxRefsView;

public class GxProtectedObjectsDetector extends GxMissingObjectsDetector {
  
  private final List<ObjectId> protectedObjects;

  public GxProtectedObjectsDetector(@NotNull GxGraph graph, @NotNull GxRefsView view, @NotNull List<ObjectId> protectedObjects) {
    super(graph, view);
    this.protectedObjects = protectedObjects;
  }

  @NotNull
  @Override
  protected List<ObjectId> collectHeads() {
    // The list is returned as given, so later changes to it by the caller show up here.
    return protectedObjects;
  }

}
