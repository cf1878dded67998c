package com.mimero.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphUtils {

    /**
     * The subgraph of G induced by the nodes within r hops of node. It is built by G.subGraph, so
     * a graph class that overrides subGraph keeps its own type here.
     * 
     * @param G graph
     * @param node center of the ego network
     * @param r radius in hops
     * @return the ego network
     */
    public static Graph egoNetwork(Graph G, int node, int r) {
        Set<Integer> ball = new HashSet<Integer>();
        ball.add(node);
        List<Integer> frontier = new ArrayList<Integer>(ball);
        for (int hop = 0; hop < r; hop++) {
            List<Integer> next = new ArrayList<Integer>();
            for (int u : frontier) {
                for (int v : G.getNeighbors(u)) {
                    if (ball.add(v)) {
                        next.add(v);
                    }
                }
            }
            frontier = next;
        }
        return G.subGraph(ball);
    }

    /**
     * A new graph in which node nodes[i] of G becomes node i, with the same prizes, edges and edge
     * weights.
     * 
     * @param G graph
     * @param nodes nodes of G in their new order
     * @return the relabeled graph
     */
    public static Graph normalizeNodeLabels(Graph G, int[] nodes) {
        HashMap<Integer, Integer> label = new HashMap<Integer, Integer>();
        Graph normalized = new Graph();
        for (int i = 0; i < nodes.length; i++) {
            label.put(nodes[i], i);
            normalized.addNode(i, G.getPrize(nodes[i]));
        }
        for (Edge e : G.getAllEdges()) {
            normalized.addEdge(label.get(e.getU()), label.get(e.getV()), e.getWeight());
        }
        return normalized;
    }
}
