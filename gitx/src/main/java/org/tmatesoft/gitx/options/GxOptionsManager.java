/*
 * Loads the options stored in a repository and opens them for editing; each convenience overload
 * fills in one argument and delegates to the full method.
 */
package org.tmatesoft.gitx.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.error.GxException;

public interface GxOptionsManager {

	@NotNull GxRepositoryOptions loadRepositoryOptions(@NotNull GxRepository repository, @NotNull GxRefMap refs) throws GxException;

	@NotNull
	default GxRepositoryOptions loadRepositoryOptions(@NotNull GxRepository repository) {
		// Resolves every ref of the repository first, then loads using that map.
		return loadRepositoryOptions(repository, repository.resolveAllRefs());
	}

	@NotNull
	GxRepositoryOptionsEditor editRepositoryOptions(@NotNull GxRepository repository, @NotNull GxRefsView refs, @Nullable GxRepositoryOptions initialOptions, @NotNull GxRepositoryOptionsEditor.EditMode editMode) throws GxException;

	@NotNull
	default GxRepositoryOptionsEditor editRepositoryOptions(@NotNull GxRepository repository, @NotNull GxRefsView refs, @Nullable GxRepositoryOptions initialOptions) throws GxException {
		// Picks EditMode.EDIT when the caller names no mode.
		return editRepositoryOptions(repository, refs, initialOptions, GxRepositoryOptionsEditor.EditMode.EDIT);
	}

}
