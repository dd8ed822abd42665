/*
 * Chooses and edits repository options stored under the refs/gx/metadata ref. Loading returns a
 * GxMetadata built from that ref's commit when the ref resolves. When the ref does not resolve,
 * loading returns an empty options object that carries only the defaults. Editing goes the other
 * way: the given options are narrowed back to a GxMetadata, or to null when there are none, and
 * passed with the same defaults to GxMetadataEditor.create. The defaults fixed at construction go
 * to every options and editor object this manager creates.
 */
package org.tmatesoft.gitx.meta;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.ref.GxRefMap;
import org.tmatesoft.gitx.GxRepository;
import org.tmatesoft.gitx.options.GxDefaults;
import org.tmatesoft.gitx.options.GxEmptyRepositoryOptions;
import org.tmatesoft.gitx.options.GxOptionsManager;
import org.tmatesoft.gitx.options.GxRepositoryOptions;
import org.tmatesoft.gitx.options.GxRepositoryOptionsEditor;
import org.tmatesoft.gitx.options.GxSystemProperties;
import org.tmatesoft.gitx.sync.GxRefsView;
import org.tmatesoft.util.error.GxException;

public class GxMetadataManager implements GxOptionsManager {
	@NotNull
	private final GxDefaults defaults;

	/**
	 * Falls back to the defaults from the GxSystemProperties singleton.
	 */
	public GxMetadataManager() {
		this(GxSystemProperties.getInstance());
	}

	public GxMetadataManager(@NotNull GxDefaults defaults) {
		this.defaults = defaults;
	}


	@Override
	@NotNull
	public GxRepositoryOptions loadRepositoryOptions(@NotNull GxRepository repository, @NotNull GxRefMap refs) {
		// A null id means the ref is absent from this ref map, which is treated as a repository
		// without metadata rather than as an error.
		ObjectId metadataCommitId = refs.getObjectId("refs/gx/metadata");
		if (metadataCommitId != null) {
			// A fresh object reader is opened on each load and handed to the metadata object
			// together with the ref map.
			return new GxMetadata(metadataCommitId, refs, defaults, repository.newObjectReader());
		} else {
			return new GxEmptyRepositoryOptions(defaults);
		}
	}

	@Override
	@NotNull
	public GxMetadataEditor editRepositoryOptions(@NotNull GxRepository repository, @NotNull GxRefsView repositoryView,
												  @Nullable GxRepositoryOptions options, @NotNull GxRepositoryOptionsEditor.EditMode editMode) throws GxException {
		GxMetadata initialMetadata;
		// Both a missing options object and the empty placeholder mean there is no metadata commit
		// yet, so the editor is created with no initial metadata.
		if (options == null || options instanceof GxEmptyRepositoryOptions) {
			initialMetadata = null;
		} else {
			if (options instanceof GxMetadata) {
				initialMetadata = (GxMetadata) options;
			} else {
				// Only GxMetadata instances are accepted; any other implementation is rejected
				// with an exception naming its class.
				throw unknownOptionsType(options.getClass());
			}
		}
		return GxMetadataEditor.create(repository, repositoryView, initialMetadata, defaults, editMode);
	}

	@NotNull
	private GxException unknownOptionsType(Class<?> type) {
		return new GxException("Unknown repository options type: %s", type.getName());
	}
}
