/*
 * Queues graph objects so that every commit comes out before any non-commit. Commits are ordered
 * by JGit's DateRevQueue, newest commit time first, and non-commits leave in the order they
 * arrived. A parallel list mirrors all pending objects in insertion order for toList.
 */
package org.tmatesoft.gitx.graph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jgit.revwalk.DateRevQueue;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxDateQueue {
    @NotNull
    private final DateRevQueue queue = new DateRevQueue();
    private final LinkedList<GxGraphObject> nonCommitsQueue = new LinkedList<>();
    // All pending objects in insertion order, commits and non-commits alike
    private final List<GxGraphObject> list = new ArrayList<>();

    public void add(@NotNull GxGraphObject graphObject) {
        if (graphObject instanceof RevCommit) {
            queue.add((RevCommit) graphObject);
        } else {
            nonCommitsQueue.addLast(graphObject);
        }
        list.add(graphObject);
    }

    @Nullable
    public GxGraphObject next() {
        // The cast requires every commit that was added to be a GxGraphCommit; a null result means
        // no commits remain.
        GxGraphObject next = (GxGraphCommit) queue.next();
        if (next == null) {
            if (nonCommitsQueue.isEmpty()) {
                return null;
            }
            next = nonCommitsQueue.removeFirst();
        }
        GxGraphObject finalNext = next;
        // Removes by identity, not equals, with a linear scan of the pending list.
        list.removeIf(commit -> commit == finalNext);
        return next;
    }

    @Nullable
    public GxGraphObject peek() {
        GxGraphCommit commit = (GxGraphCommit) queue.peek();
        if (commit != null) {
            return commit;
        }
        return nonCommitsQueue.isEmpty() ? null : nonCommitsQueue.getFirst();
    }

    public void clear() {
        queue.clear();
        nonCommitsQueue.clear();
        list.clear();
    }

    @NotNull
    public List<GxGraphObject> toList() {
        // Returns the live list, so later add and next calls change what the caller holds.
        return list;
    }
}
