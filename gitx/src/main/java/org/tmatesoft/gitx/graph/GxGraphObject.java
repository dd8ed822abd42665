/*
 * Declares the common view of a node in the graph: its id and object type, flag bits and flags,
 * parent and child links, a timestamp, and a parse step against a GxGraph that returns the parsed
 * node.
 */
package org.tmatesoft.gitx.graph;

import java.util.BitSet;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevObject;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.repository.GxObjectType;

public interface GxGraphObject {

  /**
   * Shared zero-length array that implementations return when a node has no children or parents,
   * so no empty array is built per call.
   */
  GxGraphObject[] EMPTY_ARRAY = new GxGraphObject[0];

  @NotNull
  ObjectId getObjectId();

  @NotNull
  BitSet getBits();

  @NotNull
  RevObject asRevObject();

  @NotNull
  GxObjectType getObjectType();

  @NotNull
  GxGraphObject[] getChildren();

  void addChild(@NotNull GxGraphObject child);

  long getTimestamp();

  boolean hasFlag(@NotNull GxGraphFlag flag);

  void addFlag(@NotNull GxGraphFlag flag);

  boolean parentsLoaded();

  GxGraphObject[] getParentObjects();

  GxGraphObject[] getParentObjects(@NotNull GxParentFilter parentFilter);

  int getParentCount();

  boolean hasAnyFlag(@NotNull GxGraphFlagSet flags);

  boolean hasFlags(@NotNull GxGraphFlagSet flags);

  void carryPermanentFlags(@NotNull GxGraphObject parent, @NotNull GxGraphFlagSet flags);

  void addFlags(@NotNull GxGraphFlagSet flags);

  void removeFlag(GxGraphFlag flag);

  @NotNull
  GxGraphObject parse(@NotNull GxGraph graph);
}
