/*
 * Maps object ids to graph nodes so each Git object gets one GxGraphObject per table, created on
 * first request. Commits must already be GxGraphCommit instances and are stored as they are; tags,
 * blobs and trees are wrapped in new nodes that keep a reference back to this table.
 */
package org.tmatesoft.gitx.graph;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevBlob;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxAssert;

public class GxGraphObjectTable {

  @NotNull
  private final Map<ObjectId, GxGraphObject> graphObjects = new HashMap<>();

  @Nullable
  protected GxGraphObject getCachedGraphObject(@NotNull ObjectId objectId) {
    return graphObjects.get(objectId);
  }

  @NotNull
  public GxGraphObject getGraphObject(@NotNull RevObject revObject) {
    // The RevObject itself is the key; as a JGit ObjectId it compares by object id, so another
    // RevObject with the same id finds the cached node.
    GxGraphObject graphObject = graphObjects.get(revObject);

    if (graphObject == null) {
      graphObject = createGraphObject(revObject);

      graphObjects.put(revObject, graphObject);
    }

    return graphObject;
  }

  @NotNull
  private GxGraphObject createGraphObject(@NotNull RevObject revObject) {
    if (revObject instanceof RevCommit) {
      GxAssert.assertTrue(revObject instanceof GxGraphCommit);

      return (GxGraphCommit) revObject;
    } else if (revObject instanceof RevTag) {
      return new GxGraphTag(this, (RevTag) revObject);
    } else if (revObject instanceof RevBlob) {
      return new GxGraphBlob(this, (RevBlob) revObject);
    } else if (revObject instanceof RevTree) {
      return new GxGraphTree(this, (RevTree) revObject);
    }

    // Any other RevObject kind ends here and nothing is cached.
    throw new IllegalArgumentException("Unsupported rev object: " + revObject);
  }
}
