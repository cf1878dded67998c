package com.mimero.scanstats;

import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.ColorableSizeableNode;
import com.mimero.common.ColorableSizeableNodeKulldorffComparator;
import com.mimero.common.Edge;
import com.mimero.common.Node;
import com.mimero.common.NodeWeightComparator;
import com.mimero.common.UnionFind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Refined graph where each super node carries the summed prize and summed size of its original
 * members.
 */
public class ParametricRefinedColorableSizeableGraph extends ColorableSizeableGraph {

	/**
	 * Map of super nodes ids to sets of node ids in original colorable graph
	 */
	private ArrayList<Set<Integer>> superNodes;

	/**
	 * Only mergeNodesBiCriteria adds ids here. The conditions constructor leaves this list empty.
	 */
	private ArrayList<Integer> anomalousNodes = new ArrayList<>();

	/**
	 * Constructs a refined version of the input colorable graph by merging a set
	 * of nodes into a "super node". These set of nodes are chosen so that the
	 * expectation-based Poisson score of the resulting super node does not
	 * decrease with each merge and all extra conditions hold.
	 * 
	 * @param G Colorable graph to be refined.
	 */
	@SafeVarargs
	public ParametricRefinedColorableSizeableGraph(ColorableSizeableGraph G, Predicate<Iterable<Integer>>... conditions) {
		// Each predicate is tested on the growing member set with the candidate neighbor already
		// included.
		mergeNodes(G, conditions);
		putEdges(G);
	}
	
	public ParametricRefinedColorableSizeableGraph(ColorableSizeableGraph G, double l, int bMax) {
		mergeNodesBiCriteria(G, l, bMax);
		putEdges(G);
	}

	/**
	 * Private constructor used by shallowCopy method.
	 * 
	 * @param adjacencyList Adjacency list of graph to copy from
	 */
	private ParametricRefinedColorableSizeableGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
		super(adjacencyList);
	}

	/**
	 * Returns the size of super node from the reference graph.
	 * 
	 * @param superNodeId Super node id to return size for
	 * @return Size of the super node
	 */
	public int getSuperNodeSize(int superNodeId) {
		return superNodes.get(superNodeId).size();
	}

	/**
	 * Returns a collection of node ids in original colorable graph belonging to
	 * the super node.
	 * 
	 * @param superNodeId Super node id in the refined graph
	 * @return Collection of node ids in the reference graph
	 */
	public Set<Integer> getSuperNode(int superNodeId) {
		return superNodes.get(superNodeId);
	}
	
	@Override
	public ParametricRefinedColorableSizeableGraph shallowCopy() {
		ParametricRefinedColorableSizeableGraph copy = new ParametricRefinedColorableSizeableGraph(adjacencyList);
		for (int nodeId : node.keySet()) {
			ColorableSizeableNode original = (ColorableSizeableNode) node.get(nodeId);
			copy.node.put(nodeId, new ColorableSizeableNode(original));
		}
		copy.superNodes = this.superNodes;
		return copy;
	}

	/**
	 * Merges a set of nodes into a "super node". These set of nodes are chosen so
	 * that the expectation-based Poisson score of the resulting super node does
	 * not decrease with each merge and all extra conditions hold.
	 * 
	 * @param G Colorable graph to be refined.
	 */
	private void mergeNodes(ColorableSizeableGraph G, Predicate<Iterable<Integer>>... conditions) {
		ArrayList<ColorableSizeableNode> sortedByWeight = new ArrayList<>();
		for (int node : G.getAllNodes()) {
			sortedByWeight.add(G.getNodeData(node));
		}
		// Initial order
		Collections.sort(sortedByWeight, new ColorableSizeableNodeKulldorffComparator());
		// Swap to descending order
		Collections.reverse(sortedByWeight);

		int totalObserved = 0;
		int totalBaseline = 0;
		for (int node : G.getAllNodes()) {
			totalObserved += G.getPrize(node);
			totalBaseline += G.getSize(node);
		}
		// A component's expected count is its baseline times the global observed rate.
		double rate = (double) totalObserved / totalBaseline;

		UnionFind components = new UnionFind(G.size());
		ArrayList<Set<Integer>> superNodes = new ArrayList<>();
		/*
		 * Contains nodes already visited
		 */
		HashSet<Integer> seen = new HashSet<>();
		for (Node node : sortedByWeight) {
			int u = node.getId();
			if (seen.contains(u)) {
				continue;
			}
			Set<Integer> component = new HashSet<>();
			component.add(u);
			seen.add(u);
			// Prizes are treated as integer counts, and the cast drops any fractional part.
			int componentWeight = (int) G.getPrize(u);
			int componentSize = G.getSize(u);
			double componentScore = PSS.expectationBasedPoisson(componentWeight, componentSize * rate);
			Queue<Integer> q = new LinkedList<>();
			q.add(u);
			seen.add(u);
			while (!q.isEmpty()) {
				int n = q.remove();
				for (int neighbor : G.getNeighbors(n)) {
					// This check must come before the tentative add below. Otherwise rejecting an
					// already-present member would remove it from the component.
					if (seen.contains(neighbor)) {
						continue;
					}
					int newWeight = (int) G.getPrize(neighbor) + componentWeight;
					int newSize = G.getSize(neighbor) + componentSize;
					double newScore = PSS.expectationBasedPoisson(newWeight, newSize * rate);
					// Added tentatively so the predicates see the candidate set. It is removed
					// again on rejection.
					component.add(neighbor);
					boolean extraConditions = true;
					// Every predicate runs even after one fails, because &= does not
					// short-circuit.
					for (Predicate<Iterable<Integer>> condition: conditions) {
						extraConditions &= condition.test(component);
					}
					// newSize equals componentSize only when the neighbor's size is 0. Such a
					// neighbor never joins.
					if (newScore >= componentScore && newSize != componentSize && extraConditions) {
						q.add(neighbor);
						componentWeight = newWeight;
						componentSize = newSize;
						componentScore = newScore;
						seen.add(neighbor);
						components.union(u, neighbor);
					} else {
						component.remove(neighbor);
					}
				}
			}
			superNodes.add(component);
			addNode(superNodes.size() - 1, (double) componentWeight, componentSize);
		}
		this.superNodes = superNodes;
	}
	
	/**
	 * A neighbor joins while total prize ≥ l·bMax·(largest prize) and total size ≤ bMax·(smallest
	 * size). For example, with l = 0.5 and bMax = 4, a component of prize 6 and max 3 takes a
	 * neighbor of prize 2: 8 ≥ 6. Sizes 2 + 1 = 3 ≤ 4·1.
	 */
	private void mergeNodesBiCriteria(ColorableSizeableGraph G, double l, int bMax) {
		ArrayList<Node> sortedByWeight = new ArrayList<>();
		for (int node : G.getAllNodes()) {
			sortedByWeight.add(G.getNodeData(node));
		}
		// Initial order
		Collections.sort(sortedByWeight, new NodeWeightComparator());
		// Swap to descending order
		Collections.reverse(sortedByWeight);
		ArrayList<Set<Integer>> superNodes = new ArrayList<>();
		/*
		 * Contains nodes already visited
		 */
		HashSet<Integer> seen = new HashSet<>();
		for (Node node : sortedByWeight) {
			int u = node.getId();
			if (seen.contains(u)) {
				continue;
			}
			Set<Integer> component = new HashSet<>();
			component.add(u);
			seen.add(u);
			double componentWeight = G.getPrize(u);
			double componentSize = G.getSize(u);
			double componentMaxWeight = G.getPrize(u);
			double componentMinSize = G.getSize(u);
			Queue<Integer> q = new LinkedList<>();
			q.add(u);
			while (!q.isEmpty()) {
				int n = q.remove();
				for (int neighbor : G.getNeighbors(n)) {
					double newWeight = G.getPrize(neighbor) + componentWeight;
					double newSize = G.getSize(neighbor) + componentSize;
					double newMax = Math.max(componentMaxWeight, G.getPrize(neighbor));
					double newMin = Math.min(componentMinSize, G.getSize(neighbor));
					if (newWeight >= l*bMax*newMax && newSize <= bMax*newMin && !seen.contains(neighbor)) {
						q.add(neighbor);
						component.add(neighbor);
						componentWeight = newWeight;
						componentSize = newSize;
						componentMaxWeight = newMax;
						componentMinSize = newMin;
						seen.add(neighbor);
					}
				}
			}
			superNodes.add(component);
			anomalousNodes.add(superNodes.size() - 1);
			// Sizes are summed from int values, so the cast back to int loses nothing short of
			// overflow.
			addNode(superNodes.size() - 1, componentWeight, (int) componentSize);
		}
		this.superNodes = superNodes;
	}

	/**
	 * Adds the edges connecting the super nodes. If two nodes in the original
	 * graph that belonged to super nodes were connected then those super nodes are
	 * connected too.
	 * 
	 * @param G Colorable Graph being refined
	 */
	private void putEdges(ColorableSizeableGraph G) {
		// Map of original node to super node identifier
		int[] nodeToSuperNode = new int[G.size()];
		for (int superNodeId = 0; superNodeId < superNodes.size(); superNodeId++) {
			for (int node : superNodes.get(superNodeId)) {
				nodeToSuperNode[node] = superNodeId;
			}
		}
		for (Edge e : G.getAllEdges()) {
			int superNodeU = nodeToSuperNode[e.getU()];
			int superNodeV = nodeToSuperNode[e.getV()];
			if (superNodeU != superNodeV) {
				addEdge(superNodeU, superNodeV);
			}
		}
	}
}
