package com.mimero.scanstats;

import com.mimero.common.ColorableGraph;
import com.mimero.common.ColorableSizeableNode;
import com.mimero.common.ColorableSizeableGraph;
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

/**
 * Node ids of this graph are super node ids, 0 to m-1 in creation order. Each node's weight is the
 * summed prize of its members and its size is the member count.
 */
public class ParametricRefinedColorableGraph extends ColorableSizeableGraph {

	/**
	 * Map of super nodes ids to sets of node ids in original colorable graph
	 */
	private ArrayList<Set<Integer>> superNodes;

	/**
	 * Holds every super node id in creation order, so it always equals 0 to m-1 after
	 * construction.
	 */
	private ArrayList<Integer> anomalousNodes = new ArrayList<>();

	/**
	 * Constructs a refined version of the input colorable graph by merging a set
	 * of nodes into a "super node". These set of nodes are chosen so that the net
	 * worth of the resulting super node normalized by the square root of its size
	 * does not decrease with each merge.
	 * 
	 * @param G Colorable graph to be refined.
	 */
	public ParametricRefinedColorableGraph(ColorableGraph G) {
		// mergeNodes must run first, because putEdges reads superNodes to map original nodes to
		// super nodes.
		mergeNodes(G);
		putEdges(G);
	}
	
	public ParametricRefinedColorableGraph(ColorableGraph G, double l, int bMax) {
		// These checks run only when assertions are enabled. Otherwise out-of-range l or bMax
		// reaches mergeNodes unchecked.
		assert l >= 0. && l <= 1.;
		assert bMax >= 1;
		mergeNodes(G, l, bMax);
		putEdges(G);
	}

	/**
	 * Private constructor used by shallowCopy method.
	 * 
	 * @param adjacencyList Adjacency list of graph to copy from
	 */
	private ParametricRefinedColorableGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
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
		// Returns the stored set itself. Changes to it also show in every shallow copy, since
		// copies share superNodes.
		return superNodes.get(superNodeId);
	}

	/**
	 * Gets the identifiers of all super nodes in the refined graph
	 * 
	 * @return List of super node identifiers
	 */
	
	public ArrayList<Integer> getAnomalousNodes() {
		return anomalousNodes;
	}
	
	@Override
	public ParametricRefinedColorableGraph shallowCopy() {
		// Each node gets a new ColorableSizeableNode, so painting the copy leaves this graph's node
		// objects untouched.
		ParametricRefinedColorableGraph copy = new ParametricRefinedColorableGraph(adjacencyList);
		for (int nodeId : node.keySet()) {
			ColorableSizeableNode original = (ColorableSizeableNode) node.get(nodeId);
			copy.node.put(nodeId, new ColorableSizeableNode(original));
		}
		// Shared by reference, not copied. Both graphs see any change to the member sets.
		copy.superNodes = this.superNodes;
		copy.anomalousNodes = this.anomalousNodes;
		return copy;
	}

	/**
	 * Merges a set of nodes into a "super node". These set of nodes are chosen so
	 * that the net worth of the resulting super node normalized by the square root
	 * of its size does not decrease with each merge.
	 * 
	 * @param G Colorable graph to be refined.
	 */
	private void mergeNodes(ColorableGraph G) {
		// Greedy growth from the highest-weight unseen node. A neighbor joins only if
		// weight/sqrt(size) does not drop. For example, a seed of prize 4 scores 4. A neighbor of
		// prize 2 gives 6/sqrt(2) ≈ 4.24, so it joins. A further neighbor of prize 1 gives
		// 7/sqrt(3) ≈ 4.04, so it is rejected.
		ArrayList<Node> sortedByWeight = new ArrayList<Node>();
		for (int node : G.getAllNodes()) {
			sortedByWeight.add(G.getNodeData(node));
		}
		// Initial order
		Collections.sort(sortedByWeight, new NodeWeightComparator());
		// Swap to descending order
		Collections.reverse(sortedByWeight);
		UnionFind components = new UnionFind(G.size());
		ArrayList<Set<Integer>> superNodes = new ArrayList<>();
		/*
		 * Contains nodes already visited
		 */
		HashSet<Integer> seen = new HashSet<>();
		for (Node node : sortedByWeight) {
			int u = node.getId();
			// Nodes absorbed earlier are skipped, so every original node ends up in exactly one
			// super node.
			if (seen.contains(u)) {
				continue;
			}
			Set<Integer> component = new HashSet<>();
			component.add(u);
			double componentWeight = G.getPrize(u);
			double componentScore = G.getPrize(u);
			Queue<Integer> q = new LinkedList<>();
			q.add(u);
			seen.add(u);
			while (!q.isEmpty()) {
				int n = q.remove();
				for (int neighbor : G.getNeighbors(n)) {
					double newWeight = G.getPrize(neighbor) + componentWeight;
					// component.size() + 1 is the member count after the neighbor would be added.
					double newScore = newWeight / Math.sqrt(component.size() + 1);
					// A rejected neighbor stays unseen. It may still join through another member
					// later with a different score, or seed its own super node.
					if (newScore >= componentScore && !seen.contains(neighbor)) {
						q.add(neighbor);
						component.add(neighbor);
						componentWeight = newWeight;
						componentScore = newScore;
						seen.add(neighbor);
						components.union(u, neighbor);
					}
				}
			}
			superNodes.add(component);
			anomalousNodes.add(superNodes.size() - 1);
			addNode(superNodes.size() - 1, componentWeight, component.size());
		}
		this.superNodes = superNodes;
	}
	
	/**
	 * Grows each super node up to bMax members. A neighbor joins while the summed prize divided by
	 * the current member count reaches l times the largest prize seen. With bMax = 1 no merge
	 * happens.
	 */
	private void mergeNodes(ColorableGraph G, double l, int bMax) {
		ArrayList<Node> sortedByWeight = new ArrayList<Node>();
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
			double componentMax = G.getPrize(u);
			Queue<Integer> q = new LinkedList<>();
			q.add(u);
			// Both this check and the break below are needed. The break stops partway through a
			// neighbor list once the component is full, so size never exceeds bMax.
			while (!q.isEmpty() && component.size() < bMax) {
				int n = q.remove();
				for (int neighbor : G.getNeighbors(n)) {
					if (component.size() == bMax) {
						break;
					}
					double newWeight = G.getPrize(neighbor) + componentWeight;
					double newMax = Math.max(componentMax, G.getPrize(neighbor));
					double newRatio = newWeight / component.size();
					if (newRatio >= l*newMax && !seen.contains(neighbor)) {
						q.add(neighbor);
						component.add(neighbor);
						componentWeight = newWeight;
						componentMax = newMax;
						seen.add(neighbor);
					}
				}
			}
			superNodes.add(component);
			anomalousNodes.add(superNodes.size() - 1);
			addNode(superNodes.size() - 1, componentWeight, component.size());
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
	private void putEdges(ColorableGraph G) {
		// Map of original node to super node identifier
		int[] nodeToSuperNode = new int[G.size()];
		// nodeToSuperNode is indexed by original node id, so ids of G must lie in 0 to G.size()-1.
		// Every entry is set because each node belongs to one super node.
		for (int superNodeId = 0; superNodeId < superNodes.size(); superNodeId++) {
			for (int node : superNodes.get(superNodeId)) {
				nodeToSuperNode[node] = superNodeId;
			}
		}
		for (Edge e : G.getAllEdges()) {
			int superNodeU = nodeToSuperNode[e.getU()];
			int superNodeV = nodeToSuperNode[e.getV()];
			// Edges between members of the same super node are dropped.
			if (superNodeU != superNodeV) {
				addEdge(superNodeU, superNodeV);
			}
		}
	}
}
