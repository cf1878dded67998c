package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 
 * SizeableColorCodingEB - Expectation Based approach
 *
 * Implementation of Color Coding for finding the most anomalous trees in an undirected node-weighted graph where the nodes have an associated weight
 * reflecting how much outside prize the node collects on the emergent subgraph. 
 */
public class SizeableColorCodingEB {
    
    /**
     * Gates console output in the Iter paths.
     */
    public static boolean printStatements = true;
	
    /**
     * Identifies the most emergent subgraph containing node u, for each node u in the graph G.
     * 
	 * Yields a (1 - epsilon)-approximation with probability (1 - 2^(-2^k))
	 * 
	 * @param G - ColorableGraph on which to operate.
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param epsilon - The probability of not encountering an optimal tree; probability of failure.
	 * */
    public static MacsSolution[] colCodeMACS(ColorableSizeableGraph G, int k,  double epsilon) {
        // repeat = round(e^k * ln(n/epsilon)). Example: k=2, n=50, epsilon=0.5 gives 7.39 * 4.61 ≈
        // 34. With no floor here, epsilon >= n gives repeat <= 0, and only singleton scores are
        // returned.
        int repeat = (int)Math.round(Math.exp(k)*Math.log((double)G.size()/(double)epsilon));
	    return colCodeMACSIter(G, k, repeat);                
	}
    
    /**
     * Expands the node label of each node in the solution for the node-set obtained from prefix-tree G.
     * */
    private static List<Integer> expandSuperNodes(NetWorthSolution solution, ParametricRefinedColorableSizeableGraph G) {
    	ArrayList<Integer> originalNodes = new ArrayList<Integer>();
    	for (int superNode : solution.getNodes()) {
    		for (int u : G.getSuperNode(superNode)) { 
    			originalNodes.add(u);
    		}
    	}
        return originalNodes;
	}

	/**
	 * Refines G, checks that every original node belongs to some super node, runs color coding on the
	 * refined graph and assigns each original node the best expanded solution containing it.
	 * @param G - ColorableGraph on which to operate.
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param repeat - The number of coloring repeats - the number of times to run the algorithm.
	 * */
    public static MacsSolution[] colCodeMACSIter(ColorableSizeableGraph G, int k, int repeat) {
    	if(printStatements) System.out.println("Before refinement: "+G.numberOfNodes()+" nodes and "+G.numberOfEdges()+" edges.");
    	ParametricRefinedColorableSizeableGraph refinedG = new ParametricRefinedColorableSizeableGraph(G);
    	if(printStatements) System.out.println("After refinement: "+refinedG.numberOfNodes()+" nodes and "+refinedG.numberOfEdges()+" edges.");
    	// Every original node must belong to some super node, or the result arrays would have
    	// gaps. A gap stops the process with status 1.
    	boolean allseen[] = new boolean[G.size()];
    	for(int i = 0 ; i < allseen.length; i++) allseen[i] = false;
    	for (int superNode : refinedG.getAllNodes()) {
    		for (int u : refinedG.getSuperNode(superNode)) {
    			allseen[u] = true;
    		} 
    	}
    	for(int i = 0 ; i < allseen.length; i++) {
    		if(!allseen[i]) {
    			System.out.println("Error: node "+(i)+" not in refined graph.");
    			System.exit(1);
    		}
    	}
	    // bestTrees is indexed by refined ids, while bestSolutions is indexed by original ids.
	    NetWorthSolution[] bestTrees = mostAnomalousSubgraphIter(refinedG, k, repeat);
	    MacsSolution bestSolutions[] = new MacsSolution[G.size()];
	    // Each original node keeps the highest-scoring expanded tree containing it, and ties keep
	    // the first seen. The cast holds because expandSuperNodes builds an ArrayList, and one
	    // list is shared by all nodes it covers.
	    for (int u : refinedG.getAllNodes()) {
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
	 * @param G - ColorableGraph on which to operate.
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * @param repeat - The number of coloring repeats - the number of times to run the algorithm.
	 * */
	public static NetWorthSolution [] mostAnomalousSubgraphIter(ColorableSizeableGraph G, int k, int repeat) {
		Random random = new Random();
		if(printStatements) System.out.println(repeat + " colorings will be evaluated");
		if(printStatements) System.out.println("k = "+ k);
		NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
		for(int u : G.getAllNodes()) {
			// The expectation-based score is prize per unit of size. A larger tree must strictly
			// exceed this ratio to replace the singleton.
			double score = G.getPrize(u) / G.getSize(u);
			bestTrees[u] = new NetWorthSolution(u, score);
		}
		for(int i = 0; i < repeat; i++) {
			// Repaints G in place with colors 0..k-1 each round.
			for(int u : G.getAllNodes()) G.paintNode(u,random.nextInt(k));
			HashMap<Integer,SizeableColorCodingState[]> optTable = explorationStep(G, k);
			for(int u : optTable.keySet()) {
				SizeableColorCodingState states[] = optTable.get(u);
				for(int colorset = 0; colorset < states.length; colorset++) {
					if(states[colorset] == null) continue;
					// Example: netWorth 6 over realSize 4 scores 1.5.
					double score = states[colorset].netWorth / states[colorset].realSize;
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
	 * @param k - The size of the motif - size of the sub-tree to be sought in each iteration. 
	 * */
	private static HashMap<Integer,SizeableColorCodingState[]> explorationStep(ColorableSizeableGraph G, int k) { 
		// Full mask of k bits. Table arrays hold 2^k entries, and index 0 is unused.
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
					double anomalyScore = state.netWorth/state.realSize;
					if(anomalyScore > bestAnomalyScore) {
						bestAnomalyScore = anomalyScore;
					} 
				}
				optTable.get(node)[color] = state;
			}
		}
		for(int i = 2; i <= k; i++) {	// i is the size of the color set - we work from the inside to the outside, smaller color sets to larger color sets.
			// Masks with exactly i bits are visited in ascending order. Because i ascends, every
			// sub-mask read below is already final.
			for(int subset = (1 << i) - 1; subset <= colorset; subset = ColorSet.nexPermutation(subset)) {
				for (int node : nodes) {
					SizeableColorCodingState solutionForNode = null;
					int nodeColor = G.getColor(node);
					if(!ColorSet.hasColor(subset, nodeColor)) continue; // The color set must include the node's color [*]
					for(int neighbor : G.getNeighbors(node)) {
						int neighborColor = G.getColor(neighbor);
						// s1 is a nonempty proper subset kept by the node, and s2 is the rest
						// rooted at the neighbor. Disjoint color sets keep the tree colorful.
						for (int s1 = ColorSet.nextSubset(subset, subset); s1 > 0; s1 = ColorSet.nextSubset(subset, s1)) {
							int s2 = ColorSet.difference(subset, s1);
							if( ColorSet.hasColor(s1, nodeColor) 
									&& ColorSet.hasColor(s2, neighborColor)) { // Both partial solutions s1 and s2 must have the color of the node and neighbor. [*]
								SizeableColorCodingState s1Solution = optTable.get(node)[s1];
								SizeableColorCodingState s2Solution = optTable.get(neighbor)[s2]; 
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
					// Null is stored when no split works, so later lookups skip it.
					optTable.get(node)[subset] = solutionForNode;
					if(solutionForNode != null && solutionForNode.netWorth/solutionForNode.realSize >= bestAnomalyScore) {
						bestAnomalyScore = solutionForNode.netWorth/solutionForNode.realSize;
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
		// Left steps stay on the same node and right steps add the edge to a neighbor. Base
		// entries have no children, which ends the recursion.
		if(optTable.get(node)[colorset].leftChild != null)
			traverseStateData(optTable, G, optTable.get(node)[colorset].leftChild.node, optTable.get(node)[colorset].leftChild.colorset, edgesUsed);
		if(optTable.get(node)[colorset].rightChild != null) {
			edgesUsed.add(G.getEdgeData(node, optTable.get(node)[colorset].rightChild.node));
			traverseStateData(optTable, G, optTable.get(node)[colorset].rightChild.node, optTable.get(node)[colorset].rightChild.colorset, edgesUsed);
		}
	}
}
