/*
 * Holds values of type T as nodes joined by transformation edges and carries a value from one node
 * to every node reachable from it. Nodes are numbered in insertion order, and each new node may
 * get one edge from an earlier node. Because of that, the graph is a forest with at most one route
 * between any two nodes. Per-node edge lists are rebuilt lazily after any addition, with each edge
 * listed forward at its start and reversed at its end. applyTransformations walks those lists
 * depth-first from the start node.
 */
package org.tmatesoft.gitx.tree.walk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class GxTransformationGraph<T> {
    /**
     * Stored only in the forward direction, from the existing node to the newly added one.
     */
    private final List<Edge> edges = new ArrayList<>();
    private final List<T> nodes = new ArrayList<>();

    /**
     * Null means stale; cleared on every addNode and rebuilt by getEdges.
     */
    private List<List<Edge>> nodeToEdges;

    /**
     * On an empty graph this returns index 0.
     */
    public int addFirstNode(T node) {
        return addNode(node, -1, null);
    }

    /**
     * Passing -1 adds an unconnected node. Otherwise transformation must be non-null, because
     * building the lists calls reverse on it.
     */
    public int addNode(T node, int existingNodeIndex, GxTransformation transformation) {
        int nodeIndex = nodes.size();
        nodes.add(node);
        nodeToEdges = null;

        if (existingNodeIndex != -1) {
            Edge edge = new Edge(existingNodeIndex, nodeIndex, transformation);
            edges.add(edge);
        }
        return nodeIndex;
    }

    public int size() {
        return nodes.size();
    }

    public T getNode(int nodeIndex) {
        return nodes.get(nodeIndex);
    }

    /**
     * Returns one slot per node, with null where the start node cannot be reached. Example chain:
     * 0 to 1 via a subtree edge, 1 to 2 via an exclude edge. Starting at 2, the value goes through
     * the reversed exclude to reach 1, then through the reversed subtree to reach 0. nodeIndex
     * must be a valid index.
     */
    public <D> List<D> applyTransformations(int nodeIndex,
                                       D value,
                                       BiFunction<GxTransformation, D, D> transformation) {
        List<D> transformedValues = new ArrayList<>(nodes.size());
        for (int i = 0; i < nodes.size(); i++) {
            transformedValues.add(null);
        }
        transformedValues.set(nodeIndex, value);

        // Nodes are marked when pushed, not when popped, so each node enters the stack at most
        // once and an array of node-count length cannot overflow.
        boolean[] visited = new boolean[nodes.size()];
        int[] stack = new int[nodes.size()];
        int stackSize = 1;
        stack[0] = nodeIndex;
        visited[nodeIndex] = true;

        while (stackSize > 0) {
            stackSize--;

            int index = stack[stackSize];
            List<Edge> edges = getEdges(index);
            for (Edge edge : edges) {
                if (!visited[edge.getEndNodeIndex()]) {
                    // The function receives the edge's transformation and the value already set
                    // for the current node. It may return null, which is stored and passed further
                    // along.
                    D transformedValue = transformation.apply(edge.getTransformation(), transformedValues.get(index));
                    transformedValues.set(edge.getEndNodeIndex(), transformedValue);

                    stack[stackSize] = edge.getEndNodeIndex();
                    stackSize++;
                    visited[edge.getEndNodeIndex()] = true;
                }
            }
        }

        return transformedValues;
    }

    private List<Edge> getEdges(int nodeIndex) {
        // Built on the first walk after a node or edge was added.
        if (nodeToEdges == null) {
            nodeToEdges = createNodeToEdgesMap();
        }

        return nodeToEdges.get(nodeIndex);
    }

    /**
     * Scans every edge once per node, so building costs nodes times edges.
     */
    private List<List<Edge>> createNodeToEdgesMap() {
        List<List<Edge>> lists = new ArrayList<>();

        for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
            lists.add(new ArrayList<>());
            for (Edge edge : edges) {
                if (edge.getStartNodeIndex() == nodeIndex) {
                    lists.get(nodeIndex).add(edge);
                }
                else if (edge.getEndNodeIndex() == nodeIndex) {
                    // incoming edges are walked backwards with the reversed transformation
                    lists.get(nodeIndex).add(edge.reverse());
                }
            }
        }

        return lists;
    }

    private static class Edge {
        private final int startNodeIndex;
        private final int endNodeIndex;
        private final GxTransformation transformation;


        public Edge(int startNodeIndex, int endNodeIndex, GxTransformation transformation) {
            this.startNodeIndex = startNodeIndex;
            this.endNodeIndex = endNodeIndex;
            this.transformation = transformation;
        }

        public int getStartNodeIndex() {
            return startNodeIndex;
        }

        public int getEndNodeIndex() {
            return endNodeIndex;
        }

        public GxTransformation getTransformation() {
            return transformation;
        }

        public Edge reverse() {
            return new Edge(endNodeIndex, startNodeIndex, transformation.reverse());
        }
    }
}
