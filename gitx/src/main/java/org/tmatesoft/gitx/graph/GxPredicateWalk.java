package org.tmatesoft.gitx.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.git.ref.GxResolvedRef;
import org.tmatesoft.gitx.sync.GxRefsView;

/**
 * Visits objects reachable from the visible refs, skipping those the predicate calls
 * uninteresting, starting from the tails.
 */
public class GxPredicateWalk {

    @NotNull
    private final GxGraph graph;

    @NotNull
    private final Predicate<ObjectId> uninteresting;

    public GxPredicateWalk(@NotNull GxGraph graph, @NotNull Predicate<ObjectId> uninteresting) {
        this.graph = graph;
        this.uninteresting = uninteresting;
    }

    public void run(@NotNull Consumer<GxGraphObject> consumer) {
        List<GxGraphObject> heads = findHeads();
        // findTails sets this flag on every object it reaches; walk only descends into children
        // that carry it.
        GxGraphFlag visited = graph.newPermanentFlag("reachable");

        List<GxGraphObject> tails = findTails(heads, visited);

        walk(consumer, tails, visited, graph.newPermanentFlag("consumed"));
    }

    private void walk(@NotNull Consumer<GxGraphObject> consumer, @NotNull List<GxGraphObject> tails, @NotNull GxGraphFlag reachable, @NotNull GxGraphFlag consumed) {
        GxFIFOQueue queue = new GxFIFOQueue();

        tails.forEach(queue::add);

        for (GxGraphObject current = queue.next(); current != null; current = queue.next()) {
            if (uninteresting.test(current.getObjectId())) {
                continue;
            }

            consumer.accept(current);
            current.addFlag(consumed);

            enqueueChildren(reachable, consumed, queue, current);
        }
    }

    private void enqueueChildren(@NotNull GxGraphFlag reachable, @NotNull GxGraphFlag consumed, GxFIFOQueue queue, GxGraphObject current) {
        for (GxGraphObject child : current.getChildren()) {
            if (!child.hasFlag(reachable) || uninteresting.test(child.getObjectId())) {
                continue;
            }

            boolean isTail = true;
            for (GxGraphObject childParent : child.getParentObjects()) {
                // A child is ready once each of its parents is consumed or uninteresting.
                if (!childParent.hasFlag(consumed) && !uninteresting.test(childParent.getObjectId())) {
                    isTail = false;
                }
            }

            if (isTail) {
                queue.add(child);
            }
        }
    }

    @NotNull
    private List<GxGraphObject> findHeads() {
        GxRefsView view = graph.getParentView();

        List<GxGraphObject> heads = new ArrayList<>();

        for (GxResolvedRef ref : view.getVisibleRefs()) {
            // Refs pointing at uninteresting objects are never loaded; if none remain, heads is
            // empty and nothing is visited.
            if (!uninteresting.test(ref.getObjectId())) {
                GxGraphObject object = graph.loadObject(ref.getObjectId());
                heads.add(object);
            }
        }

        return heads;
    }

    public List<GxGraphObject> findTails(@NotNull List<GxGraphObject> heads, @NotNull GxGraphFlag reachable) {
        GxFIFOQueue queue = new GxFIFOQueue();
        heads.forEach(queue::add);
        // Heads are flagged up front so a head that is also an ancestor of another head is not
        // queued again as a parent.
        heads.forEach(head -> head.addFlag(reachable));
        // Keyed by id because an object can be queued more than once before it is flagged;
        // insertion order keeps discovery order.
        Map<ObjectId, GxGraphObject> tails = new LinkedHashMap<>();

        for (GxGraphObject current = queue.next(); current != null; current = queue.next()) {
            if (uninteresting.test(current.getObjectId())) {
                continue;
            }

            // An object is a tail when all its parents are uninteresting, including when it has no
            // parents.
            boolean isTail = true;
            for (GxGraphObject parent : current.getParentObjects()) {
                if (!uninteresting.test(parent.getObjectId())) {
                    if (!parent.hasFlag(reachable)) {
                        // Parsed before queueing so its parents are loaded by the time it is
                        // dequeued.
                        parent.parse(graph);
                        queue.add(parent);
                    }

                    isTail = false;
                }
            }

            if (isTail) {
                tails.put(current.getObjectId(), current);
            }

            current.addFlag(reachable);
        }

        return new ArrayList<>(tails.values());
    }
}
