/*
 * Syncs a remote module through a GxRemoteModuleController while the parent repository is updated
 * locally. Module refs are fetched into the local repository under a per-instance namespace
 * refs/gx/tmp/<uuid>/<module id>, used to build each module's view, and deleted again by
 * cleanupModule. Before module refs are written, checkModuleRefUpdates rereads the remote refs and
 * aborts if any of them moved away from the old value the view expects. Optional metadata updates
 * recorded by preUpdateRefs are applied in updateParentRefs only for refs whose parent update
 * succeeded, so preUpdateRefs has to run first.
 */
package org.tmatesoft.gitx.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.event.GxRefsUpdatedEvent;
import org.tmatesoft.git.ref.GxBatchRefUpdate;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.git.ref.GxRefUpdate;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.git.util.GxUrl;
import org.tmatesoft.gitx.GxPushDetails;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.graph.GxGraph;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.util.error.GxException;
import org.tmatesoft.util.error.GxExitCodeException;
import org.tmatesoft.util.event.GxProgressMonitor;

public class GxRemoteModuleManager implements GxModuleManager {
	@NotNull
	private final GxRepository repository;
	@NotNull
	private final GxGraph graph;
	@NotNull
	private final GxRemoteModuleController controller;

	@NotNull
	private final String prefix;
	/**
	 * Keyed by ref name; filled by preUpdateRefs and read by updateParentRefs, with a later entry
	 * for the same name replacing the earlier one.
	 */
	@NotNull
	private final Map<String, GxRefDelta> requestedRefMetadataUpdates;

	public GxRemoteModuleManager(@NotNull GxRepository repository, @NotNull GxGraph graph, @NotNull GxRemoteModuleController controller) {
		this.repository = repository;
		this.graph = graph;
		this.controller = controller;

		// The random UUID keeps temporary refs of separate manager instances apart, and the
		// trailing slash makes each module id a sub-namespace; being under refs/gx/, these refs
		// count as hidden in GxRefsView.
		this.prefix = "refs/gx/tmp/" + UUID.randomUUID() + "/";
		this.requestedRefMetadataUpdates = new HashMap<>();
	}

	@Override
	@NotNull
	public GxGraph getGraph() {
		return this.graph;
	}

	@Override
	public void setup() {
		GxPushDetails pushDetails = this.graph.getParentView().getPushDetails();
		// Takes the ref deltas and quarantine path from the parent view's push details and passes
		// them to the repository before any module work.
		this.repository.moveQuarantineObjects(pushDetails.getRefUpdates(), pushDetails.getQuarantinePath());
	}

	@Override
	@NotNull
	public GxRefsView createModuleView(@NotNull GxModuleDescriptor descriptor) {
		GxRefMap refs;
		try {
			refs = this.controller.fetch(this.repository, descriptor, getModulePrefix(descriptor));
		} catch (GxExitCodeException e) {
			return GxRefsView.forMissingRepository(descriptor);
		}
		return new GxRefsView(descriptor, refs);
	}

	@NotNull
	private String getModulePrefix(@NotNull GxModuleDescriptor descriptor) {
		return this.prefix + descriptor.getModuleId();
	}

	@Override
	public void checkParentRefUpdates() {
		this.repository.checkExpectedRefs(this.graph.getParentView());
	}

	@Override
	public void checkModuleRefUpdates(@NotNull GxModule local) {
		List<GxRefDelta> refUpdates = local.getModuleView().getRefUpdates();
		// With no pending changes there is nothing to verify, so the remote read is skipped.
		if (refUpdates.isEmpty()) {
			return;
		}

		GxRefMap refs = this.controller.readRefs(this.repository, local.getDescriptor());

		for (GxRefDelta req : refUpdates) {
			// Absent refs read as the zero id, so a delta that creates a ref passes only if the
			// ref still does not exist remotely.
			ObjectId current = refs.getObjectIdOrZero(req.getRefName());
			ObjectId expected = req.getOldObjectId();
			if (!current.equals(expected)) {
				throw new GxException("Module sync aborted: ref %s updated externally at %s", req.getRefName(), local.getDescriptor().getDisplayName());
			}
		}
	}

	@Override
	public void updateMetadata(@NotNull GxRepositoryOptionsEditor editor, GxProgressMonitor monitor) {
		editor.apply(monitor);
	}

	@Override
	public void transferObjectsToParent() {
		// nothing
	}

	@Override
	public void transferObjectsToModule(@NotNull GxModule local) {
		List<GxRefDelta> refUpdates = local.getModuleView().getRefUpdates();
		if (refUpdates.isEmpty()) {
			return;
		}

		this.controller.transferObjectsTo(this.repository, local);
	}

	@Override
	public void transferProtectedObjectsToParent(@NotNull List<ObjectId> parentRepositoryObjects) {
		// nothing
	}

	@Override
	public void preUpdateRefs(@NotNull GxProgressMonitor monitor,
	                          @NotNull List<GxRefDelta> preparedParentRefUpdates,
	                          @NotNull Map<String, GxRefDelta> optionalRefUpdates) {
		this.requestedRefMetadataUpdates.putAll(optionalRefUpdates);
	}

	@Override
	public void updateParentRefs(@NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> refUpdates) {
		GxBatchRefUpdate.Result result = this.repository.newBatchRefUpdate(refUpdates).run(true, monitor);
		for (GxRefUpdate.Result refUpdateResult : result.getRefUpdateResults()) {
			// Metadata is looked up by the name of each successfully updated ref; refs that
			// failed, or that have no recorded metadata delta, are skipped.
			if (refUpdateResult.isSuccessful()) {
				GxRefDelta refUpdate = this.requestedRefMetadataUpdates.get(refUpdateResult.getRef());
				if (refUpdate != null) {
					try {
						// The new metadata value is written against its recorded old id; a
						// GxException from one ref is swallowed so the remaining results are still
						// processed.
						this.repository.updateRef(refUpdate.getRefName(), refUpdate.getNewObjectId(), refUpdate.getOldObjectId());
					} catch (GxException e) {
						// cannot update metadata, but do not interrupt the flow
					}
				}
			}
		}
	}

	@Override
	public void updateModuleInParentRefs(@NotNull GxModule local, @NotNull GxProgressMonitor monitor, @NotNull List<GxRefDelta> refUpdates) {
		// The event carries the deltas the controller returns, not the list that was requested.
		refUpdates = this.controller.updateRefs(this.repository, local, refUpdates);
		monitor.publish(new GxRefsUpdatedEvent(this.repository.getUrl(), local.getDescriptor().getDisplayName(), refUpdates));
	}

	@Override
	public void updateModuleRefs(@NotNull GxModule local, @NotNull GxProgressMonitor monitor) {
		List<GxRefDelta> refUpdates = local.getModuleView().getRefUpdates();
		// Unlike transferObjectsToModule, this calls the controller even when the view has no
		// pending deltas.
		refUpdates = this.controller.updateRefs(this.repository, local, refUpdates);

		// The first local URL of the module that is not a self URL, or null if there is none; a
		// null value is passed to the event unchanged.
		GxUrl moduleUrl = local.getDescriptor().getLocalUrlOrNull(url -> !url.isSelfUrl());
		monitor.publish(new GxRefsUpdatedEvent(moduleUrl, local.getDescriptor().getDisplayName(), refUpdates));
	}

	@Override
	public void cleanupModule(@NotNull GxModule local) {
		// Resolves every ref under this module's temporary prefix in the local repository and
		// deletes each one, passing null as the expected old id.
		GxRefMap refs = this.repository.resolveRefs(getModulePrefix(local.getDescriptor()));
		for (GxResolvedRef ref : refs) {
			this.repository.deleteRef(ref.getName(), null);
		}
	}
}
