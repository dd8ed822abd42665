/*
 * Represents an annotated tag as a graph node whose single parent is the object it points to, and
 * which becomes a child of that target when parsed. parse runs once per tag, guarded by the PARSED
 * flag: it pushes graph flags onto an unparsed target, records the tagger time, caches tagger,
 * message and name as a Body through the graph and disposes the raw RevTag body. parseTagBody
 * rereads those fields without caching them.
 */
package org.tmatesoft.gitx.graph;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.cache.GxCacheEntry;
import org.tmatesoft.util.cache.GxSizeEstimator;
import org.tmatesoft.util.error.GxAssert;

public class GxGraphTag extends GxAbstractObject<RevTag> {

  /**
   * Null until parse succeeds; getBody then reads through the cache entry.
   */
  private GxCacheEntry<Body> body = null;

  private GxGraphObject[] children = EMPTY_ARRAY;

  /**
   * Tagger time in seconds, kept by parse because the raw body is disposed; a tag without a
   * tagger keeps the default of objects without a time of their own.
   */
  private long timestamp = super.getTimestamp();

  public GxGraphTag(@NotNull GxGraphObjectTable table, @NotNull RevTag revTag) {
    super(table, revTag);
  }

  @Nullable
  public Body getBody() {
    return body == null ? null : body.getData();
  }

  @NotNull
  @Override
  public GxGraphObject[] getChildren() {
    return children;
  }

  @NotNull
  public GxGraphObject getTarget() {
    // Resolves through the shared table, so the target's node is created on first use and reused
    // afterwards.
    return table.getGraphObject(revObject.getObject());
  }

  @Override
  public GxGraphObject[] getParentObjects() {
    return new GxGraphObject[]{getTarget()};
  }

  @Override
  public GxGraphObject[] getParentObjects(@NotNull GxParentFilter parentFilter) {
    // The filter sees the one parent at index 0, and either the whole array or the empty array
    // comes back.
    final GxGraphObject[] parentObjects = getParentObjects();

    GxAssert.assertEquals(1, parentObjects.length);

    return parentFilter.accept(this, parentObjects[0], 0) ? parentObjects : EMPTY_ARRAY;
  }

  @Override
  public void addChild(@NotNull GxGraphObject child) {
    children = addChild(children, child);
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @NotNull
  @Override
  public GxGraphTag parse(@NotNull GxGraph graph) {
    if (hasFlag(GxGraph.PARSED)) {
      return this;
    }

    try {
      super.parse(graph);

      processParents(graph);

      Body tagBody = new Body(revObject.getTaggerIdent(), revObject.getFullMessage(), revObject.getTagName());
      if (tagBody.getAuthor() != null) {
        // PersonIdent time is in milliseconds, so dividing by 1000 gives seconds, e.g.
        // 1500000000123 becomes 1500000000.
        timestamp = tagBody.getAuthor().getWhen().getTime()/1000L;
      }

      body = graph.addToCache(tagBody);

      addFlag(GxGraph.PARSED);
    } finally {
      // Runs even when parsing throws, so the raw body is always released; PARSED is set only on
      // success, so a failed parse is tried again on the next call.
      revObject.disposeBody();
    }

    return this;
  }

  private void processParents(@NotNull GxGraph graph) {
    for (GxGraphObject parentObject : getParentObjects()) {
      // Flags are pushed only to a target not yet parsed; the child link is added either way.
      if (!parentObject.hasFlag(GxGraph.PARSED)) {
        parentObject.addFlags(graph.getStickyFlags());
        carryPermanentFlags(parentObject, graph.getCarryFlags());
      }

      parentObject.addChild(this);
    }
  }

  @NotNull
  public Body parseTagBody(@NotNull GxGraph graph) {
    final Body body;

    try {
      // Parses afresh on each call and neither sets PARSED nor touches the cached body.
      graph.parseObjectBody(revObject);

      body = new Body(revObject.getTaggerIdent(), revObject.getFullMessage(), revObject.getTagName());
    } finally {
      revObject.disposeBody();
    }

    return body;
  }

  public static class Body {
    private final PersonIdent author;
    private final String message;
    private final String tag;

    public Body(PersonIdent author, String message, String tag) {
      this.author = author;
      this.message = message;
      this.tag = tag;
    }

    public PersonIdent getAuthor() {
      return author;
    }

    public String getMessage() {
      return message;
    }

    public String getTag() {
      return tag;
    }
  }

  public static class SizeEstimator implements GxSizeEstimator<Body> {
    @Override
    public long estimate(@NotNull Body data) {
      // A fixed 64 plus one per message character: a 100-character message estimates 164 and a
      // null message 64.
      long size = 64L;

      return size + (data.getMessage() == null ? 0L : data.getMessage().length());
    }
  }
}
