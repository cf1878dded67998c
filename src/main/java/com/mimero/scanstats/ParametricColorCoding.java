/*
 * Searches, for every node, for a connected tree of high score rooted at that node, using
 * randomized color coding. Each round paints all nodes with random colors from 0 to k−1. It then
 * runs a dynamic program over color bitmasks that joins a node's subtree with a neighbor's subtree
 * of disjoint colors, and replaces a root's best tree whenever a table entry beats its score. The
 * score is summed prize over the square root of summed size. Colors live in the graph itself, so
 * each round overwrites them and the last coloring remains after return.
 */
package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class ParametricColorCoding {

    /**
     * Unlike PSS.positiveElevatedMean, the denominator is the root of the summed node sizes rather
     * than the node count: weight 6 over size 4 gives 3.
     */
    private static double positiveElevatedMean(double setWeight, int setSize) {
        return setWeight / Math.sqrt(setSize);
    }

    /**
     * Turns each root's best tree into a MacsSolution holding its node set and score. The array
     * has G.size() slots indexed by node id, so node ids must fall below that.
     */
    public static MacsSolution[] colCodeMACS(
            ColorableSizeableGraph G, double alpha, int k, double epsilon) {

        System.out.println("alpha = " + alpha);
        NetWorthSolution[] bestTrees = ParametricColorCoding.mostAnomalousSubgraph(G, k, epsilon);
        MacsSolution[] bestSolutions = new MacsSolution[G.size()];
        for(int u : G.getAllNodes()) {
            bestSolutions[u] = new MacsSolution(
                    bestTrees[u].getNodes(),
                    bestTrees[u].getNetWorth()
            );
        }
        return bestSolutions;
    }

    public static MacsSolution[] colCodeMACSIter(ColorableSizeableGraph G, int k, int repeat) {
        NetWorthSolution[] bestTrees = ParametricColorCoding.mostAnomalousSubgraphIter(G, k, repeat);
        MacsSolution[] bestSolutions = new MacsSolution[G.size()];
        for(int u : G.getAllNodes()) {
            bestSolutions[u] = new MacsSolution(
                    bestTrees[u].getNodes(),
                    bestTrees[u].getNetWorth()
            );
        }
        return bestSolutions;
    }

    /**
     * Uses the color-coding bound: a given k-node set gets k distinct colors with probability at
     * least e^−k. So e^k ln(1/ε) rounds miss it with probability at most about ε. Example: k = 3
     * and ε = 0.1 give round(20.09 × 2.30) = 46 colorings.
     */
    public static NetWorthSolution[] mostAnomalousSubgraph(ColorableSizeableGraph G, int k, double epsilon) {
        // The generator is unseeded, so colorings, and possibly results, differ from run to run.
        Random random = new Random();
        int repeat = (int)Math.round(Math.exp(k)*Math.log(1.0/epsilon));
        System.out.println(repeat + " colorings will be evaluated");
        System.out.println("k = " + k);

        NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];

        // Note this only work for anomaly score objectives that reward anomalous
        // subgraphs of size 1
        for(int u : G.getAllNodes()) {
            // Seeds each root with its single-node score, so a tree must strictly beat that score
            // to replace it.
            double score = ParametricColorCoding.positiveElevatedMean(G.getPrize(u), G.getSize(u));
            bestTrees[u] = new NetWorthSolution(u, score);
        }

        for(int i=0; i<repeat; i++) {
            for (int u : G.getAllNodes()) {
                int color = random.nextInt(k);
                G.paintNode(u, color);
            }

            HashMap<Integer, SizeableColorCodingState[]> optTable =
                    ParametricColorCoding.explorationStep(G, k);

            // A better tree is rebuilt at once, because the table is discarded and recomputed in
            // the next round.
            for (int u : optTable.keySet()) {
                SizeableColorCodingState[] states = optTable.get(u);
                for (int C = 0; C < states.length; C++) {
                    if (states[C] != null) {
                        double score = ParametricColorCoding.positiveElevatedMean(
                                states[C].netWorth, states[C].realSize
                        );
                        if (score > bestTrees[u].getNetWorth()) {
                            bestTrees[u] = ParametricColorCoding.recoverTreeFromTable(optTable, G, u, C, score);
                        }
                    }
                }
            }
        }// for i

        return bestTrees;
    }

    /**
     * Runs the same search as mostAnomalousSubgraph, with the round count given directly instead
     * of derived from ε.
     */
    public static NetWorthSolution[] mostAnomalousSubgraphIter(ColorableSizeableGraph G, int k, int repeat) {
        Random random = new Random();
        System.out.println(repeat + " colorings will be evaluated");
        System.out.println("k = " + k);

        NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];


        // Note this only work for anomaly score objectives that reward anomalous
        // subgraphs of size 1
        for(int u : G.getAllNodes()) {
            double score = ParametricColorCoding.positiveElevatedMean(G.getPrize(u), G.getSize(u));
            bestTrees[u] = new NetWorthSolution(u, score);
        }

        for(int i=0; i<repeat; i++) {
            for (int u : G.getAllNodes()) {
                int color = random.nextInt(k);
                G.paintNode(u, color);
            }

            HashMap<Integer, SizeableColorCodingState[]> optTable =
                    ParametricColorCoding.explorationStep(G, k);

            for (int u : optTable.keySet()) {
                SizeableColorCodingState[] states = optTable.get(u);
                for (int C = 0; C < states.length; C++) {
                    if (states[C] != null) {
                        double score = ParametricColorCoding.positiveElevatedMean(
                                states[C].netWorth, states[C].realSize
                        );
                        if (score > bestTrees[u].getNetWorth()) {
                            bestTrees[u] = ParametricColorCoding.recoverTreeFromTable(optTable, G, u, C, score);
                        }
                    }
                }
            }
        }// for i

        return bestTrees;
    }

    // ---------- Private methods for scan-statistics algorithm ------------- //
    private static HashMap<Integer, SizeableColorCodingState[]> explorationStep(ColorableSizeableGraph G, int k) {
        // variable declarations
        int colorset = (1 << k) - 1;
        // colorset is the mask of all k colors, e.g. 7 for k = 3. Each node's array is indexed by
        // color mask and so has 2^k slots.
        HashMap<Integer, SizeableColorCodingState[]> optTable = new HashMap<>();
        Set<Integer> nodes = G.getAllNodes();
        int bestRoot = -1, bestColorset = -1;
        double bestAnomalyScore = -1.0;

        // Base case: for each single-bit mask 1, 2, 4 and so on, the state is the node alone when
        // its color matches that bit, and null otherwise.
        for (int node : nodes) {
            optTable.put(node, new SizeableColorCodingState[colorset + 1]);
            for (int color = 1; color <= colorset; color <<= 1) {
                SizeableColorCodingState state = null;
                if (ColorSet.hasColor(color, G.getColor(node))) {
                    state = new SizeableColorCodingState();
                    state.netWorth = G.getPrize(node);
                    state.realSize = G.getSize(node);
                    // update best candidate
                    double anomalyScore = ParametricColorCoding.positiveElevatedMean(
                            state.netWorth, state.realSize);
                    if (anomalyScore > bestAnomalyScore) {
                        bestAnomalyScore = anomalyScore;
                        bestRoot = node;
                        bestColorset = color;
                    }
                }
                optTable.get(node)[color] = state;
            }
        }

        //--------- Approximate dynamic programming step ------------------//
        for (int i = 2; i <= k; i++) {
            // Masks are built in order of bit count i, starting from the smallest mask with i
            // bits. So the parts s1 and s2 used below, when both are nonempty, have fewer bits and
            // already hold their entries from the base case or an earlier i.
            for (int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
                for (int node : nodes) {
                    // solution for node <subset>
                    SizeableColorCodingState solutionForNode = null;
                    int nodeColor = G.getColor(node);
                    // check if 'node' can be used for the subset we are building.
                    if (!ColorSet.hasColor(subset, nodeColor)) {
                        continue;
                    }
                    // A tree for (node, subset) is node's tree on colors s1 joined by the edge to
                    // neighbor's tree on the remaining colors s2. Because s1 and s2 share no
                    // color, the two trees share no node. Slot 0 is never filled, so a split with
                    // an empty s2 finds null and is skipped.
                    for (int neighbor : G.getNeighbors(node)) {
                        int neighborColor = G.getColor(neighbor);
                        for (int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
                            int s2 = ColorSet.difference(subset, s1);
                            // check if the left child is related with 'node'
                            // and the right child is related with 'neighbor'
                            if (ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {
                                // s1 and s2 solutions for node and neighbor
                                SizeableColorCodingState s1Solution = optTable.get(node)[s1];
                                SizeableColorCodingState s2Solution = optTable.get(neighbor)[s2];
                                // if solutions exist, then look for the best solution I can find so far
                                if (s1Solution != null && s2Solution != null) {
                                    // The program maximizes summed prize only. realSize is carried
                                    // along so the score, which also depends on size, can be
                                    // computed later. Because of the >= test, a later split of
                                    // equal prize replaces an earlier one.
                                    double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
                                    // if this solution is better than the current, update the solution.
                                    if (solutionForNode == null) {
                                        solutionForNode = new SizeableColorCodingState();
                                        solutionForNode.netWorth = candidateNetWorth;
                                        solutionForNode.setLeftChild(node, s1);
                                        solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
                                        solutionForNode.setRightChild(neighbor, s2);
                                    } else {
                                        // Accept if 'sum' is at least as good as the one we already have.
                                        if (candidateNetWorth >= solutionForNode.netWorth) {
                                            solutionForNode.netWorth = candidateNetWorth;
                                            solutionForNode.setLeftChild(node, s1);
                                            solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
                                            solutionForNode.setRightChild(neighbor, s2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The entry is null when no neighbor split works, and the main loop skips null
                    // entries.
                    optTable.get(node)[subset] = solutionForNode;
                    // check if this solution is the best candidate
                    if (solutionForNode != null && ParametricColorCoding.positiveElevatedMean(
                            solutionForNode.netWorth, solutionForNode.realSize
                    ) >= bestAnomalyScore) {
                        bestAnomalyScore = ParametricColorCoding.positiveElevatedMean(
                                solutionForNode.netWorth, solutionForNode.realSize
                        );
                        bestRoot = node;
                        bestColorset = subset;
                    }
                }
            }
        }


        return optTable;
    }

    /**
     * Wraps the root and score in a NetWorthSolution and fills its edge list in place by walking
     * the table.
     */
    private static NetWorthSolution recoverTreeFromTable(
            HashMap<Integer, SizeableColorCodingState[]> optTable,
            ColorableSizeableGraph G, int root, int colorset, double anomalyScore) {
        NetWorthSolution solution = new NetWorthSolution(root, anomalyScore);
        ParametricColorCoding.traverseStateData(optTable, G, root, colorset, solution.getEdges());
        return solution;
    }

    /**
     * Follows the splits stored in the table. The left child is the same node with the smaller
     * mask s1, so recursion stays on this node's side. The right child adds the edge to the
     * neighbor and recurses into the neighbor's tree. Each child's mask is a proper nonempty part
     * of its parent's, so the recursion depth stays within k.
     */
    private static void traverseStateData(
            HashMap<Integer, SizeableColorCodingState[]> optTable,
            ColorableSizeableGraph G, int node, int colorset, ArrayList<Edge> edges) {
        if (optTable.get(node)[colorset].leftChild != null) {
            ParametricColorCoding.traverseStateData(
                    optTable, G,
                    optTable.get(node)[colorset].leftChild.node,
                    optTable.get(node)[colorset].leftChild.colorset, edges
            );
        }

        if (optTable.get(node)[colorset].rightChild != null) {
            // Only right children add edges, since only they move to a different node; the edge
            // data is looked up in the graph.
            edges.add(G.getEdgeData(node, optTable.get(node)[colorset].rightChild.node));
            ParametricColorCoding.traverseStateData(
                    optTable, G,
                    optTable.get(node)[colorset].rightChild.node,
                    optTable.get(node)[colorset].rightChild.colorset, edges
            );
        }
    }
}
