/*
 * Walks breadth-first from the head objects toward their parents, marking every object it reaches
 * with a "reachable" flag. An object accepted by the uninteresting predicate is a boundary: it
 * gets an "uninteresting" flag and its parents are not followed. For each other object, the graph
 * supplies the object mappings allowed by the mapping filter. When there are any, the parent
 * filter is narrowed by a GxMappingParentFilter built from them. Parents are parsed before they
 * are queued.
 */
package org.tmatesoft.gitx.graph;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.gitx.options.GxObjectMapping;

public class GxBoundaryPredicateWalk {

    @NotNull
    private final GxGraph graph;
    @NotNull
    private final List<GxGraphObject> heads;
    @NotNull
    private final GxParentFilter parentFilter;
    @NotNull
    private final GxMappingFilter mappingFilter;
    @NotNull
    private final Predicate<ObjectId> uninteresting;

    public GxBoundaryPredicateWalk(@NotNull GxGraph graph,
                                   @NotNull Predicate<ObjectId> uninteresting,
                                   @NotNull GxParentFilter parentFilter, @NotNull GxMappingFilter mappingFilter,
                                   @NotNull GxGraphObject... heads) {
        this.graph = graph;
        this.uninteresting = uninteresting;
        this.parentFilter = parentFilter;
        this.mappingFilter = mappingFilter;
        this.heads = Arrays.asList(heads);
    }

    public void run() {
        // Both flags are obtained from the graph at the start of each run.
        GxGraphFlag reachable = graph.newPermanentFlag("reachable");
        GxGraphFlag uninterestingFlag = graph.newPermanentFlag("uninteresting");

        GxFIFOQueue queue = new GxFIFOQueue();
        heads.forEach(queue::add);
        // Heads are flagged reachable before the loop, so a head met again as another object's
        // parent is not queued a second time.
        heads.forEach(head -> head.addFlag(reachable));

        GxGraphObject object;
        // An object that already carries the uninteresting flag is skipped without testing the
        // predicate again.
        while ((object = queue.next()) != null) if (!object.hasFlag(uninterestingFlag)) {
            if (!uninteresting.test(object.getObjectId())) {
                List<? extends GxObjectMapping> mappedObjects = graph.getObjectMappings(object, mappingFilter);
                GxGraphObject[] parentObjects = object.getParentObjects(getMappingParentFilter(mappedObjects));
                for (GxGraphObject parent : parentObjects) {
                    // The reachable check queues each parent at most once, even when several
                    // children lead to it.
                    if (!parent.hasFlag(reachable)) {
                        parent.addFlag(reachable);
                        parent.parse(graph);
                        queue.add(parent);
                    }
                }
            } else object.addFlag(uninterestingFlag);
        }
    }

    @NotNull
    private GxParentFilter getMappingParentFilter(List<? extends GxObjectMapping> objectMappings) {
        // Without mappings, the plain parent filter is used. Otherwise a parent must pass both the
        // given filter and the mapping filter.
        return objectMappings.isEmpty()
            ? parentFilter
            : parentFilter.and(new GxMappingParentFilter(objectMappings));
    }

}
