/*
 * Checks that nodes added after applyTransformations has run take part in the next walk of the
 * transformation graph.
 */
package org.tmatesoft.gitx.tree.walk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tmatesoft.git.util.GxPath;

class GxTransformationGraphTest {

    @Test
    void nodesAddedAfterAWalkTakePartInTheNextWalk() {
        final GxTransformationGraph<String> graph = new GxTransformationGraph<>();
        final int target = graph.addFirstNode(null);
        graph.addNode("parent", target, GxTransformation.parent());
        // This first walk runs while only the target and parent nodes exist.
        graph.applyTransformations(target, GxPath.create("lib/a"), GxTransformation::transformPath);

        graph.addNode("source", target, GxTransformation.subtree(GxPath.create("lib")));
        // The three expected paths match the three nodes. The parent transformation keeps lib/a,
        // while the subtree at lib strips that prefix to give a.
        assertEquals(Arrays.asList(GxPath.create("lib/a"), GxPath.create("lib/a"), GxPath.create("a")),
                graph.applyTransformations(target, GxPath.create("lib/a"), GxTransformation::transformPath));
    }
}
