/*
 * Stores per-path configs as .xmodules blobs in a git tree whose directories mirror paths below a
 * fixed prefix; the config for prefix/a/b sits at a/b/.xmodules. Reads go against the original
 * root tree through one TreeWalk that is created lazily and reused. Writes go to a GxTreeEditor
 * seeded with that same root, so getConfig and loadAllConfigs do not see setConfig changes until
 * writeTree commits them and a new instance loads the resulting id. Without an inserter, setConfig
 * with a config and writeTree both throw. Every read resets the shared walk, so reads on one
 * instance must not interleave.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxEntry;
import org.tmatesoft.git.tree.GxEntryContent;
import org.tmatesoft.git.tree.GxTree;
import org.tmatesoft.git.tree.GxTreeEditor;
import org.tmatesoft.git.util.GxGitUtil;
import org.tmatesoft.git.util.GxPath;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.ToDiscuss;
import org.tmatesoft.util.error.GxException;

public class GxNoteTree {
	public static final GxPath XMODULE_NAME = GxPath.create(".xmodule");
	@ToDiscuss("Alex, is the following really named .xmodules or is it just a typo?")
	public static final GxPath XMODULES_NAME = GxPath.create(".xmodules");

	@NotNull
	private final GxPath prefix;
	@NotNull
	private final ObjectReader objectReader;
	@Nullable
	private final ObjectInserter objectInserter;
	@Nullable
	private final ObjectId root;
	@NotNull
	private final GxTreeEditor treeEditor;
	/**
	 * Created on first read and reset before each use, so a single walker serves every lookup.
	 */
	@Nullable
	private TreeWalk treeWalk;

	public static GxNoteTree newEmptyTree(@NotNull GxPath prefix, @NotNull ObjectReader reader, @Nullable ObjectInserter inserter) {
		return new GxNoteTree(prefix, null, reader, inserter);
	}

	public static GxNoteTree loadReadOnly(@NotNull GxPath prefix, @NotNull ObjectId treeId, @NotNull ObjectReader reader) {
		return new GxNoteTree(prefix, treeId, reader, null);
	}

	public static GxNoteTree loadReadWrite(@NotNull GxPath prefix, @Nullable ObjectId treeId,
										   @NotNull ObjectReader reader, @NotNull ObjectInserter inserter) throws GxException {
		if (treeId == null) {
			return newEmptyTree(prefix, reader, inserter);
		} else {
			return new GxNoteTree(prefix, treeId, reader, inserter);
		}
	}

	public GxNoteTree(@NotNull GxPath prefix,
					  @Nullable ObjectId root,
					  @NotNull ObjectReader objectReader,
					  @Nullable ObjectInserter objectInserter) {
		this.prefix = prefix;
		this.objectReader = objectReader;
		this.objectInserter = objectInserter;
		this.root = root;

		// The editor starts from the given root, or from an empty tree when root is null, and
		// holds its changes until writeTree.
		this.treeEditor = root == null ? GxTreeEditor.createForEmptyTree() : GxTreeEditor.createForTree(root);
		this.treeWalk = null;
	}


	@NotNull
	private TreeWalk getTreeWalk() {
		if (treeWalk == null) {
			treeWalk = new TreeWalk(objectReader);
		}
		return treeWalk;
	}

	@Nullable
	public GxConfig getConfig(@NotNull GxPath path) {
		// Paths not under the prefix can have no note in this tree.
		if (!prefix.isAncestorOf(path, false)) {
			return null;
		}
		GxPath relativePath = prefix.getRelativePathOf(path);
		GxPath[] segments = relativePath.splitIntoSegments();

		// Descends one tree level per segment: for prefix p and path p/a/b it loads the root, then
		// a, then b. A missing or non-tree segment ends the lookup with null.
		GxTree tree = loadTree(root);
		for (GxPath segment : segments) {
			GxEntry entry = tree.getEntry(segment);
			if (entry != null && entry.getFileMode() == FileMode.TREE) {
				tree = loadTree(entry.getObjectId());
			} else {
				return null;
			}
		}
		GxEntry entry = tree.getEntry(XMODULES_NAME);
		// Only a regular-file entry counts; an executable file or symlink with that name is
		// ignored.
		if (entry != null && entry.getFileMode() == FileMode.REGULAR_FILE) {
			return GxConfig.readText(loadBlob(entry.getObjectId()), null);
		}
		return null;
	}

	private GxTree loadTree(@Nullable ObjectId treeId) {
		// Resetting drops the previously added tree, so index 0 in GxTree.load refers to the tree
		// just added.
		getTreeWalk().reset();
		if (treeId == null) {
			getTreeWalk().addTree(new EmptyTreeIterator());
		} else {
			try {
				getTreeWalk().addTree(treeId);
			} catch (IOException e) {
				throw GxException.wrap(e);
			}
		}
		return GxTree.load(getTreeWalk(), 0);
	}

	@NotNull
	private String loadBlob(@NotNull ObjectId blobId) throws GxException {
		String s = GxGitUtil.loadBlob(blobId, objectReader);
		assert s != null;
		return s;
	}

	@NotNull
	public Map<GxPath, GxConfig> loadAllConfigs() {
		return loadAllConfigs("");
	}

	@NotNull
	public Map<GxPath, GxConfig> loadAllConfigs(@NotNull String additionalPrefix) {
		// With no root tree there are no configs to list.
		if (root == null) {
			return Collections.emptyMap();
		} else {
			Map<GxPath, GxConfig> result = new LinkedHashMap<>();
			TreeWalk treeWalk = getTreeWalk();
			try {
				treeWalk.reset();
				int idx = treeWalk.addTree(root);
				// Recursive mode descends into subtrees, so .xmodules files at any depth are
				// visited and not only top-level entries.
				treeWalk.setRecursive(true);
				if (additionalPrefix.length() == 0) {
					treeWalk.setFilter(TreeFilter.ALL);
				} else {
					// The filter limits the walk to additionalPrefix and what lies beneath it; for
					// example, "a/b" visits a/b/.xmodules and a/b/c/.xmodules.
					treeWalk.setFilter(PathFilter.create(additionalPrefix));
				}

				FileMode fileMode;
				GxPath path;
				while (treeWalk.next()) {
					fileMode = treeWalk.getFileMode(idx);
					path = GxPath.create(treeWalk.getRawPath());
					if (fileMode == FileMode.REGULAR_FILE && XMODULES_NAME.equals(path.getName())) {
						ObjectId objectId = treeWalk.getObjectId(idx);
						// The key is the directory that holds the file, turned back into a full
						// path: the tree path a/b/.xmodules under prefix p becomes p/a/b.
						// LinkedHashMap keeps the walk order.
						result.put(prefix.append(path).getParent(), GxConfig.readText(loadBlob(objectId), null));
					}
				}

			} catch (IOException e) {
				throw GxException.wrap(e);
			} finally {
				// Resetting in finally leaves the shared walk clear for the next read even when
				// reading fails.
				treeWalk.reset();
			}
			return result;
		}
	}

	public void setConfig(@NotNull GxPath path, @Nullable GxConfig config) {
		if (!prefix.isAncestorOf(path, false)) {
			throw new GxException("Invalid path for a note: %s", path);
		}
		GxPath relativePath = prefix.getRelativePathOf(path);
		GxPath notePath = relativePath.append(XMODULES_NAME);

		if (config == null) {
			// The delete only changes the editor; it reaches storage through writeTree, which
			// requires an inserter.
			treeEditor.deleteEntry(notePath);
		} else {
			// The blob is written right away, before writeTree builds the trees that refer to it.
			ObjectId blobId = GxGitUtil.writeBlob(getObjectInserterNotNull(), GxUtil.encode(config.toText()));
			GxEntryContent entry = new GxEntryContent(FileMode.REGULAR_FILE, blobId);
			treeEditor.replaceEntry(notePath, entry);
		}
	}

	@NotNull
	public ObjectId writeTree() {
		try {
			// Commits the edits made so far and returns the new root tree id; the root field and
			// later reads still use the old tree.
			ObjectId objectId = treeEditor.commit(objectReader, getObjectInserterNotNull());
			assert objectId != null;
			return objectId;
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}

	@NotNull
	private ObjectInserter getObjectInserterNotNull() {
		if (objectInserter == null) {
			throw new GxException("Unable to edit note tree: object inserter is not initialized");
		}
		assert objectInserter != null;
		return objectInserter;
	}
}
