package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableGraph;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Color-coding search for a tree of at most k distinctly colored nodes with the largest
 * weight/sqrt(size).
 */
public class ParametricRefinedRecursiveColorCoding {

	/**
	 * Positive elevated mean, for example weight 6 and size 4 give 3. A size of 0 gives an
	 * infinite or NaN score.
	 */
	private static double positiveElevatedMean(double setWeight, int setSize) {
		return setWeight / Math.sqrt(setSize);
	}

	private static ArrayList<Integer> expandSuperNodes(NetWorthSolution solution, ParametricRefinedColorableGraph refinedG) {
		ArrayList<Integer> originalNodes = new ArrayList<>();
		for (int superNode: solution.getNodes()) {
			for (int u: refinedG.getSuperNode(superNode)) {
				originalNodes.add(u);
			}
		}
		return originalNodes;
	}

	/**
	 * The returned score is the elevated mean of the best tree, not its raw summed prize.
	 */
	public static MacsSolution colCodeMACSIter(ColorableGraph G, int k, int repeat) {
		System.out.println("Size before refinement: " + G.size());
		ParametricRefinedColorableGraph refinedG = new ParametricRefinedColorableGraph(G);
		System.out.println("Size after refinement: " + refinedG.size());
		NetWorthSolution mostAnomalousSubgraph = mostAnomalousSubgraphIter(refinedG, k, repeat);
		ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, refinedG);
		return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
	}

	/**
	 * Returns the "best" tree found among random colorings. Best is defined as the
	 * solution with largest positive elevated mean.
	 * 
	 * @param repeat Number of colorings to be generated and evaluated
	 * @return Subtree with the highest found positive elevated mean among all k-trees
	 */
	public static NetWorthSolution mostAnomalousSubgraphIter(ColorableSizeableGraph G, int k, int repeat) {
		// Unseeded, so repeated runs can pick different colorings and results.
		Random random = new Random();
		System.out.println(repeat + " colorings will be evaluated");
		System.out.println("k = " + k);
		// Find the node with highest positive elevated mean
		int maxPrizeNode = 0;
		double maxPrize = 0;
		for (int u : G.getAllNodes()) {
			// The first node takes the slot only when no node has id 0. Otherwise the scan starts
			// from id 0 with score 0.
			if (!G.hasNode(maxPrizeNode)) {
				maxPrizeNode = u;
				maxPrize = positiveElevatedMean(G.getPrize(u), G.getSize(u));
			} else if (positiveElevatedMean(G.getPrize(u), G.getSize(u)) > maxPrize) {
				maxPrizeNode = u;
				maxPrize = positiveElevatedMean(G.getPrize(u), G.getSize(u));
			}
		}
		// Set initial best solution as the tree with single highest node in the graph
		NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize);
		// Find the best tree among repeated colorings
		for (int i = 0; i < repeat; i++) {
			for (int u: G.getAllNodes()) {
				// Painting mutates G, so after return G keeps the colors of the last coloring.
				G.paintNode(u, random.nextInt(k));
			}
			NetWorthSolution candidate = explorationStep(G, k);
			// A strict comparison keeps the earlier tree on ties. A coloring must beat the best
			// single node to count.
			if (candidate.getNetWorth() > bestTree.getNetWorth()) {
				bestTree = candidate;
			}
		}
		return bestTree;
	}

	/**
	 * Dynamic programming step of the color coding algorithm. Finds an embedded
	 * tree of at most k nodes in the map that is associated with the color
	 * assignment and has the highest positive elevated mean.
	 */
	private static NetWorthSolution explorationStep(ColorableSizeableGraph G, int k) {
		// set with all colors
		int colorset = (1 << k) - 1;
		// Mapping from node to array of states expected to be dense
		// Index of array is a subset of colors represented as a bit vector
		HashMap<Integer, SizeableColorCodingState[]> optTable = new HashMap<>();
		Set<Integer> nodes = G.getAllNodes();
		int bestRoot = -1;
		int bestColorset = -1;
		double bestAnomalyScore = -1;
		// Base case, tree with single node
		for (int node : nodes) {
			optTable.put(node, new SizeableColorCodingState[colorset + 1]);
			// Assign state for the color of the node
			for (int color = 1; color <= colorset; color <<= 1) {
				SizeableColorCodingState state = null;
				if (ColorSet.hasColor(color, G.getColor(node))) {
					state = new SizeableColorCodingState();
					state.netWorth = G.getPrize(node);
					state.realSize = G.getSize(node);
					double anomalyScore = positiveElevatedMean(state.netWorth, state.realSize);
					if (anomalyScore > bestAnomalyScore) {
						bestAnomalyScore = anomalyScore;
						bestRoot = node;
						bestColorset = color;
					}
				}
				optTable.get(node)[color] = state;
			}
		}
		// Recursive case, larger trees
		for (int i = 2; i <= k; i++) {
			// Iterate all possible colorsets
			for (int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
				for (int node : nodes) {
					SizeableColorCodingState solutionForNode = null;
					int nodeColor = G.getColor(node);
					if (!ColorSet.hasColor(subset, nodeColor)) {
						continue;
					}
					for (int neighbor : G.getNeighbors(node)) {
						int neighborColor = G.getColor(neighbor);
						// Iterate all possible ways to divide subset into child trees
						for (int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
							int s2 = ColorSet.difference(subset, s1);
							// Joins the tree at node colored by s1 with the tree at neighbor
							// colored by s2 through edge node–neighbor. Disjoint color sets mean
							// no node appears twice.
							if (ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {
								SizeableColorCodingState s1Solution = optTable.get(node)[s1];
								SizeableColorCodingState s2Solution = optTable.get(neighbor)[s2];
								if (s1Solution != null && s2Solution != null) {
									// The table keeps the split with the largest raw net worth.
									// The elevated mean is compared only after a node's state is
									// chosen.
									double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
									// If there is no tree with subset of nodes yet or candidate is a better tree
									if (solutionForNode == null) {
										solutionForNode = new SizeableColorCodingState();
										solutionForNode.netWorth = candidateNetWorth;
										solutionForNode.setLeftChild(node, s1);
										solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
										solutionForNode.setRightChild(neighbor, s2);
									} else if (candidateNetWorth >= solutionForNode.netWorth) {
										solutionForNode.netWorth = candidateNetWorth;
										solutionForNode.setLeftChild(node, s1);
										solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
										solutionForNode.setRightChild(neighbor, s2);
									}
								}
							}
						}
					}
					// Assign best tree rooted at node and using a given subset of colors
					optTable.get(node)[subset] = solutionForNode;
					// With >=, a later tree of equal score replaces an earlier one, so larger
					// trees win ties.
					if (solutionForNode != null
							&& positiveElevatedMean(solutionForNode.netWorth, solutionForNode.realSize) >= bestAnomalyScore) {
						bestAnomalyScore = positiveElevatedMean(solutionForNode.netWorth, solutionForNode.realSize);
						bestRoot = node;
						bestColorset = subset;
					}
				}
			}
		}
		return recoverTreeFromTable(optTable, G, bestRoot, bestColorset, bestAnomalyScore);
	}

	/**
	 * Traverse solution table returned by {@code explorationStep} to recover the
	 * subtree it represents.
	 */
	private static NetWorthSolution recoverTreeFromTable(HashMap<Integer, SizeableColorCodingState[]> optTable,
			ColorableSizeableGraph G, int root, int colorset, double anomalyScore) {
		NetWorthSolution solution = new NetWorthSolution(root, anomalyScore);
		traverseStateData(optTable, G, root, colorset, solution.getEdges());
		return solution;
	}

	private static void traverseStateData(HashMap<Integer, SizeableColorCodingState[]> optTable,
			ColorableSizeableGraph G, int node, int colorset, ArrayList<Edge> edges) {
		// The left child is the same node on a smaller color set, and the right child is a
		// neighbor. Each step removes colors, so recursion ends at a single-node state within k
		// levels.
		if (optTable.get(node)[colorset].leftChild != null) {
			traverseStateData(optTable, G, optTable.get(node)[colorset].leftChild.node,
					optTable.get(node)[colorset].leftChild.colorset, edges);
		}
		if (optTable.get(node)[colorset].rightChild != null) {
			// The edge exists because the right child was taken from node's neighbor list.
			edges.add(G.getEdgeData(node, optTable.get(node)[colorset].rightChild.node));
			traverseStateData(optTable, G, optTable.get(node)[colorset].rightChild.node,
					optTable.get(node)[colorset].rightChild.colorset, edges);
		}
	}
}
