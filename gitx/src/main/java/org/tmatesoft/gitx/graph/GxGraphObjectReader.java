/*
 * Serves object reads for a graph by forwarding every ObjectReader call to a delegate, which
 * starts as the given reader and is replaced by a GxCompositeObjectReader the first time a module
 * reader is added. From then on the original reader becomes the composite's parent module reader,
 * tagged with the graph's parent descriptor and flag. Module lookups go to the parent reader for
 * the parent module and to the composite for other modules; before any module is added, lookups
 * for other modules return null.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.sync.GxModuleDescriptor;

public class GxGraphObjectReader extends ObjectReader {

  @NotNull
  private final GxGraph graph;

  /**
   * Not final because enableCompositeReader replaces it; each read method and close use whatever
   * it holds at call time.
   */
  @NotNull
  private ObjectReader delegate;

  public GxGraphObjectReader(@NotNull GxGraph graph, @NotNull ObjectReader delegate) {
    this.graph = graph;
    this.delegate = delegate;
  }

  /**
   * Without a composite the delegate itself is the parent reader; with one, the composite supplies
   * the reader it was built around.
   */
  @NotNull
  public ObjectReader getParentObjectReader() {
    if (delegate instanceof GxCompositeObjectReader) {
      GxCompositeObjectReader compositeObjectReader = (GxCompositeObjectReader) delegate;
      return compositeObjectReader.getParentObjectReader();
    }

    return delegate;
  }

  public boolean isComposite() {
    return getCompositeObjectReader() != null;
  }

  @Nullable
  public GxCompositeObjectReader getCompositeObjectReader() {
    return delegate instanceof GxCompositeObjectReader ? (GxCompositeObjectReader) delegate : null;
  }

  @Nullable
  public ObjectReader getModuleObjectReader(@NotNull GxModuleDescriptor moduleDescriptor) {
    if (moduleDescriptor.isParentModule()) {
      return getParentObjectReader();
    } else {
      GxCompositeObjectReader compositeObjectReader = getCompositeObjectReader();
      return compositeObjectReader == null ? null : compositeObjectReader.getModuleObjectReader(moduleDescriptor);
    }
  }

  public void addModuleReader(@NotNull GxModuleObjectReader moduleObjectReader) {
    GxCompositeObjectReader compositeObjectReader = enableCompositeReader();
    compositeObjectReader.addModuleReader(moduleObjectReader);
  }

  // On first use, wraps the current delegate as the parent module reader of a composite reader.
  @NotNull
  private GxCompositeObjectReader enableCompositeReader() {
    if (delegate instanceof GxCompositeObjectReader) {
      return (GxCompositeObjectReader) delegate;
    }

    GxModuleObjectReader parentReader = new GxModuleObjectReader(graph.getParentDescriptor(), delegate, graph.getParentFlag());

    GxCompositeObjectReader compositeObjectReader = new GxCompositeObjectReader(graph, parentReader);

    // After this assignment open, resolve, getShallowCommits and close all pass through the
    // composite, and later calls return it at the check above, so the wrap happens once.
    delegate = compositeObjectReader;

    return compositeObjectReader;
  }

  @Override
  public ObjectReader newReader() {
    return delegate.newReader();
  }

  @Override
  public Collection<ObjectId> resolve(AbbreviatedObjectId id) throws IOException {
    return delegate.resolve(id);
  }

  @Override
  public ObjectLoader open(AnyObjectId objectId, int typeHint) throws IOException {
    return delegate.open(objectId, typeHint);
  }

  @Override
  public Set<ObjectId> getShallowCommits() throws IOException {
    return delegate.getShallowCommits();
  }

  @Override
  public void close() {
    delegate.close();
  }
}
