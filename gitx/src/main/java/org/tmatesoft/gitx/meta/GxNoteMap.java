/*
 * Attaches text notes to object ids through a JGit NoteMap and rethrows IOExceptions as
 * GxException. Instances come only from the static factories. A map loaded read-only has no
 * inserter, so setNote, setConfig and writeTree fail on it, while reads work in either mode.
 * getNote resolves the note's blob id through the map and decodes its bytes, and getConfig and
 * setConfig add GxConfig text parsing on top of that. After edits, writeTree stores the note tree
 * and returns its id.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.notes.NoteMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.gitx.config.GxConfig;
import org.tmatesoft.util.GxUtil;
import org.tmatesoft.util.error.GxException;

public class GxNoteMap {
	@NotNull
	private final ObjectReader objectReader;
	/**
	 * Null marks read-only mode; checkInserterPresent tests it before every mutation.
	 */
	@Nullable
	private final ObjectInserter objectInserter;
	@NotNull
	private final NoteMap noteMap;

	public static GxNoteMap newEmptyMap(@NotNull ObjectReader reader, @Nullable ObjectInserter inserter) {
		return new GxNoteMap(NoteMap.newEmptyMap(), reader, inserter);
	}

	public static GxNoteMap loadReadOnly(@NotNull ObjectId treeId, @NotNull ObjectReader reader) throws GxException {
		try {
			return new GxNoteMap(NoteMap.readTree(reader, treeId), reader, null);
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}

	/**
	 * A null tree id means no notes exist yet, so an empty but writable map is returned instead of
	 * reading a tree.
	 */
	public static GxNoteMap loadReadWrite(@Nullable ObjectId treeId, @NotNull ObjectReader reader, @NotNull ObjectInserter inserter) throws GxException {
		if (treeId == null) {
			return newEmptyMap(reader, inserter);
		} else {
			try {
				return new GxNoteMap(NoteMap.readTree(reader, treeId), reader, inserter);
			} catch (IOException e) {
				throw GxException.wrap(e);
			}
		}
	}

	private GxNoteMap(@NotNull NoteMap noteMap,
					  @NotNull ObjectReader objectReader,
					  @Nullable ObjectInserter objectInserter) {
		this.noteMap = noteMap;
		this.objectReader = objectReader;
		this.objectInserter = objectInserter;
	}


	public boolean isEmpty() {
		// Emptiness is decided by asking the iterator for a first note rather than counting all
		// notes.
		return !noteMap.iterator().hasNext();
	}

	public boolean contains(@Nullable ObjectId key) throws GxException {
		// A null key is answered without touching the note map, in the same way as getNote.
		if (key == null) {
			return false;
		}
		try {
			return noteMap.contains(key);
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}

	@Nullable
	public GxConfig getConfig(@Nullable ObjectId key) throws GxException {
		String note = getNote(key);
		if (note == null) {
			return null;
		} else {
			return GxConfig.readText(note, null);
		}
	}

	@Nullable
	public String getNote(@Nullable ObjectId key) throws GxException {
		if (key == null) {
			return null;
		}
		ObjectId noteId;
		try {
			noteId = noteMap.get(key);
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
		if (noteId == null) {
			return null;
		}
		return loadNote(key, noteId);
	}

	@Nullable
	private String loadNote(@NotNull ObjectId objectId, ObjectId noteId) throws GxException {
		try {
			ObjectLoader loader = objectReader.open(noteId, Constants.OBJ_BLOB);
			if (loader == null) {
				return null;
			}
			// Integer.MAX_VALUE lifts JGit's size limit, so the whole note is read into memory
			// however large it is.
			byte[] data = loader.getCachedBytes(Integer.MAX_VALUE);
			return GxUtil.decode(data);
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}

	public void setConfig(@NotNull ObjectId key, @Nullable GxConfig config) throws GxException {
		// A null or empty config removes the note instead of storing empty text, so after
		// setConfig(id, emptyConfig) getConfig(id) returns null.
		setNote(key, config == null || config.isEmpty() ? null : config.toText());
	}

	public void setNote(@NotNull ObjectId key, @Nullable String note) throws GxException {
		checkInserterPresent();
		try {
			if (note == null) {
				noteMap.remove(key);
			} else {
				// NoteMap.set with a String writes the text as a blob through the inserter and
				// records that blob's id under the key.
				noteMap.set(key, note, objectInserter);
			}
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}

	private void checkInserterPresent() throws GxException {
		if (objectInserter == null) {
			throw new GxException("Unable to update object map; it is opened in the read-only mode");
		}
	}

	@NotNull
	public ObjectId writeTree() throws GxException {
		checkInserterPresent();
		try {
			// The written tree reflects every set and remove made since the map was loaded or
			// created.
			return noteMap.writeTree(objectInserter);
		} catch (IOException e) {
			throw GxException.wrap(e);
		}
	}
}
