/*
 * Forwards each GxRepositoryOptionsEditor call unchanged to one wrapped editor, passing the same
 * arguments and returning the delegate's result or letting its exceptions propagate. The only
 * state is the delegate reference, fixed at construction, so reads and edits made through the
 * adapter land in the delegate and are visible to any other holder of it. Because the class is not
 * final, a subclass can override chosen methods and inherit plain forwarding for the rest.
 */
package org.tmatesoft.gitx.options;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.gc.GxCommitProtector;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.sync.GxCompositeMapping;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRepositoryOptionsEditorAdapter implements GxRepositoryOptionsEditor {
  /**
   * Set once and never reassigned; the constructor does no null check, so a null delegate only
   * shows up as a NullPointerException on the first forwarded call.
   */
  private final GxRepositoryOptionsEditor delegate;

  public GxRepositoryOptionsEditorAdapter(final GxRepositoryOptionsEditor delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean hasModuleUpdates(@NotNull String ref) throws GxException {
    // Each method here returns whatever the delegate returns, including the same list, map or set
    // instances, with no copying, filtering or exception wrapping added by the adapter.
    return this.delegate.hasModuleUpdates(ref);
  }

  @NotNull
  @Override
  public List<? extends GxModuleOptions> getOldModulesByRef(@NotNull String ref) throws GxException {
    return this.delegate.getOldModulesByRef(ref);
  }

  @Override
  public boolean hasModulesByObject(@NotNull ObjectId target) throws GxException {
    return this.delegate.hasModulesByObject(target);
  }

  @NotNull
  @Override
  public GxObjectOptions getObjectOptions(@NotNull ObjectId target) throws GxException {
    return this.delegate.getObjectOptions(target);
  }

  @NotNull
  @Override
  public GxBuildVersion getVersion() {
    return this.delegate.getVersion();
  }

  @Override
  public void close() throws GxException {
    // Closing the adapter closes the wrapped editor too, since the call is passed straight through
    // rather than kept local to the adapter.
    this.delegate.close();
  }

  @NotNull
  @Override
  public GxCoreOptionsEditor getCoreOptions() throws GxException {
    return this.delegate.getCoreOptions();
  }

  @NotNull
  @Override
  public List<? extends GxModuleOptionsEditor> getModulesByRef(@NotNull String refName) {
    return this.delegate.getModulesByRef(refName);
  }

  @NotNull
  @Override
  public GxModuleOptionsEditor addModuleToRef(@NotNull String refName) throws GxException {
    return this.delegate.addModuleToRef(refName);
  }

  @NotNull
  @Override
  public List<? extends GxModuleOptionsEditor> getModulesByObject(@NotNull ObjectId objectId) throws GxException {
    return this.delegate.getModulesByObject(objectId);
  }

  @NotNull
  @Override
  public GxModuleOptionsEditor addModuleToObject(@NotNull ObjectId objectId) throws GxException {
    return this.delegate.addModuleToObject(objectId);
  }

  @NotNull
  @Override
  public List<? extends GxObjectMappingEditor> getObjectMappings(@NotNull ObjectId objectId) throws GxException {
    return this.delegate.getObjectMappings(objectId);
  }

  @NotNull
  @Override
  public GxObjectMappingEditor addObjectMapping(@NotNull ObjectId source) throws GxException {
    return this.delegate.addObjectMapping(source);
  }

  @NotNull
  @Override
  public GxObjectOptionsEditor getObjectOptionsEditor(@NotNull ObjectId objectId) {
    return this.delegate.getObjectOptionsEditor(objectId);
  }

  @NotNull
  @Override
  public GxCommitProtector getCommitProtector() {
    return this.delegate.getCommitProtector();
  }

  @NotNull
  @Override
  public Map<String, GxRefDelta> getRequestedMetadataRefUpdates() {
    return this.delegate.getRequestedMetadataRefUpdates();
  }

  @Override
  public void apply(final GxProgressMonitor progress) {
    // The progress monitor is handed over as is, with no null check here, so whether a null
    // monitor is accepted is decided by the delegate.
    this.delegate.apply(progress);
  }

  @NotNull
  @Override
  public Map<String, List<? extends GxModuleOptions>> getModulesByRefs(@NotNull Set<String> refs) {
    return this.delegate.getModulesByRefs(refs);
  }

  @NotNull
  @Override
  public Set<GxUrl> collectModuleUrls(@NotNull Set<String> refs) {
    return this.delegate.collectModuleUrls(refs);
  }

  @Override
  public List<? extends GxObjectMapping> getObjectAndSelfMappings(@NotNull final ObjectId source) {
    return this.delegate.getObjectAndSelfMappings(source);
  }

  @NotNull
  @Override
  public GxCompositeMapping getObjectMappingsByModule(@NotNull final ObjectId origin, @NotNull final GxModuleOptions module) {
    // All three getObjectMappingsByModule overloads call the delegate overload with the identical
    // parameter list, so any default chosen for the missing stages or tree action comes from the
    // delegate, not from this class.
    return this.delegate.getObjectMappingsByModule(origin, module);
  }

  @NotNull
  @Override
  public GxCompositeMapping getObjectMappingsByModule(@NotNull final ObjectId origin, @NotNull final GxModuleOptions module, @NotNull final EnumSet<GxSyncStage> stages) {
    return this.delegate.getObjectMappingsByModule(origin, module, stages);
  }

  @NotNull
  @Override
  public GxCompositeMapping getObjectMappingsByModule(@NotNull final ObjectId origin, @NotNull final GxModuleOptions module, @NotNull final EnumSet<GxSyncStage> stages, @NotNull final GxTreeAction treeAction) {
    return this.delegate.getObjectMappingsByModule(origin, module, stages, treeAction);
  }

  @Override
  public GxObjectMapping reverseObjectMapping(@NotNull final ObjectId source, @NotNull final GxObjectMapping mapping) throws GxException {
    // No @NotNull is declared on this method or on getObjectAndSelfMappings, so their results may
    // be null whenever the delegate returns null.
    return this.delegate.reverseObjectMapping(source, mapping);
  }


}
