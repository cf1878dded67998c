package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.sourceforge.sizeof.SizeOf;

public class SizeableColorCoding {
    
    /**
     * Gates output in the Iter paths only. colCodeMACS and mostAnomalousSubgraph print regardless.
     */
    public static boolean printStatements = true;
    
    /**
     * Scores a set by its size times the KL divergence of its observed anomalous rate from alpha.
     * Empty sets score 0, and so do sets whose rate is below alpha, so only above-baseline sets
     * can beat a zero score. Example: alpha 0.1 with 5 of 10 anomalous gives 10 * (0.5 ln 5 + 0.5
     * ln(0.5/0.9)) ≈ 5.11.
     */
    private static double berkJonesScore(double alpha, int anomalousCount, int setSize) {
        if (setSize == 0) return 0;
        if (((double)anomalousCount)/((double) setSize) < alpha) return 0;
        return setSize*klDivergence(((double) anomalousCount)/((double) setSize), alpha);
    }

    /**
     * Bernoulli KL divergence. The endpoints are special-cased because the general formula would
     * hit 0 * log 0 and yield NaN. The asserts only run when assertions are enabled.
     */
    private static double klDivergence(double observed, double baseline) {
        assert observed >= 0 && observed <= 1;
        assert baseline > 0 && baseline < 1; // Excluding the zeros here avoids log(0) errors.
        if (observed == 0) return Math.log(1/(1-baseline));
        if (observed == 1) return Math.log(1/baseline);
        return observed*Math.log(observed/baseline) + ((1-observed)*Math.log((1-observed)/(1-baseline)));
    }

    /**
     * Identifies the most emergent subgraph containing node u, for each node u in the graph G.
     * 
	 * Yields a (1 - epsilon)-approximation with probability (1 - 2^(-2^k))
	 * 
	 * @param G - ColorableGraph on which to operate.
	 * @param alpha - Alpha baseline of emergence: The expectation of individual anomalous rate in a non-emergent outbreak. 
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param epsilon - The probability of not encountering an optimal tree; probability of failure.
	 * */
    public static MacsSolution[] colCodeMACS(ColorableSizeableGraph G, double alpha, int k,  double epsilon) {
        System.out.println("alpha = " + alpha);
	    // Every node gets a seeded entry in bestTrees, so bestTrees[u] is never null here. Its
	    // "net worth" field carries the Berk-Jones score.
	    NetWorthSolution[] bestTrees = mostAnomalousSubgraph(G, alpha, k, epsilon);
	    MacsSolution bestSolutions[] = new MacsSolution[G.size()];
	    for (int u : G.getAllNodes()) {
	    	bestSolutions[u] = new MacsSolution(bestTrees[u].getNodes(), bestTrees[u].getNetWorth());
	    }
	    return bestSolutions;
	}
    
    /**
     * Builds structures of the same shape as one run and measures them with SizeOf. No coloring is
     * run.
     */
    public static long getMemoryUsage(ColorableSizeableGraph G, double alpha, int k, double epsilon) {
    	long totalSize = 0;
    	totalSize += getMemoryMostAnomalousSubgraph(G, alpha, k);
	    MacsSolution bestSolutions[] = new MacsSolution[G.size()];
	    for (int u : G.getAllNodes()) {
	    	bestSolutions[u] = new MacsSolution(new ArrayList<Integer>(), 0.0);
	    }
        totalSize += SizeOf.deepSizeOf(bestSolutions);
        System.out.println("Size of best solutions: "+SizeOf.deepSizeOf(bestSolutions));
        return totalSize;
	}
    
    /**
     * Maps refined node ids back to original ids in solution order. Duplicates are not removed.
     */
    private static List<Integer> expandSuperNodes(NetWorthSolution solution, ParametricRefinedColorableSizeableGraph G) {
    	ArrayList<Integer> originalNodes = new ArrayList<Integer>();
    	for (int superNode : solution.getNodes()) {
    		for (int u : G.getSuperNode(superNode)) {
    			originalNodes.add(u);
    		}
    	}
        return originalNodes;
	}

    public static MacsSolution[] colCodeMACSIter(ColorableSizeableGraph G, double alpha, int k, int repeat) {
    	if(printStatements) System.out.println("alpha = "+alpha);
    	if(printStatements) System.out.println("Before refinement: "+G.numberOfNodes()+" nodes and "+G.numberOfEdges()+" edges.");
    	// From here on, bestTrees is indexed by refined ids, while bestSolutions is indexed by
    	// original ids and sized by G.
    	ParametricRefinedColorableSizeableGraph refinedG = new ParametricRefinedColorableSizeableGraph(G);
    	if(printStatements) System.out.println("After refinement: "+refinedG.numberOfNodes()+" nodes and "+refinedG.numberOfEdges()+" edges.");
	    NetWorthSolution[] bestTrees = mostAnomalousSubgraphIter(refinedG, alpha, k, repeat);
	    MacsSolution bestSolutions[] = new MacsSolution[G.size()];
	    // Each original node keeps the highest-scoring expanded tree among those containing it.
	    // Ties keep the first seen. Original nodes in no expanded tree stay null.
	    for (int u : refinedG.getAllNodes()) {
	    	// The cast below holds because expandSuperNodes builds an ArrayList. One list instance
	    	// is shared by every node it covers.
	    	List<Integer> originalNodes = expandSuperNodes(bestTrees[u], refinedG);
	    	for (int originalNode : originalNodes) {
	    		if(bestSolutions[originalNode] != null) {
	    			if (bestTrees[u].getNetWorth() > bestSolutions[originalNode].getAnomalyScore()) 
	    				bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, bestTrees[u].getNetWorth());
	    		} else {
	    			bestSolutions[originalNode] = new MacsSolution((ArrayList<Integer>) originalNodes, bestTrees[u].getNetWorth());	    			
	    		}
	    	}
	    }
	    return bestSolutions; 
	}

    
	/**
	 * For each node u in the graph G, identifies the most emergent k-motif tree containing node u.
	 * 
	 * Yields a (1 - epsilon)-approximation with probability (1 - 2^(-2^k))
	 * 
	 * @param G - ColorableGraph on which to operate.
	 * @param alpha - Alpha baseline of emergence: The expectation of individual anomalous rate in a non-emergent outbreak. 
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param epsilon - The probability of not encountering an optimal tree; probability of failure.
	 * */
	public static NetWorthSolution [] mostAnomalousSubgraph(ColorableSizeableGraph G, double alpha, int k,  double epsilon) {
		Random random = new Random();
		// repeat = round(e^k * ln(n/epsilon)), since a random k-coloring makes a fixed k-node tree
		// colorful with probability at least e^-k. Example: k=3, n=100, epsilon=0.01 gives 20.09 *
		// 9.21 ≈ 185. The floor of 1 covers epsilon >= n, where the log is zero or negative.
		int repeat = (int)Math.round(Math.exp(k)*Math.log((double)G.size()/(double)epsilon));
		repeat = Math.max(repeat,1);
		System.out.println(repeat + " colorings will be evaluated for epsilon = " + epsilon);
		System.out.println("k = "+ k);
		NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
		// Seeding with singleton scores means a larger tree must score strictly higher to replace
		// a node's entry.
		for(int u : G.getAllNodes()) {
			double score = berkJonesScore(alpha, (int)G.getPrize(u), G.getSize(u));
			bestTrees[u] = new NetWorthSolution(u, score);
		}
		for(int i = 0; i < repeat; i++) {
			// Repaints G in place with colors 0..k-1, so G keeps the last round's coloring
			// afterward.
			for(int u : G.getAllNodes()) G.paintNode(u,random.nextInt(k));
			HashMap<Integer,SizeableColorCodingState[]> optTable = explorationStep(G, alpha, k);
			for(int u : optTable.keySet()) {
				SizeableColorCodingState states[] = optTable.get(u);
				for(int colorset = 0; colorset < states.length; colorset++) {
					if(states[colorset] == null) continue;
					// netWorth is cast to int before scoring, so fractional prizes are truncated.
					double score = berkJonesScore(alpha, (int)states[colorset].netWorth, states[colorset].realSize);
					if(score > bestTrees[u].getNetWorth()) {
						bestTrees[u] = recoverTreeFromTable(optTable, G, u, colorset, score);
					}
				}
			}
		}
		return bestTrees;
	}
	
	/**
	 * For each node u in the graph G, identifies the most emergent k-motif tree containing node u.
	 * 
	 * @param G - ColorableGraph on which to operate.
	 * @param alpha - Alpha baseline of emergence: The expectation of individual anomalous rate in a non-emergent outbreak. 
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param repeat - The number of coloring repeats - the number of times to run the algorithm.
	 * */
	public static NetWorthSolution [] mostAnomalousSubgraphIter(ColorableSizeableGraph G, double alpha, int k, int repeat) {
		Random random = new Random();
		if(printStatements) System.out.println(repeat + " colorings will be evaluated");
		if(printStatements) System.out.println("k = "+ k);
		NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
		for(int u : G.getAllNodes()) {
			double score = berkJonesScore(alpha, (int)G.getPrize(u), G.getSize(u));
			bestTrees[u] = new NetWorthSolution(u, score);
		}
		for(int i = 0; i < repeat; i++) {
			for(int u : G.getAllNodes()) G.paintNode(u,random.nextInt(k));
			HashMap<Integer,SizeableColorCodingState[]> optTable = explorationStep(G, alpha, k);
			for(int u : optTable.keySet()) {
				SizeableColorCodingState states[] = optTable.get(u);
				for(int colorset = 0; colorset < states.length; colorset++) {
					if(states[colorset] == null) continue;
					double score = berkJonesScore(alpha, (int)states[colorset].netWorth, states[colorset].realSize);
					if(score > bestTrees[u].getNetWorth()) {
						bestTrees[u] = recoverTreeFromTable(optTable, G, u, colorset, score);
					}
				}
			}
		}
		return bestTrees;
	}
 
	/**
	 * Exploration Step - Identifies the most emergent k-motif for single rooted tree and coloring.
	 * 
	 * @param G - ColorableGraph on which to operate.
	 * @param alpha - Alpha baseline of emergence: The expectation of individual anomalous rate in a non-emergent outbreak. 
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * */
	private static HashMap<Integer,SizeableColorCodingState[]> explorationStep(ColorableSizeableGraph G, double alpha, int k) { 
		// Full mask with k low bits set. Table arrays are indexed by mask 0..2^k-1, and index 0 is
		// never filled. Example: k=3 gives mask 7 and arrays of length 8.
		int colorset = (1 << k) - 1;  //marks the number of colors - starts in all bits '1' - deletes one by one.
		HashMap<Integer,SizeableColorCodingState[]> optTable = new HashMap<Integer,SizeableColorCodingState[]>();
		Set<Integer> nodes = G.getAllNodes();  
		double bestAnomalyScore = -1;
		for (int node : nodes) {
			optTable.put(node, new SizeableColorCodingState[colorset+1]);
			for(int color = 1; color <= colorset ; color <<= 1) { // We have one color set of size one for each color, so that's the end of it, except we start from zero
				SizeableColorCodingState state = null;
				if(ColorSet.hasColor(color,G.getColor(node))) {
					state = new SizeableColorCodingState();
					state.realSize = G.getSize(node);
					state.netWorth = G.getPrize(node);	
					double anomalyScore = berkJonesScore(alpha, (int)state.netWorth, state.realSize);
					if(anomalyScore > bestAnomalyScore) {
						bestAnomalyScore = anomalyScore;
					} 
				}
				optTable.get(node)[color] = state;
			}
		}
		for(int i = 2; i <= k; i++) {	// i is the size of the color set - we work from the inside to the outside, smaller color sets to larger color sets.
			// Visits the masks with exactly i bits, starting from the lowest. Because i ascends,
			// every strict sub-mask read below is already final.
			for(int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
				for (int node : nodes) {
					SizeableColorCodingState solutionForNode = null;
					int nodeColor = G.getColor(node);
					if(!ColorSet.hasColor(subset, nodeColor)) continue; // The color set must include the node's color [*]
					for(int neighbor : G.getNeighbors(node)) {
						int neighborColor = G.getColor(neighbor);
						// s1 runs over the nonempty proper subsets of subset, and s2 is the rest.
						// The node keeps s1 and the neighbor roots s2. Disjoint color sets keep
						// the merged tree from repeating a node.
						for (int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
							int s2 = ColorSet.difference(subset, s1);
							if( ColorSet.hasColor(s1, nodeColor) 
									&& ColorSet.hasColor(s2, neighborColor)) { // Both partial solutions s1 and s2 must have the color of the node and neighbor. [*]
								SizeableColorCodingState s1Solution = optTable.get(node)[s1];
								SizeableColorCodingState s2Solution = optTable.get(neighbor)[s2]; 
								// A null entry means no colorful tree exists for that root and
								// color set.
								if(s1Solution == null || s2Solution == null) continue;
								double candidateNetWorth = (s1Solution.netWorth + s2Solution.netWorth);
								if(solutionForNode == null) { 
										solutionForNode = new SizeableColorCodingState();
										solutionForNode.netWorth = candidateNetWorth;
										solutionForNode.setLeftChild(node,s1);
										solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
										solutionForNode.setRightChild(neighbor,s2);									
								} else if (candidateNetWorth >= solutionForNode.netWorth) {
										solutionForNode.netWorth = candidateNetWorth;
										solutionForNode.setLeftChild(node,s1);
										solutionForNode.realSize = s1Solution.realSize + s2Solution.realSize;
										solutionForNode.setRightChild(neighbor,s2);
								}
							}	
						}
					}
					// Null is stored when no split works, so later merges and the scan skip this
					// entry.
					optTable.get(node)[subset] = solutionForNode;
					if(solutionForNode != null && berkJonesScore(alpha, (int)solutionForNode.netWorth, solutionForNode.realSize) >= bestAnomalyScore) {
						bestAnomalyScore = berkJonesScore(alpha, (int)solutionForNode.netWorth, solutionForNode.realSize);
					}
				}
			}
		}
		return optTable;
	}
	
	/**
	 * Traverses the decision table and reconstructs the most emergent tree with elements.
	 * 
	 * @param optTable - Decision table used in single color coding run.
	 * @param G - ColorableGraph on which to operate.
	 * @param root - Root of the tree.
	 * @param colorset - Set of colors in the tree.
	 * @param anomalyScore - Anomaly score of the emergent tree.
	 * */
	private static NetWorthSolution recoverTreeFromTable(HashMap<Integer,SizeableColorCodingState[]> optTable, ColorableSizeableGraph G, int root, int colorset, double anomalyScore) {
		NetWorthSolution solution = new NetWorthSolution(root, anomalyScore);
		traverseStateData(optTable, G, root, colorset, solution.getEdges()); 
		return solution;
	}
	
	/**
	 * Traverses the decision table and reconstructs the most emergent tree with elements.
	 * 
	 * @param optTable - Decision table used in single color coding run.
	 * @param G - ColorableGraph on which to operate.
	 * @param node - Current node being traversed.
	 * @param colorset - Set of colors currently being traversed.
	 * @param edgesUsed - List of edges used in the current decision, when finished will contain the final edge list of the tree.
	 * */
	private static void traverseStateData(HashMap<Integer,SizeableColorCodingState[]> optTable, 
			ColorableSizeableGraph G, 
			int node,
			int colorset,
			ArrayList<Edge> edgesUsed) {
		// The left child is the same node with a smaller set, and the right child is a neighbor,
		// so only right steps add an edge. Base entries have no children, which ends the
		// recursion. The entry must be non-null.
		if(optTable.get(node)[colorset].leftChild != null)
			traverseStateData(optTable, G, optTable.get(node)[colorset].leftChild.node, optTable.get(node)[colorset].leftChild.colorset, edgesUsed);
		if(optTable.get(node)[colorset].rightChild != null) {
			edgesUsed.add(G.getEdgeData(node, optTable.get(node)[colorset].rightChild.node));
			traverseStateData(optTable, G, optTable.get(node)[colorset].rightChild.node, optTable.get(node)[colorset].rightChild.colorset, edgesUsed);
		}
	}
	
	/**
	 * repeat is zeroed only to size an int. One exploration table is measured, not one per round.
	 */
	public static long getMemoryMostAnomalousSubgraph(ColorableSizeableGraph G, double alpha, int k) {
		long totalSize = 0;
		Random random = new Random();
		totalSize += SizeOf.sizeOf(random);
		int repeat = 0;
		totalSize += SizeOf.sizeOf(repeat);
		NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
		for(int u : G.getAllNodes()) {
			double score = berkJonesScore(alpha, (int)G.getPrize(u), G.getSize(u));
			bestTrees[u] = new NetWorthSolution(u, score);
		}
		totalSize += SizeOf.deepSizeOf(bestTrees);
		System.out.println("Size of best trees: "+SizeOf.deepSizeOf(bestTrees));
		totalSize += getMemoryExplorationStep(G, alpha, k);
		return totalSize;
	}
	
	private static long getMemoryExplorationStep(ColorableSizeableGraph G, double alpha, int k) {
		long totalSize = 0;
		int colorset = (1 << k) - 1;  
		totalSize += SizeOf.sizeOf(colorset);
		HashMap<Integer,SizeableColorCodingState[]> optTable = new HashMap<Integer,SizeableColorCodingState[]>();
		double bestAnomalyScore = -1;
		totalSize += SizeOf.sizeOf(bestAnomalyScore);
		for (int node : G.getAllNodes()) {
			SizeableColorCodingState nodeTable[] = new SizeableColorCodingState[colorset+1];
			// Fills every color set slot to measure the fully populated table.
			for(int color = 1; color <= colorset ; color++) { 
				SizeableColorCodingState state = null;
				state = new SizeableColorCodingState();
				state.realSize = G.getSize(node);
				state.netWorth = G.getPrize(node);	
				nodeTable[color] = state;
			}
			optTable.put(node, nodeTable);
		}
		totalSize += SizeOf.deepSizeOf(optTable);
		System.out.println("Size of decision table: "+SizeOf.deepSizeOf(optTable));
		return totalSize;
	}
}
