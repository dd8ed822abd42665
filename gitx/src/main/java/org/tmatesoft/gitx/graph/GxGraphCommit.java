/*
 * Models a commit node as a JGit RevCommit that also carries a BitSet of permanent flags, a
 * children array and a cached Body holding author, committer, message and encoding. parse(graph)
 * reads the raw commit through the graph, links each parent back to this commit as a child, and
 * passes the graph's sticky and carry flags to parents that are not yet parsed. It then stores a
 * Body in the graph's cache and marks the commit PARSED. Flag methods delegate to GxGraphFlag and
 * GxGraphFlagSet, which decide whether a RevFlag or a BitSet bit is touched.
 */
package org.tmatesoft.gitx.graph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.repository.GxObjectType;
import org.tmatesoft.util.cache.GxCacheEntry;
import org.tmatesoft.util.cache.GxSizeEstimator;
import org.tmatesoft.util.error.GxException;

public class GxGraphCommit extends RevCommit implements GxGraphObject {

    /**
     * Shared zero-length result, also used as the array type token for toArray.
     */
    private static final GxGraphCommit[] EMPTY = new GxGraphCommit[0];

    /**
     * Stays null until parse succeeds, so getBody returns null before then.
     */
    @Nullable
    private GxCacheEntry<Body> body = null;
    @NotNull
    private final BitSet bits = new BitSet();
    @NotNull
    private GxGraphObject[] children = EMPTY_ARRAY;

    public GxGraphCommit(AnyObjectId id) {
        super(id);
    }

    @NotNull
    @Override
    public ObjectId getObjectId() {
        // Hands out a plain ObjectId copy rather than this RevCommit.
        return super.copy();
    }

    @Nullable
    public Body getBody() {
        return body != null ? body.getData() : null;
    }

    @NotNull
    @Override
    public RevObject asRevObject() {
        return this;
    }

    @NotNull
    @Override
    public GxObjectType getObjectType() {
        return GxObjectType.COMMIT;
    }

    @NotNull
    @Override
    public BitSet getBits() {
        return bits;
    }

    @Override
    public boolean hasFlag(@NotNull GxGraphFlag flag) {
        return flag.isOn(this);
    }

    @Override
    public void addFlag(@NotNull GxGraphFlag flag) {
        flag.addTo(this);
    }

    @Override
    public void addFlags(@NotNull GxGraphFlagSet flags) {
        flags.addTo(this);
    }

    @Override
    public boolean hasFlags(@NotNull GxGraphFlagSet flags) {
        return flags.areOn(this);
    }

    @Override
    public boolean hasAnyFlag(@NotNull GxGraphFlagSet flags) {
        return flags.hasAny(this);
    }

    @Override
    public void carryPermanentFlags(@NotNull GxGraphObject parent, @NotNull GxGraphFlagSet flags) {
        flags.carryPermanentFlags(this, parent);
    }

    @Override
    public void removeFlag(@NotNull GxGraphFlag flag) {
        flag.removeFrom(this);
    }

    @Override
    public void addChild(@NotNull GxGraphObject child) {
        this.children = GxAbstractObject.addChild(children, child);
    }

    @NotNull
    @Override
    public GxGraphObject[] getChildren() {
        return this.children;
    }

    @Override
    public boolean parentsLoaded() {
        // A null array from getParents means the parent list is not filled yet; a root commit's
        // empty array still counts as loaded.
        return getParents() != null;
    }

    @NotNull
    @Override
    public GxGraphCommit[] getParentObjects() {
        RevCommit[] parents = getParents();
        if (parents == null || parents.length == 0) {
            return EMPTY;
        }
        // The typed copy throws ArrayStoreException if any parent is not a GxGraphCommit, so the
        // walk must create parents of this class.
        return Arrays.copyOf(parents, parents.length, GxGraphCommit[].class);
    }

    @Override
    @NotNull
    public GxGraphCommit[] getParentObjects(@NotNull GxParentFilter filter) {
        // NONE and ANY skip the loop; any other filter is asked per parent with its index, so a
        // filter accepting only index 0 on a two-parent merge returns just the first parent.
        if (filter == GxParentFilter.NONE) {
            return EMPTY;
        }
        if (filter == GxParentFilter.ANY) {
            return getParentObjects();
        }
        GxGraphCommit[] parents = getParentObjects();
        List<GxGraphCommit> result = new ArrayList<>(parents.length);
        for (int i = 0; i < parents.length; i++) {
            GxGraphCommit parent = parents[i];
            if (filter.accept(this, parent, i)) {
                result.add(parent);
            }
        }
        return result.toArray(EMPTY);
    }

    @Override
    @NotNull
    public GxGraphCommit parse(@NotNull GxGraph graph) {
        // The early return keeps repeated calls from re-reading the body or adding this commit to
        // its parents' children again.
        if (hasFlag(GxGraph.PARSED)) {
            return this;
        }
        try {
            graph.parseObjectBody(this);
            processParents(graph);
            Body commitBody = new Body(getAuthorIdent(), getCommitterIdent(), getFullMessage(), getEncodingName());
            this.body = graph.addToCache(commitBody);
            // PARSED is set last, so if parsing throws, a later call tries again.
            this.addFlag(GxGraph.PARSED);
        } finally {
            // The raw buffer is dropped even on failure; the cached Body is what keeps the text
            // after this.
            disposeBody();
        }
        return this;
    }

    @NotNull
    Body parseCommitBody(@NotNull RevWalk walk) throws GxException {
        try {
            walk.parseBody(this);
            return new Body(getAuthorIdent(), getCommitterIdent(), getFullMessage(), getEncodingName());
        } catch (IOException e) {
            throw GxException.wrap(e);
        } finally {
            disposeBody();
        }
    }

    private void processParents(@NotNull GxGraph graph) {
        // Every parent gets this commit as a child, but sticky and carry flags go only to parents
        // that are not yet PARSED.
        for (int i = 0; i < getParentCount(); i++) {
            GxGraphCommit parentCommit = getParentCommit(i);
            if (!parentCommit.hasFlag(GxGraph.PARSED)) {
                parentCommit.addFlags(graph.getStickyFlags());
                carryPermanentFlags(parentCommit, graph.getCarryFlags());
            }
            parentCommit.addChild(this);
        }
    }

    public GxGraphCommit getParentCommit(int i) {
        return (GxGraphCommit) super.getParent(i);
    }

    @Override
    public long getTimestamp() {
        // JGit's commit time, the committer time in seconds since the epoch.
        return super.getCommitTime();
    }

    public static class Body {

        private final PersonIdent author;
        private final PersonIdent committer;
        private final String message;
        private final String encoding;

        public Body(PersonIdent author, PersonIdent committer, String message, String encoding) {
            this.author = author;
            this.committer = committer;
            this.message = message;
            this.encoding = encoding;
        }

        public PersonIdent getAuthor() {
            return author;
        }

        public PersonIdent getCommitter() {
            return committer;
        }

        public String getMessage() {
            return message;
        }

        public String getEncoding() {
            return encoding;
        }

        public String getEncodingOrUtf() {
            // Falls back to UTF-8 when the commit has no encoding header.
            return encoding == null ? "UTF-8" : encoding;
        }
    }

    public static class SizeEstimator implements GxSizeEstimator<Body> {

        @Override
        public long estimate(@NotNull Body data) {
            // A fixed 256 plus the message length in chars, so a 100-char message estimates 356;
            // identities add nothing.
            long estimate = 256;
            if (data.getMessage() != null) {
                estimate += data.getMessage().length();
            }
            return estimate;
        }
    }
}
