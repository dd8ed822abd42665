/*
 * Runs two first-in first-out queues behind one interface: commits go to JGit's FIFORevQueue and
 * all other objects to a linked list. next drains every commit before it returns any non-commit.
 */
package org.tmatesoft.gitx.graph;

import java.util.LinkedList;

import org.eclipse.jgit.revwalk.FIFORevQueue;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GxFIFOQueue {
    private final FIFORevQueue queue = new FIFORevQueue();
    private final LinkedList<GxGraphObject> objectsQueue = new LinkedList<>();

    public void add(@NotNull GxGraphObject graphObject) {
        if (graphObject instanceof RevCommit) {
            queue.add((RevCommit) graphObject);
        } else {
            objectsQueue.addLast(graphObject);
        }
    }

    /**
     * Pushes the object back to the head of its own sub-queue, so it is the next object of its
     * kind to be returned.
     */
    public void unpop(@NotNull GxGraphObject graphObject) {
        if (graphObject instanceof RevCommit) {
            queue.unpop((RevCommit) graphObject);
        } else {
            objectsQueue.addFirst(graphObject);
        }
    }

    @Nullable
    public GxGraphObject next() {
        GxGraphCommit commit = (GxGraphCommit) queue.next();
        if (commit != null) {
            return commit;
        }
        if (!objectsQueue.isEmpty()) {
            return objectsQueue.removeFirst();
        }
        // Null only when both queues are empty.
        return null;
    }

    public void clear() {
        queue.clear();
        objectsQueue.clear();
    }
}
