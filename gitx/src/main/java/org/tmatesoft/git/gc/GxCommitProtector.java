package org.tmatesoft.git.gc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.git.tree.GxTree;
import org.tmatesoft.util.error.GxException;

/**
 * Keeps commits that no ref reaches from being garbage-collected: {@link #protectCommits} writes
 * "protector" commits, with an empty tree, that have them as parents. Each protector commit has
 * at most maxParentsCount parents; when more are needed, each next protector commit has the
 * previous one as its first parent, so the last one keeps all of them reachable.
 */
public class GxCommitProtector {

    private static final String MESSAGE = "Protect commits from garbage collection\n";

    @NotNull
    private final ObjectReader reader;
    @NotNull
    private final ObjectInserter inserter;
    @NotNull
    private final Supplier<PersonIdent> authorSupplier;
    private final int maxParentsCount;

    @NotNull
    private final Set<ObjectId> commits = new LinkedHashSet<>();
    @NotNull
    private final List<ObjectId> uninterestingCommits = new ArrayList<>();

    public GxCommitProtector(@NotNull ObjectReader reader, @NotNull ObjectInserter inserter,
                             @NotNull Supplier<PersonIdent> authorSupplier, int maxParentsCount) {
        this.reader = reader;
        this.inserter = inserter;
        this.authorSupplier = authorSupplier;
        this.maxParentsCount = maxParentsCount;
    }

    /**
     * Registers a commit to protect. Adding the same commit twice has no further effect.
     */
    public void addCommit(@NotNull ObjectId commitId) {
        commits.add(commitId.copy());
    }

    /**
     * Commits reachable from this one (e.g. an earlier protector commit) are not protected again.
     */
    public void markUninteresting(@NotNull ObjectId commitId) {
        uninterestingCommits.add(commitId.copy());
    }

    /**
     * Writes the protector commits and returns the top one, or null when no added commit needs
     * protection.
     */
    @Nullable
    public ObjectId protectCommits() {
        try {
            final List<ObjectId> toProtect = findCommitsToProtect();
            if (toProtect.isEmpty()) {
                return null;
            }
            final ObjectId emptyTreeId = GxTree.newEmptyTree().write(inserter);
            final PersonIdent author = authorSupplier.get();
            ObjectId topId = null;
            int next = 0;
            while (next < toProtect.size()) {
                final CommitBuilder builder = new CommitBuilder();
                builder.setTreeId(emptyTreeId);
                builder.setAuthor(author);
                builder.setCommitter(author);
                builder.setMessage(MESSAGE);
                final List<ObjectId> parents = new ArrayList<>(maxParentsCount);
                if (topId != null) {
                    parents.add(topId);
                }
                final int end = Math.min(toProtect.size(), next + maxParentsCount - parents.size());
                parents.addAll(toProtect.subList(next, end));
                next = end;
                builder.setParentIds(parents);
                topId = inserter.insert(builder);
            }
            return topId;
        } catch (IOException e) {
            throw GxException.wrap(e);
        }
    }

    /**
     * The added commits, in the order added, less those reachable from an uninteresting commit.
     */
    @NotNull
    private List<ObjectId> findCommitsToProtect() throws IOException {
        if (commits.isEmpty() || uninterestingCommits.isEmpty()) {
            return new ArrayList<>(commits);
        }
        final Set<ObjectId> unreachable = new LinkedHashSet<>();
        try (RevWalk walk = new RevWalk(reader)) {
            for (ObjectId commitId : commits) {
                walk.markStart(walk.parseCommit(commitId));
            }
            for (ObjectId commitId : uninterestingCommits) {
                walk.markUninteresting(walk.parseCommit(commitId));
            }
            for (RevCommit commit; (commit = walk.next()) != null; ) {
                if (commits.contains(commit)) {
                    unreachable.add(commit.copy());
                }
            }
        }
        final List<ObjectId> result = new ArrayList<>();
        for (ObjectId commitId : commits) {
            if (unreachable.contains(commitId)) {
                result.add(commitId);
            }
        }
        return result;
    }
}
