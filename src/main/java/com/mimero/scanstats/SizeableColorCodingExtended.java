package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.sourceforge.sizeof.SizeOf;

/**
 * Color Coding on a sizeable graph
 * extends the traditional color coding by
 * allowing demographic-weighted nodes
 * anomaly score calculated with Berk-Jones
 *
 */
public class SizeableColorCodingExtended {
	public static boolean printStatements = true;
	
	/**
	 * log_b x = log x / log b
	 * @param value x
	 * @param base b
	 * @return logarithm of value in the given base
	 */
	public static double logb(double value, double base) {
        return Math.log(value) / Math.log(base);
    }
	
	/**
	 * Returns 0 for an empty set or when the observed rate is below alpha, so only
	 * over-represented sets score. Example: 6 of 10 with alpha 0.3 gives 10 * KL(0.6, 0.3), about
	 * 10 * 0.192 = 1.92.
	 */
	private static double berkJonesScore(double alpha, int anomalousCount, int setSize) {
		if(setSize == 0) {
			return 0;
		}
		if(((double)anomalousCount) / setSize < alpha) {
			return 0;
		}
		return setSize * klDivergence(((double)anomalousCount) / setSize, alpha);
	}
	
	/**
	 * Kullback-Leibler Divergence between two Bernoulli variables.
	 * 0 <= observed <= 1, 0 < expected < 1.
	 * @param observed parameter of the first Bernoulli variable
	 * @param expected parameter of the second Bernoulli variable
	 * @return Kullback-Leibler Divergence of first from second Bernoulli variable.
	 */
	private static double klDivergence(final double observed, final double expected) {
		assert observed >= 0 && observed <= 1;
		assert expected > 0 && expected < 1;
		// Observed 0 and 1 are handled apart because the general formula would evaluate 0 * log 0,
		// which is NaN in floating point. The asserts run only with assertions enabled.
		if(observed == 0) {
			return Math.log(1 / (1 - expected));
		} else if (observed == 1) {
			return Math.log(1 / expected);
		}
		return observed * Math.log(observed / expected) + (1 - observed) * Math.log((1 - observed) / (1 - expected));
	}
	
	public static long getMemoryUsage(ColorableSizeableGraph G, double alpha, int k, double epsilon) {
		long totalMemory = 0;

		totalMemory += getMemoryMostAnomalousSubgraph(G, alpha, k);
		// These entries match the shape of the result of colCodeMACSIter but hold empty node
		// lists, so only the structure is measured.
		MacsSolution[] bestSolutions = new MacsSolution[G.size()];
		for(Integer i: G.getAllNodes()) {
			bestSolutions[i] = new MacsSolution(new ArrayList<Integer>(), 0);
		}
		totalMemory += SizeOf.deepSizeOf(bestSolutions);
		// This prints regardless of printStatements, as do the size and top-k messages elsewhere
		// in this class.
		System.out.println("Size of best solutions: " + SizeOf.deepSizeOf(bestSolutions));
		
		return totalMemory;
	}
	
	/**
	 * Expand each super node in the solution into its original nodes
	 * @param solution solution over super nodes
	 * @param G refined graph holding the super nodes
	 * @return original nodes contained in the solution
	 */
	private static List<Integer> expandSuperNodes(NetWorthSolution solution, ParametricRefinedColorableSizeableGraph G) {
		ArrayList<Integer> originalNodes = new ArrayList<Integer>();
		for(int superNode: solution.getNodes()) {
			for(int u: G.getSuperNode(superNode)) {
				originalNodes.add(u);
			}
		}
		return originalNodes;
	}
	
	/**
	 * Compute most anomalous subgraph
	 * Technique: color each node randomly
	 * restrict to colored trees
	 * find anomalous tree respecting each
	 * demographic strata M.
	 * @param maxSize size of largest anomalous subgraph
	 * @param repeat how many iterations of color coding
	 * @return best solution found for each original node
	 */
	public static MacsSolution[] colCodeMACSIter(ColorableSizeableGraph G, double[] demographic, Predicate<Iterable<Integer>> condition, double alpha, int k, int maxSize, int repeat) {
		if(printStatements) System.out.println("Running quadratic");

		if(printStatements) System.out.println("alpha = " + alpha);
		
		//create refined graph
		if(printStatements) System.out.println("Before refinement: " + G.numberOfNodes() + " nodes and " + G.numberOfEdges() + " edges.");
		ParametricRefinedColorableSizeableGraph refinedG = new ParametricRefinedColorableSizeableGraph(G, condition);
		if(printStatements) System.out.println("After refinement: " + refinedG.numberOfNodes() + " nodes and " + refinedG.numberOfEdges() + " edges.");
		
		//sanity check
		HashSet<Integer> seen = new HashSet<Integer>();
		// Every original node must lie in some super node. A missing one is only reported by
		// printing, and the run continues.
		for(int superNode: refinedG.getAllNodes()) {
			seen.addAll(refinedG.getSuperNode(superNode));
		}
		for(int i: G.getAllNodes()) {
			if(!seen.contains(i)) {
				System.out.println("BROKEN");
			}
		}
		
		// A super node's weight is the sum of its members' weights; demographic is indexed by
		// original node id.
		double[] refinedDemographic = new double[refinedG.size()];
		for(int superNode: refinedG.getAllNodes()) {
			double aggregate = 0;
			for(int u: refinedG.getSuperNode(superNode)) {
				aggregate += demographic[u];
			}
			refinedDemographic[superNode] = aggregate;
		}
		
		//compute rounding factor
		double roundingFactor = getRoundingFactor(refinedDemographic, k, maxSize);
		if(printStatements) System.out.println("Rounding factor is " + roundingFactor);
		Integer[] roundedDemographic = new Integer[refinedDemographic.length];
		for(int i = 0; i < roundedDemographic.length; i++) {
			// Rounding up gives any super node with positive weight an index of at least 1; only a
			// zero weight maps to index 0.
			roundedDemographic[i] = (int) Math.ceil(refinedDemographic[i] / roundingFactor);
		}

		//perform algorithm, refined graph
		ExploreFunction<ColorableSizeableGraph, Integer[], Integer, Integer, HashMap<Integer, SizeableColorCodingState[][]>> exploreFunction = SizeableColorCodingExtended::explorationStepQuadratic;
		// This overload rounds weights linearly and uses the quadratic step, where indices add
		// exactly.
		NetWorthSolution[][] bestTrees = mostAnomalousSubgraphIter(refinedG, roundedDemographic, alpha, k, maxSize, repeat, exploreFunction);

		//log original nodes for each super node solution
		MacsSolution[] bestSolutions = new MacsSolution[G.size()];
		for(int u: refinedG.getAllNodes()) {
			for(int i = 0; i <= maxSize; i++) {
				NetWorthSolution candidate = bestTrees[u][i];
				if(candidate == null) {
					continue;
				}
				// The casts below rely on expandSuperNodes returning an ArrayList. The same list
				// is shared by the solution of every member.
				List<Integer> originalNodes = expandSuperNodes(bestTrees[u][i], refinedG); //nodes in super node
				//anomaly score of super node
				double score = bestTrees[u][i].getNetWorth();
	
				//update best solution for each constituent node in super node
				for(int originalNode: originalNodes) {
					// A member keeps the highest-scoring solution containing it; with strict >,
					// the first of equal scores stays. Members covered by no stored tree stay
					// null.
					if(bestSolutions[originalNode] != null) {
						if(score > bestSolutions[originalNode].getAnomalyScore()) {
							bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, score);
						}
					} else {
						bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, score);
					}
				}
			}
		}
		return bestSolutions;
	}
	
	/**
	 * round demographic weights to the nearest multiple of 1 / rounding factor
	 * such that sum of demographic is at most maxSize
	 * @param demographic
	 * @param k
	 * @param maxSize size of largest anomalous subgraph
	 * @return rounding factor
	 */
	private static double getRoundingFactor(double[] demographic, int k, int maxSize) {
		String topk = "";
		double[] sortedDemographic = Arrays.copyOf(demographic, demographic.length);
		Arrays.sort(sortedDemographic);
		double maxDemographic = 0;  
		// demographic must hold at least k values; with fewer, the index goes below zero and the
		// array access throws.
		for(int i = sortedDemographic.length - 1; i >= sortedDemographic.length - k; i--) { //get k highest demographic values
			maxDemographic += sortedDemographic[i];
			topk += sortedDemographic[i] + " ";
		}
		if(maxDemographic < maxSize) {
			// This changes only the local copy; the caller still sizes its tables with its own
			// maxSize.
			maxSize = (int) Math.ceil(maxDemographic);
			if(printStatements) System.out.println("Warning: maxSize reset to " + maxDemographic);
		}
		System.out.println("Top " + k + " demographic values are " + topk);
		//initial value for rounding factor
		double roundingFactor = maxDemographic / (maxSize);

		double maxWeight = sortedDemographic[sortedDemographic.length - 1]; //get highest demographic value
		while(true) { //recursive step
			int totalRounded = 0;
			for(int i = sortedDemographic.length - 1; i >= sortedDemographic.length - k; i--) {
				totalRounded += (int) Math.ceil((sortedDemographic[i] / roundingFactor));
			}
			if(totalRounded <= maxSize) { //rounding factor OK
				break;
			} else { //too big, make rounding factor smaller
				int maxRounded = (int) Math.ceil(maxWeight / roundingFactor);
				// Dividing the largest weight by one less than its current rounded count raises
				// the factor. That weight then drops by one unit, and the others can only drop.
				// Example: top two weights 5 and 3 with maxSize 4 start at factor 2, giving 3 + 2
				// = 5. The factor becomes 5 / 2 = 2.5, giving 2 + 2 = 4, which passes.
				roundingFactor = maxWeight / (maxRounded - 1);
			}
		}
		// A factor below 1 would scale weights up, so it is held at 1 or more. At 1, each weight
		// is just rounded up to an integer.
		roundingFactor = Math.max(roundingFactor, 1);
		return roundingFactor;
	}

	/**
	 * Compute multi stratum anomalous subgraph set
	 * Technique: color each node randomly
	 * restrict to colored trees
	 * find anomalous tree respecting each
	 * demographic strata M.
	 * @param delta demographic weights are rounded on a logarithmic scale of base 1 + delta
	 * @param repeat how many iterations of color coding
	 * @return best solution found for each original node
	 */
	public static MacsSolution[] colCodeMACSIter(ColorableSizeableGraph G, double[] demographic, Predicate<Iterable<Integer>> condition, double alpha, int k,
			double delta, int repeat) {
		
		if(printStatements) System.out.println("alpha = " + alpha);

		//create refined graph
		if(printStatements) System.out.println("Before refinement: " + G.numberOfNodes() + " nodes and " + G.numberOfEdges() + " edges.");
		ParametricRefinedColorableSizeableGraph refinedG = new ParametricRefinedColorableSizeableGraph(G, condition);
		if(printStatements) System.out.println("After refinement: " + refinedG.numberOfNodes() + " nodes and " + refinedG.numberOfEdges() + " edges.");
		
		//compute rounding factor
		double roundingFactor = 1 + delta;
		double[] refinedDemographic = new double[refinedG.size()];
		for(int superNode: refinedG.getAllNodes()) {
			double aggregate = 0;
			for(int u: refinedG.getSuperNode(superNode)) {
				aggregate += demographic[u];
			}
			refinedDemographic[superNode] = aggregate;
		}
		double[] sortedDemographic = Arrays.copyOf(refinedDemographic, refinedDemographic.length);
		Arrays.sort(sortedDemographic);
		double maxWeight = 0;  
		for(int i = sortedDemographic.length - 1; i >= sortedDemographic.length - k; i--) { //get k highest demographic values
			maxWeight += sortedDemographic[i];
		}
		// r bounds the index of the k heaviest super nodes taken together and is computed the same
		// way as the per-node indices below.
		int r = (int) Math.ceil(logb((int) maxWeight + 1, roundingFactor));
		Integer[] roundedDemographic = new Integer[refinedDemographic.length];
		for(int i = 0; i < roundedDemographic.length; i++) {
			// The weight is truncated to an int before adding 1, so a weight of 0 maps to index 0.
			// Example with delta = 1: weight 7.9 becomes 7, log2(8) = 3, index 3.
			roundedDemographic[i] = (int) Math.ceil(logb((int) refinedDemographic[i] + 1, roundingFactor));
		}

		//perform algorithm, refined graph
		ExploreFunction<ColorableSizeableGraph, Integer[], Integer, Integer, HashMap<Integer, SizeableColorCodingState[][]>> 
			exploreFunction = SizeableColorCodingExtended::explorationStep;
		// This overload uses log-scale indices with explorationStep and its restricted index
		// combinations.
		NetWorthSolution[][] bestTrees = mostAnomalousSubgraphIter(refinedG, roundedDemographic, alpha, k, r, repeat, exploreFunction);

		//log original nodes for each super node solution
		MacsSolution[] bestSolutions = new MacsSolution[G.size()];
		for(int u: refinedG.getAllNodes()) {
			for(int i = 0; i <= r; i++) {
				NetWorthSolution candidate = bestTrees[u][i];
				if(candidate == null) {
					continue;
				}
				List<Integer> originalNodes = expandSuperNodes(bestTrees[u][i], refinedG); //nodes in super node
				//anomaly score of super node
				double score = bestTrees[u][i].getNetWorth();
	
				//update best solution for each constituent node in super node
				for(int originalNode: originalNodes) {
					if(bestSolutions[originalNode] != null) {
						if(score > bestSolutions[originalNode].getAnomalyScore()) {
							bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, score);
						}
					} else {
						bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, score);
					}
				}
			}
		}
		return bestSolutions;
	}
	
	/**
	 * Most anomalous subgraph function
	 * @param G prize collecting sizeable graph
	 * @param demographic demographic indexed by tail 
	 * @param alpha significance parameter
	 * @param k maximum tree size
	 * @param r max high demographic
	 * @param repeat how many iterations of color coding
	 * @return most anomalous tree for each root node and demographic value
	 */
	public static NetWorthSolution[][] mostAnomalousSubgraphIter(ColorableSizeableGraph G, 
																	Integer[] demographic, 
																	double alpha,
																	int k, int r,
																	int repeat, ExploreFunction<ColorableSizeableGraph, Integer[], Integer, Integer,
																	HashMap<Integer, SizeableColorCodingState[][]>> exploreFunction) {
		final Random random = new Random();

		if(printStatements) System.out.println(repeat + " colorings will be evaluated");

		if(printStatements) System.out.println("k = " + k);

		if(printStatements) System.out.println("r = " + r);
		
		
		//best tree for each subset of demographic
		NetWorthSolution[][] bestTrees = new NetWorthSolution[G.size()][r + 1];
		
		//initialize with trees containing just one node
		for(int u: G.getAllNodes()) {
			for(int i = 0; i <= r; i++) {
				bestTrees[u][i] = null;
				// Only the column equal to a node's rounded weight gets a single-node tree; a node
				// whose weight exceeds r gets none.
				if(demographic[u] == i) {
					double score = berkJonesScore(alpha, (int) G.getPrize(u), G.getSize(u));
					bestTrees[u][i] = new NetWorthSolution(u, score);
				}
			}
		}
		
		//run algorithm on randomly colored graphs
		for(int i = 0; i < repeat; i++) {
			//paint graph
			for(int u: G.getAllNodes()) {
				// Random is unseeded, so colorings and results can differ between runs.
				G.paintNode(u, random.nextInt(k));
			}
			
			HashMap<Integer, SizeableColorCodingState[][]> optTable = exploreFunction.apply(G, demographic, k, r);
			
			//update best trees
			for(int u: optTable.keySet()) {
				SizeableColorCodingState[][] states = optTable.get(u);
				for(int rPrime = 0; rPrime <= r; rPrime++) {
					// The full color set is excluded, so only trees using at most k - 1 colors,
					// and so at most k - 1 nodes, are scored. Column 0 is never filled by either
					// exploration step and falls to the null check.
					for(int colorset = 0; colorset < (1 << k) - 1; colorset++) {
						if(states[rPrime][colorset] == null) {
							continue;
						}
						//determine score for each substate
						double score = berkJonesScore(alpha, (int) states[rPrime][colorset].netWorth, states[rPrime][colorset].realSize);
						if(bestTrees[u][rPrime] == null) {
							// The table is rebuilt for every coloring, so the tree must be
							// recovered now rather than kept as a reference into it. Recovery runs
							// only when the score improves.
							bestTrees[u][rPrime] = recoverTreeFromTable(optTable, G, u, rPrime, colorset, score);
						} else if(score > bestTrees[u][rPrime].getNetWorth()) {
							bestTrees[u][rPrime] = recoverTreeFromTable(optTable, G, u, rPrime, colorset, score);
						}
					}
				}
			}
		}
		return bestTrees;
	}
	
	/**
	 * Dynamic programming phase of algorithm
	 * run on graph colored w/k colors
	 * find max net worth of colored trees
	 * <b>with colorsets of size k - 1</b>
	 *
	 * @param G sizeable graph
	 * @param demographic demographic weight per node
	 * @param k number of colors
	 * @param r maximum color coding index
	 * @return table storing max net worth of colored trees
	 */
	private static HashMap<Integer, SizeableColorCodingState[][]> explorationStep(ColorableSizeableGraph G, Integer[] demographic, Integer k, Integer r) {
		//total color set
		int colorset = (1 << k) - 1;
		
		//maps each node u to M_u(c, i)
		//u -> max net worth of u-rooted subtree w/color coding index i colored with c
		HashMap<Integer, SizeableColorCodingState[][]> optTable = new HashMap<Integer, SizeableColorCodingState[][]>();

		//initialize tree of single nodes
		Set<Integer> nodes = G.getAllNodes();
		for(int node: nodes) {
			// Each node's table has (r + 1) by 2^k entries, so k must stay small; 1 << k overflows
			// an int at k = 31.
			optTable.put(node, new SizeableColorCodingState[r + 1][colorset + 1]);
			for(int rPrime = 0; rPrime <= r; rPrime++) {
				//first color must be colorset of node
				for(int color = 1; color <= colorset; color <<= 1) {
					SizeableColorCodingState state = null;
					// A single node fills only the one-bit colorset equal to its own color, at the
					// index equal to its rounded weight. All other entries stay null.
					if(demographic[node] == rPrime && ColorSet.hasColor(color, G.getColor(node))) {
						state = new SizeableColorCodingState();
						state.realSize = G.getSize(node);
						state.netWorth = G.getPrize(node);
					}
					optTable.get(node)[rPrime][color] = state;
				}
			}
		}
		
		//perform color coding
		//color sets of size at least 2
		for(int i = 2; i <= k; i++) {
			//color sets of size i
			for(int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
				for(int node: nodes) {	
					//compute optimal trees
					for(int l = 0; l <= r; l++) {
						// Reset for each index l, so each entry holds the best over all neighbors
						// and splits for that index only.
						SizeableColorCodingState solutionForNode = null;
						int nodeColor = G.getColor(node);
						//which nodes are part of this tree
						if(ColorSet.hasColor(subset, nodeColor)) { 
							for(int neighbor: G.getNeighbors(node)) {
								int neighborColor = G.getColor(neighbor);
								for(int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
									// If s1 equals subset, s2 is 0, whose column is always null,
									// so that split adds nothing.
									int s2 = ColorSet.difference(subset, s1);
									// The node's color must fall in its own half and the
									// neighbor's color in the other, which keeps the root and the
									// branch root on opposite sides.
									if(ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {
										// Index l is reached in only three ways: both halves at 0
										// give 0; for l = 1, one half at 1 and the other at 0; for
										// l >= 2, one half at l with the other at 0, or both
										// halves at l - 1. No other pair of indices is combined
										// here, unlike the quadratic variant.
										if(l == 0) {
											//solve for S1-colored subtree of tail
											SizeableColorCodingState s1Solution = optTable.get(node)[0][s1];
											//solve for S2-colored subtree of neighbor
											SizeableColorCodingState s2Solution = optTable.get(neighbor)[0][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												// With >=, the last of several candidates with equal
												// sums is kept.
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													// The left child is the same node with the smaller
													// colorset. The right child is the neighbor's
													// subtree, joined by the edge from node to neighbor.
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
										} else if (l == 1) {
											//compute for cases where node has heavy child and neighbor is light child, or neighbor is heavy child and node is light child
											//solve for S1-colored subtree of tail
											SizeableColorCodingState s1Solution = optTable.get(node)[1][s1];
											//solve for S2-colored subtree of neighbor
											SizeableColorCodingState s2Solution = optTable.get(neighbor)[0][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
											//neighbor heavy child
											//solve for S1-colored subtree of tail
											s1Solution = optTable.get(node)[0][s1];
											//solve for S2-colored subtree of neighbor
											s2Solution = optTable.get(neighbor)[1][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 1, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 1, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
										} else {
											//compute for cases where node has heavy child and neighbor is light child
											//solve for S1-colored subtree of tail
											SizeableColorCodingState s1Solution = optTable.get(node)[l][s1];
											//solve for S2-colored subtree of neighbor
											SizeableColorCodingState s2Solution = optTable.get(neighbor)[0][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, 0, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
											
											//compute for cases where node has light child and neighbor is heavy child
											//solve for S1-colored subtree of tail
											s1Solution = optTable.get(node)[0][s1];
											//solve for S2-colored subtree of neighbor
											s2Solution = optTable.get(neighbor)[l][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, 0, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
											//no nodes heavy
											//solve for S1-colored subtree of tail
											s1Solution = optTable.get(node)[l - 1][s1];
											//solve for S2-colored subtree of neighbor
											s2Solution = optTable.get(neighbor)[l - 1][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l - 1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l - 1, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l - 1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l - 1, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return optTable;
	}
	
	/**
	 * Dynamic programming phase of algorithm
	 * run on graph colored w/k colors
	 * find max net worth of colored trees
	 * <b>with colorsets of size k - 1</b>
	 * quadratic variant -- extensible to constraints requiring edges
	 *
	 * @param G sizeable graph
	 * @param demographic demographic weight per node
	 * @param k number of colors
	 * @param r maximum color coding index
	 * @return table storing max net worth of colored trees
	 */
	private static HashMap<Integer, SizeableColorCodingState[][]> explorationStepQuadratic(ColorableSizeableGraph G, Integer[] demographic, Integer k, Integer r) {
		//total color set
		int colorset = (1 << k) - 1;
		
		//maps each node u to M_u(c, i)
		//u -> max net worth of u-rooted subtree w/color coding index i colored with c
		HashMap<Integer, SizeableColorCodingState[][]> optTable = new HashMap<Integer, SizeableColorCodingState[][]>();

		//initialize tree of single nodes
		Set<Integer> nodes = G.getAllNodes();
		for(int node: nodes) {
			optTable.put(node, new SizeableColorCodingState[r + 1][colorset + 1]);
			for(int rPrime = 0; rPrime <= r; rPrime++) {
				//first color must be colorset of node
				for(int color = 1; color <= colorset; color <<= 1) {
					SizeableColorCodingState state = null;
					if(demographic[node] == rPrime && ColorSet.hasColor(color, G.getColor(node))) {
						state = new SizeableColorCodingState();
						state.realSize = G.getSize(node);
						state.netWorth = G.getPrize(node);
					}
					optTable.get(node)[rPrime][color] = state;
				}
			}
		}
		
		//perform color coding
		//color sets of size at least 2
		for(int i = 2; i <= k; i++) {
			//color sets of size i
			for(int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
				for(int node: nodes) {	
					//compute optimal trees
					for(int l = 0; l <= r; l++) {
						SizeableColorCodingState solutionForNode = null;
						int nodeColor = G.getColor(node);
						//which nodes are part of this tree
						if(ColorSet.hasColor(subset, nodeColor)) { 
							for(int neighbor: G.getNeighbors(node)) {
								int neighborColor = G.getColor(neighbor);
								for(int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
									int s2 = ColorSet.difference(subset, s1);
									if(ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {
										// Every split l1 + l2 = l is tried, so the rounded weights
										// of the two halves add exactly. For l = 3 the pairs are
										// (0,3), (1,2), (2,1) and (3,0), which costs r + 1 lookups
										// per split.
										for(int l1 = 0; l1 <= l; l1++) {
											int l2 = l - l1;
											//solve for S1-colored subtree of tail
											SizeableColorCodingState s1Solution = optTable.get(node)[l1][s1];
											//solve for S2-colored subtree of neighbor
											SizeableColorCodingState s2Solution = optTable.get(neighbor)[l2][s2];
											//combine subtrees
											if(s1Solution != null && s2Solution != null) {
												double candidateNetWorth = s1Solution.netWorth + s2Solution.netWorth;
												if(solutionForNode == null) {
													//create new data
													solutionForNode = new SizeableColorCodingState();
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l2, s2);
												} else if(candidateNetWorth >= solutionForNode.netWorth){ //save space
													//update state
													solutionForNode.netWorth = candidateNetWorth;
													solutionForNode.setLeftChild(node, l1, s1);
													solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
													solutionForNode.setRightChild(neighbor, l2, s2);
												}
												optTable.get(node)[l][subset] = solutionForNode; //fill in table
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return optTable;
	}
	
	
	/**
	 * recover most anomalous tree
	 * @param optTable decision table filled by the exploration step
	 * @param G colored graph
	 * @param root root node of the tree
	 * @param weight demographic index of the root state
	 * @param colorset colorset of the root state
	 * @param anomalyScore score stored with the recovered tree
	 * @return recovered tree
	 */
	private static NetWorthSolution recoverTreeFromTable(HashMap<Integer, SizeableColorCodingState[][]> optTable, ColorableSizeableGraph G, int root, int weight, int colorset, double anomalyScore) {
		NetWorthSolution solution = new NetWorthSolution(root, anomalyScore);
		// A single-node tree yields an empty edge list.
		traverseStateData(optTable, G, root, weight, colorset, solution.getEdges());
		return solution;
	}
	
	private static void traverseStateData(HashMap<Integer, SizeableColorCodingState[][]> optTable, ColorableSizeableGraph G, int node, int weight, int colorset, ArrayList<Edge> edges) {
		
		// The left child repeats this node with a smaller colorset, so following it adds no edge;
		// only the right child adds the edge from node to the neighbor. The entry at weight and
		// colorset must be non-null.
		if(optTable.get(node)[weight][colorset].leftChild != null) {
			traverseStateData(optTable, G, optTable.get(node)[weight][colorset].leftChild.node, optTable.get(node)[weight][colorset].leftChild.demographic, optTable.get(node)[weight][colorset].leftChild.colorset, edges);
		}
		
		if(optTable.get(node)[weight][colorset].rightChild != null) {
			Edge addedEdge = G.getEdgeData(node, optTable.get(node)[weight][colorset].rightChild.node);
			edges.add(addedEdge);
			traverseStateData(optTable, G, optTable.get(node)[weight][colorset].rightChild.node, optTable.get(node)[weight][colorset].rightChild.demographic, optTable.get(node)[weight][colorset].rightChild.colorset, edges);
		}
	}

	@FunctionalInterface
	interface ExploreFunction<Graph, Demographic, K, R, Out> {
		Out apply(Graph G, Demographic demographic, K k, R r);
	}
	
	public static long getMemoryMostAnomalousSubgraph(ColorableSizeableGraph G, double alpha, int k) {
		long totalMemory = 0;

		Random random = new Random();
		totalMemory += SizeOf.sizeOf(random);
		int repeat = 0;
		totalMemory += SizeOf.sizeOf(repeat);
		
		NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
		for(int u: G.getAllNodes()) {
			double score = berkJonesScore(alpha, (int) G.getPrize(u), G.getSize(u));
			bestTrees[u] = new NetWorthSolution(u, score);
		}
		totalMemory += SizeOf.deepSizeOf(bestTrees);
		System.out.println("Size of best trees: " + SizeOf.deepSizeOf(bestTrees));
		
		totalMemory += getMemoryExplorationStep(G, alpha, k);

		
		return totalMemory;
	}
	
	private static long getMemoryExplorationStep(ColorableSizeableGraph G, double alpha, int k) {
		long totalMemory = 0;

		//total color set
		int colorset = (1 << k) - 1;
		totalMemory += SizeOf.sizeOf(colorset);
		
		//maps each node u to M_u(c, i)
		//u -> max net worth of u-rooted subtree colored with c
		HashMap<Integer, SizeableColorCodingState[]> optTable = new HashMap<Integer, SizeableColorCodingState[]>();
		double bestAnomalyScore = -1;
		totalMemory += SizeOf.sizeOf(bestAnomalyScore);
		

		//initialize tree of single nodes
		for(int node: G.getAllNodes()) {
			// This table has a single colorset dimension and no demographic index, and every
			// colorset gets a state. It is not the shape filled by the exploration steps.
			SizeableColorCodingState[] nodeTable = new SizeableColorCodingState[colorset + 1];
			for(int color = 1; color <= colorset; color++) {
				SizeableColorCodingState state = null;
				state = new SizeableColorCodingState();
				state.realSize = G.getSize(node);
				state.netWorth = G.getPrize(node);
				nodeTable[color] = state;
			}
			optTable.put(node, nodeTable);
		}
		
		totalMemory += SizeOf.deepSizeOf(optTable);
		System.out.println("Size of decision table: " + SizeOf.deepSizeOf(optTable));
		return totalMemory;
	}
}
