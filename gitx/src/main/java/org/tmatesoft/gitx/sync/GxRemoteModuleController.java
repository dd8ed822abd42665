/*
 * Gives a module manager access to a module's remote repository: read its refs, fetch them under a
 * caller-chosen local prefix, send objects to it, and apply ref deltas, getting back a list of
 * deltas that the manager publishes.
 */
package org.tmatesoft.gitx.sync;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxRefDelta;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.gitx.GxRepository;

public interface GxRemoteModuleController {
	@NotNull
	GxRefMap readRefs(@NotNull GxRepository repository, @NotNull GxModuleDescriptor descriptor);

	@NotNull
	GxRefMap fetch(@NotNull GxRepository repository, @NotNull GxModuleDescriptor descriptor, @NotNull String prefix);

	void transferObjectsTo(@NotNull GxRepository repository, @NotNull GxModule local);

	@NotNull
	List<GxRefDelta> updateRefs(@NotNull GxRepository repository, @NotNull GxModule local, @NotNull List<GxRefDelta> refUpdates);
}
