/*
 * Holds a fixed snapshot of one metadata commit. load parses the commit, scans the top level of
 * its root tree for the config, refs, objects and version entries, and keeps their ids along with
 * the parents, committer and message. GxMetadata calls load lazily and later uses these entry ids
 * to load each piece on demand. The constructor copies every id into a plain ObjectId, so the
 * snapshot keeps no RevCommit objects from the walk that produced it.
 */
package org.tmatesoft.gitx.meta;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.util.error.GxException;

class GxMetadataCommit {

    @NotNull
    private final ObjectId commitId;

    @NotNull
    private final ObjectId rootTreeId;

    private final PersonIdent committer;
    private final String message;

    /**
     * First parent, or null for a root commit; the full ordered list stays in parentIds.
     */
    private final ObjectId parentId;
    private final List<ObjectId> parentIds;

    //commit has some different properties.
    private final ObjectId configId;
    /**
     * Each entry id stays null when the root tree has no entry of that name.
     */
    private final ObjectId refTreeId;
    private final ObjectId objectMapId;
    private final ObjectId versionId;

    @NotNull
    public static GxMetadataCommit load(@NotNull ObjectId commitId, @NotNull ObjectReader reader) {
        try (RevWalk walk = new RevWalk(reader)) {
            try (TreeWalk treeWalk = new TreeWalk(reader)) {
                RevCommit commit = walk.parseCommit(commitId);
                ObjectId rootTreeId = commit.getTree();
                // Only one tree is added, so this index addresses that root tree in each
                // getObjectId call below.
                int treeIndex = treeWalk.addTree(rootTreeId);

                // Non-recursive, so only direct children of the root are visited; a subtree such
                // as refs is reported as its own tree id rather than walked into.
                treeWalk.setRecursive(false);
                ObjectId configId = null;
                ObjectId refTreeId = null;
                ObjectId objectMapId = null;
                ObjectId versionId = null;

                while (treeWalk.next()) {
                    String entry = treeWalk.getNameString();
                    // Names match ignoring case, so if two entries differ only in case, the one
                    // later in tree order overwrites the earlier.
                    if (GxMetadata.CONFIG_ENTRY.equalsIgnoreCase(entry)) {
                        configId = treeWalk.getObjectId(treeIndex);
                    } else if (GxMetadata.REFS_ENTRY.equalsIgnoreCase(entry)) {
                        refTreeId = treeWalk.getObjectId(treeIndex);
                    } else if (GxMetadata.OBJECTS_ENTRY.equalsIgnoreCase(entry)) {
                        objectMapId = treeWalk.getObjectId(treeIndex);
                    } else if (GxMetadata.VERSION_ENTRY.equalsIgnoreCase(entry)) {
                        versionId = treeWalk.getObjectId(treeIndex);
                    }
                }
                List<ObjectId> parents;
                if (commit.getParentCount() > 0) {
                    // The parents are RevCommit objects owned by the walk; the constructor copies
                    // them, so the walk can be closed safely.
                    parents = Arrays.asList(commit.getParents());
                } else {
                    parents = Collections.emptyList();
                }
                return new GxMetadataCommit(commitId, rootTreeId,
                        commit.getCommitterIdent(), commit.getFullMessage(),
                        parents, configId, refTreeId, objectMapId, versionId);
            }
        } catch (IOException e) {
            // GxException is unchecked here, as load declares no checked exceptions, so callers
            // such as GxMetadata.getMetadataCommit receive read failures without a throws clause.
            throw GxException.wrap(e);
        }
    }

    private GxMetadataCommit(@NotNull ObjectId commitId, @NotNull ObjectId rootTreeId,
                             @Nullable PersonIdent committer, @Nullable String message,
                             @NotNull List<ObjectId> parentIds,
                             @Nullable ObjectId configId, @Nullable ObjectId refTreeId,
                             @Nullable ObjectId objectMapId, @Nullable ObjectId versionId) {
        this.commitId = commitId.copy();
        this.rootTreeId = rootTreeId.copy();
        this.committer = committer;
        this.message = message;
        this.parentIds = parentIds.stream()
                .map(ObjectId::copy)
                .collect(Collectors.toList());
        // Taken from the copied list, so parentId and parentIds.get(0) are the same instance.
        this.parentId = this.parentIds.isEmpty() ? null : this.parentIds.get(0);

        this.configId = configId == null ? null : configId.copy();
        this.refTreeId = refTreeId == null ? null : refTreeId.copy();
        this.objectMapId = objectMapId == null ? null : objectMapId.copy();
        this.versionId = versionId == null ? null : versionId.copy();
    }

    public @NotNull ObjectId getCommitId() {
        return commitId;
    }

    public @NotNull ObjectId getRootTreeId() {
        return rootTreeId;
    }

    PersonIdent getCommitter() {
        return committer;
    }

    String getMessage() {
        return message;
    }

    @Nullable ObjectId getParentId() {
        return parentId;
    }

    public @NotNull List<ObjectId> getParentIds() {
        return parentIds;
    }

    ObjectId getConfigId() {
        return configId;
    }

    @Nullable ObjectId getRefTreeId() {
        return refTreeId;
    }

    @Nullable ObjectId getObjectMapId() {
        return objectMapId;
    }

    public @Nullable ObjectId getVersionId() {
        return versionId;
    }
}
