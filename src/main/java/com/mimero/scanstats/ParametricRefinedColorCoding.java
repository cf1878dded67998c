/*
 * Finds a high-scoring connected set of at most k nodes by color coding. In each of repeat rounds,
 * nodes get random colors, and a bottom-up dynamic program over color subsets builds trees whose
 * nodes all have distinct colors. colCodeMACSIter first merges the input graph into a
 * ParametricRefinedColorableGraph, runs mostAnomalousSubgraphIter on it, and expands the winning
 * super nodes back into original node ids. Each round's table is keyed by node and color-subset
 * bitmask, and the best entry is traced back through its child links to list the tree's edges.
 * Scores are prize over the square root of size, or the Kulldorff log-likelihood ratio in the
 * size-indexed variant.
 */
package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableGraph;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

public class ParametricRefinedColorCoding {
	/**
	 * Scores a set by its summed prize divided by the square root of its summed size; for example,
	 * prize 8 over size 4 gives 8 / 2 = 4.
	 */
	private static double positiveElevatedMean(double setWeight, int setSize) {
		return setWeight / Math.sqrt(setSize);
	}
	private static double kulldorff(int observedCount, int baselineCount, int totalObserved, int totalBaseline){
		// Kulldorff scan statistic; zero when the rate inside the set does not
		// exceed the rate outside it.
		if (baselineCount == 0 || totalBaseline == 0)
			return 0;
		
		// Rates compare counts inside the set with counts outside it; observed 6 of baseline 10
		// with totals 20 and 100 gives inside 0.6, outside 14/90 ≈ 0.156 and overall 0.2.
		double probInside = ((double) observedCount) / baselineCount;
		double probOutside = ((double) (totalObserved - observedCount)) / (totalBaseline - baselineCount);
		double probBase = ((double) totalObserved) / totalBaseline;
		
		// A rate above 1 means more observed than baseline counts, so such input is rejected with
		// all four counts in the message.
		if(probInside > 1 || probBase > 1)
		{
			String errorMessage = "Observed counts must be lower than baseline counts.";
			errorMessage += "Received observedCount = " + observedCount +
				", baselineCount = " + baselineCount;
			errorMessage += ", totalObserved = " + totalObserved +
				", totalBaseline = " + totalBaseline;
			
			throw new IllegalArgumentException(errorMessage);
		}
		
		// With the rates above, the score is 6 ln 0.6 + 14 ln 0.156 − 20 ln 0.2 ≈ 3.07. An
		// observed count of zero gives an inside rate of 0 and returns 0 here, before any
		// logarithm is taken.
		if (probInside <= probOutside)
			return 0;
		else
			return observedCount * Math.log(probInside) + 
				(totalObserved - observedCount) * Math.log(probOutside) -
				(totalObserved) * Math.log(probBase);
	}
	private static ArrayList<Integer> expandSuperNodes(NetWorthSolution solution,
			ParametricRefinedColorableGraph refinedG)
	{
		ArrayList<Integer> originalNodes = new ArrayList<Integer>();
		
		// Each node of the refined solution is a super node, and its member ids are appended in
		// solution order, so the result lists nodes of the unrefined graph.
		for(int superNode:solution.getNodes())
		{
			for(int originalNode:refinedG.getSuperNode(superNode))
			{
				originalNodes.add(originalNode);
			}
		}
		return originalNodes;
	}
	public static MacsSolution colCodeMACSIter(ColorableGraph G, int k, int repeat) {
		// This method computes an approximation to the most anomalous tree of size k
		// on G. The approximation is given by the tree of maximum anomaly score found 
		// by running repeat many iterations of a bottom-up dynamic programming algorithm. 
		// Refines the input graph, computes an approximation to the most anomalous
		// set of nodes of this refined graph and expands its super nodes. 
		System.out.println("Size before refinement: " + G.size());
		// Refinement merges nodes into super nodes before the search; refinedG is kept because
		// expandSuperNodes maps the result back through it.
		ParametricRefinedColorableGraph refinedG = new ParametricRefinedColorableGraph(G);
		System.out.println("Size after refinement: " + refinedG.size());
		NetWorthSolution mostAnomalousSubgraph = ParametricRefinedColorCoding.mostAnomalousSubgraphIter(refinedG, k, repeat);
		ArrayList<Integer> originalNodes = ParametricRefinedColorCoding.expandSuperNodes(mostAnomalousSubgraph, refinedG);
		
		return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
	}
	public static MacsSolution colCodeMACSIter(ColorableGraph G, 
			int k, int repeat, double l, int bMax) {
		// This method computes an approximation to the most anomalous tree of size k
		// on G. The approximation is given by the tree of maximum anomaly score found 
		// by running repeat many iterations of a bottom-up dynamic programming algorithm. 
		// Refines the input graph, computes an approximation to the most anomalous
		// set of nodes of this refined graph and expands its super nodes. 
		System.out.println("Size before refinement: " + G.size());
		// Same pipeline as the three-argument overload, except that l and bMax are handed to the
		// refinement.
		ParametricRefinedColorableGraph refinedG = new ParametricRefinedColorableGraph(G, l, bMax);
		System.out.println("Size after refinement: " + refinedG.size());
		NetWorthSolution mostAnomalousSubgraph = ParametricRefinedColorCoding.mostAnomalousSubgraphIter(refinedG,
				k, repeat);
		ArrayList<Integer> originalNodes = ParametricRefinedColorCoding.expandSuperNodes(mostAnomalousSubgraph, refinedG);
		
		return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
	}
	public static NetWorthSolution mostAnomalousSubgraphIter(ColorableSizeableGraph G, int k, int repeat) {
		// This method computes an approximation to the most anomalous subgraph of size k
		// on G. The approximation is given by the set of nodes of maximum anomaly score found 
		// by running repeat many iterations of a bottom-up dynamic programming algorithm. 
		Random rg = new Random();
		System.out.println(repeat + " colorings will be evaluated");
		System.out.println("k = " + k);
		// Initialization
		int maxPrizeNode = 0;
		double maxPrize = 0;
		// Seeds the best solution with a single node scored by positiveElevatedMean, so a coloring
		// round must beat it strictly to replace it. While maxPrizeNode is not a node of G, the
		// visited node is taken unconditionally; after that, only a strictly larger score replaces
		// it.
		for (int node : G.getAllNodes()) {
			if (!G.hasNode(maxPrizeNode)) {
				maxPrizeNode = node;
				maxPrize = positiveElevatedMean(G.getPrize(node), G.getSize(node));
			} else {
				if (positiveElevatedMean(G.getPrize(node), G.getSize(node)) > maxPrize) {
					maxPrizeNode = node;
					maxPrize = positiveElevatedMean(G.getPrize(node), G.getSize(node));
				}
			}
		}
		NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize), auxTree;
		// Color coding
		for (int i = 0; i < repeat; i++) {
			// Paint nodes randomly
			for (int node : G.getAllNodes())
				G.paintNode(node, rg.nextInt(k));
			auxTree = explorationStep(G, k);
			// The strict comparison keeps the earlier solution on ties.
			if (auxTree.getNetWorth() > bestTree.getNetWorth())
				bestTree = auxTree;
		}
		return bestTree;
	}
	private static NetWorthSolution explorationStep(ColorableSizeableGraph G, int k) {
		// colorset is the k-bit mask of all colors; for k = 3 it is 7, and the single colors are
		// the masks 1, 2 and 4. Each node maps to an array indexed by mask, where an entry is the
		// best tree rooted at that node whose colors form that mask, or null.
		int colorset = ((1 << k) - 1), subset, leftSubset, rightSubset,
				line = -1, col = -1;
		HashMap<Integer, SizeableColorCodingState[]> optTable = 
				new HashMap<Integer, SizeableColorCodingState[]>();
		SizeableColorCodingState auxElem, leftElem, rightElem;
		Set<Integer> nodes = G.getAllNodes();
		double aMax = -1, auxNetWorth;
		for (int node : nodes) {
			// Establish the initial conditions for table of subproblems.
			optTable.put(node, new SizeableColorCodingState[colorset + 1]);
			// Only the mask of the node's own color gets a state, holding its prize and size.
			// Because aMax starts at -1, the first such state becomes the running best.
			for (int color = 1; color <= colorset; color <<= 1) {
				auxElem = null;
				if (ColorSet.hasColor(color, G.getColor(node))) {
					auxElem = new SizeableColorCodingState();
					auxElem.netWorth = G.getPrize(node);
					auxElem.realSize = G.getSize(node);
					auxNetWorth = positiveElevatedMean(auxElem.netWorth, auxElem.realSize);
					if (auxNetWorth > aMax) {
						aMax = auxNetWorth;
						line = node;
						col = color;
					}
				}
				optTable.get(node)[color] = auxElem;
			}
		}
		// Masks are processed in order of bit count, starting from the smallest mask with size
		// bits and stepping through nexPermutation. Both halves of any split have fewer bits, so
		// they are already filled.
		for (int size = 2; size <= k; size++) {
			for (subset = (1 << size) - 1; subset <= colorset; 
					subset = ColorSet.nexPermutation(subset)) {
				for (int node : nodes) {
					auxElem = null;
					int nodeColor = G.getColor(node);
					if (!ColorSet.hasColor(subset, nodeColor))
						continue;
					for (int neighbor: G.getNeighbors(node)) {
						int neighborColor = G.getColor(neighbor);
						// Each split puts leftSubset on the tree already rooted at node and the
						// rest on a tree rooted at neighbor. Joining them adds the edge from node
						// to neighbor, and disjoint colors keep the two node sets disjoint.
						for (leftSubset = ColorSet.nextSubset(subset, subset); 
								leftSubset > 0; leftSubset = ColorSet.nextSubset(subset, leftSubset)) {
							rightSubset = ColorSet.difference(subset, leftSubset);
							if (!ColorSet.hasColor(leftSubset, nodeColor) ||
									!ColorSet.hasColor(rightSubset, neighborColor))
								continue;
							leftElem = optTable.get(node)[leftSubset];
							rightElem = optTable.get(neighbor)[rightSubset];
							if (leftElem == null || rightElem == null)
								continue;
							// Entries keep the split with the largest summed prize, and later
							// splits win ties through >=. Sizes add alongside, and the child links
							// record where each half came from.
							auxNetWorth = leftElem.netWorth + rightElem.netWorth;
							if (auxElem == null) {
								auxElem = new SizeableColorCodingState();
								auxElem.netWorth = auxNetWorth;
								auxElem.setLeftChild(node, leftSubset);
								auxElem.realSize = leftElem.realSize + rightElem.realSize;
								auxElem.setRightChild(neighbor, rightSubset);
							}
							else if (auxNetWorth >= auxElem.netWorth) {
								auxElem.netWorth = auxNetWorth;
								auxElem.setLeftChild(node, leftSubset);
								auxElem.realSize = leftElem.realSize + rightElem.realSize;
								auxElem.setRightChild(neighbor, rightSubset);
							}
						}
					}
					// Entries are ranked by positiveElevatedMean rather than by the prize sum that
					// selected them, and >= lets later trees take ties. line and col remember the
					// root and mask for the trace back.
					optTable.get(node)[subset] = auxElem;
					if (auxElem != null && positiveElevatedMean(auxElem.netWorth, auxElem.realSize) >= aMax) {
						aMax = positiveElevatedMean(auxElem.netWorth, auxElem.realSize);
						line = node;
						col = subset;
					}
				}
			}
		}
		return recoverTreeFromTable(optTable, G, line, col, aMax);
	}
	/**
	 * Runs the same dynamic program with a third index, the total size of the tree from 0 to
	 * maxSize, so each cell keeps one tree per exact size. The score is the Kulldorff statistic
	 * against totals summed over all nodes.
	 */
	private static NetWorthSolution explorationStepExtended(ColorableSizeableGraph G, int k, int maxSize) {
		int colorset = ((1 << k) - 1), subset, leftSubset, rightSubset,
				line = -1, col = -1, size = -1, leftSize, rightSize;
		HashMap<Integer, ParametricSizeableColorCodingState[][]> optTable = 
				new HashMap<Integer, ParametricSizeableColorCodingState[][]>();
		ParametricSizeableColorCodingState auxElem, leftElem, rightElem;
		Set<Integer> nodes = G.getAllNodes();
		int k1;
		double 	aMax = -1, auxObservedCounts, auxBaselineCounts;
		int totalObserved = 0;
		int	totalBaseline = 0;
		for (int node : nodes)
			{
			totalObserved += G.getPrize(node);
			totalBaseline += G.getSize(node);
			}
		for (int node : nodes) {
			// Establish the initial conditions for table of subproblems.
			optTable.put(node, new ParametricSizeableColorCodingState[colorset + 1][maxSize + 1]);
			for (int color = 1; color <= colorset; color <<= 1) {
				for (k1 = 0; k1 <= maxSize; k1++) {
					auxElem = null;
					int nodeColor = G.getColor(node);
					int nodeSize = G.getSize(node);
					// A node seeds only the cell whose size index equals its own size, so a node
					// larger than maxSize never enters the table.
					if (nodeSize == k1 &&
							ColorSet.hasColor(color, nodeColor)) {
						auxElem = new ParametricSizeableColorCodingState();
						auxElem.observedCounts = G.getPrize(node);
						auxElem.baselineCounts = nodeSize;
						auxBaselineCounts = kulldorff((int) auxElem.observedCounts, auxElem.baselineCounts, 
								totalObserved, totalBaseline);
						if (auxBaselineCounts > aMax) {
							aMax = auxBaselineCounts;
							line = node;
							col = color;
							size = k1;
						}
					}
					optTable.get(node)[color][k1] = auxElem;
				}
			}
		}
		for (int size1 = 2; size1 <= k; size1++) {
			for (subset = (1 << size1) - 1; subset <= colorset; 
					subset = ColorSet.nexPermutation(subset)) {
				for (int node : nodes) {
					int nodeColor = G.getColor(node);
					if (!ColorSet.hasColor(subset, nodeColor))
						continue;
					for (k1 = 1; k1 <= maxSize; k1++)
						{
						auxElem = null;
						for (int neighbor: G.getNeighbors(node)) {
							G.getColor(neighbor);
							for (leftSubset = ColorSet.nextSubset(subset, subset); 
									leftSubset > 0; leftSubset = ColorSet.nextSubset(subset, leftSubset)) {
								rightSubset = ColorSet.difference(subset, leftSubset);
								// The target size k1 is split between the two halves; rightSize
								// can be 0, which finds a state only for a neighbor whose size is
								// 0.
								for (leftSize = 1; leftSize <= k1; leftSize++) {
									rightSize = k1 - leftSize;
									leftElem = optTable.get(node)[leftSubset][leftSize];
									rightElem = optTable.get(neighbor)[rightSubset][rightSize];
									if (leftElem == null || rightElem == null)
										continue;
									auxObservedCounts = leftElem.observedCounts + rightElem.observedCounts;
									if (auxElem == null) {
										auxElem = new ParametricSizeableColorCodingState();
										auxElem.observedCounts = auxObservedCounts;
										auxElem.setLeftChild(node, leftSubset, leftSize);
										auxElem.baselineCounts = leftElem.baselineCounts + rightElem.baselineCounts;
										auxElem.setRightChild(neighbor, rightSubset, rightSize);
									}
									else if (auxObservedCounts >= auxElem.observedCounts) {
										auxElem.observedCounts = auxObservedCounts;
										auxElem.setLeftChild(node, leftSubset, leftSize);
										auxElem.baselineCounts = leftElem.baselineCounts + rightElem.baselineCounts;
										auxElem.setRightChild(neighbor, rightSubset, rightSize);
									}
								}
							}
						}
						optTable.get(node)[subset][k1] = auxElem;
						// The running best here is by Kulldorff score, and size records which size
						// cell to trace back from.
						if (auxElem != null && 
								kulldorff((int) auxElem.observedCounts, auxElem.baselineCounts, totalObserved, totalBaseline) >= aMax) {
							aMax = kulldorff((int) auxElem.observedCounts, auxElem.baselineCounts, totalObserved, totalBaseline);
							line = node;
							col = subset;
							size = k1;
						}
						}
				}
			}
		}
		return recoverTreeFromTableExtended(optTable, G, line, col, size, aMax);
	}
	private static NetWorthSolution recoverTreeFromTable(HashMap<Integer, SizeableColorCodingState[]> optTable,
			ColorableSizeableGraph G, int root, int colorset, double anomalyScore) {
		// The root and score come from the table search; the list returned by getEdges is passed
		// to the walk, which appends the tree's edges to it.
		NetWorthSolution auxTree = new NetWorthSolution(root, 
				anomalyScore);
		traverseStateData(optTable, G, root, colorset, auxTree.getEdges());
		return auxTree;
	}
	private static void traverseStateData(HashMap<Integer, SizeableColorCodingState[]> optTable,
			ColorableSizeableGraph G, int node, int colorset, ArrayList<Edge> edges) {
		// Walks the child links from the chosen entry. A left child is the same node with a
		// smaller mask and adds no edge, while a right child is the neighbor and adds the edge to
		// it. Single-color entries have no children, which ends the recursion.
		if (optTable.get(node)[colorset].leftChild != null)
			traverseStateData(optTable, G, optTable.get(node)[colorset].leftChild.node,
					optTable.get(node)[colorset].leftChild.colorset, edges);
		if (optTable.get(node)[colorset].rightChild != null) {
			edges.add(G.getEdgeData(node, optTable.get(node)[colorset].rightChild.node));
			traverseStateData(optTable, G, optTable.get(node)[colorset].rightChild.node,
					optTable.get(node)[colorset].rightChild.colorset, edges);
		}
	}
	private static NetWorthSolution recoverTreeFromTableExtended(HashMap<Integer, ParametricSizeableColorCodingState[][]> optTable,
			ColorableSizeableGraph G, int root, int colorset, int size, double anomalyScore) {
		NetWorthSolution auxTree = new NetWorthSolution(root, 
				anomalyScore);
		traverseStateDataExtended(optTable, G, root, colorset, size, auxTree.getEdges());
		return auxTree;
	}
	private static void traverseStateDataExtended(HashMap<Integer, ParametricSizeableColorCodingState[][]> optTable,
			ColorableSizeableGraph G, int node, int colorset, int size, ArrayList<Edge> edges) {
		// Mirrors traverseStateData, also carrying each child's size index so the walk reads the
		// exact cell that produced it.
		if (optTable.get(node)[colorset][size].leftChild != null)
			traverseStateDataExtended(optTable, G, optTable.get(node)[colorset][size].leftChild.node,
					optTable.get(node)[colorset][size].leftChild.colorset,
							optTable.get(node)[colorset][size].leftChild.size, edges);
		if (optTable.get(node)[colorset][size].rightChild != null) {
			edges.add(G.getEdgeData(node, optTable.get(node)[colorset][size].rightChild.node));
			traverseStateDataExtended(optTable, G, optTable.get(node)[colorset][size].rightChild.node,
					optTable.get(node)[colorset][size].rightChild.colorset, 
							optTable.get(node)[colorset][size].rightChild.size, edges);
		}
	}
}
