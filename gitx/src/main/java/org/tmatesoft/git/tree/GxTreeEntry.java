package org.tmatesoft.git.tree;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.util.GxPath;

/**
 * An entry made for a tree being built. It equals any {@link GxEntry} with the same name, mode
 * and id.
 */
public class GxTreeEntry extends GxEntry {

    public GxTreeEntry(@NotNull GxPath name, @NotNull FileMode mode, @NotNull ObjectId id) {
        super(name, new GxEntryContent(mode, id));
    }
}
