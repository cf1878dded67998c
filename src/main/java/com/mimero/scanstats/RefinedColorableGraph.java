package com.mimero.scanstats;

import com.mimero.common.ColorableGraph;
import com.mimero.common.ColorableNode;
import com.mimero.common.Edge;
import com.mimero.common.Node;
import com.mimero.common.NodeWeightComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Refined graph for the Berk-Jones scan. Node ids of this graph are super node ids, 0 to m-1 in
 * creation order. Each node's prize is the number of anomalous nodes (prize at most alpha) among
 * its members.
 */
public class RefinedColorableGraph extends ColorableGraph {

	/**
	 * Map of super nodes ids to sets of node ids in original colorable graph
	 */
	private ArrayList<Set<Integer>> superNodes;

	/**
	 * Super nodes holding at least one anomalous node
	 */
	private ArrayList<Integer> anomalousNodes = new ArrayList<>();

	/**
	 * Constructs a refined version of the input colorable graph by merging
	 * connected anomalous nodes into "super nodes".
	 * 
	 * @param G     Colorable graph to be refined.
	 * @param alpha a node is anomalous when its prize is at most alpha
	 */
	public RefinedColorableGraph(ColorableGraph G, double alpha) {
		this(G, alpha, 1.0);
	}

	/**
	 * Constructs a refined version of the input colorable graph. A neighbor joins a
	 * super node while the share of anomalous nodes in it, the neighbor counted,
	 * stays at least l.
	 * 
	 * @param G     Colorable graph to be refined.
	 * @param alpha a node is anomalous when its prize is at most alpha
	 * @param l     least share of anomalous nodes in a super node
	 */
	public RefinedColorableGraph(ColorableGraph G, double alpha, double l) {
		mergeNodes(G, alpha, l);
		putEdges(G);
	}

	/**
	 * Private constructor used by shallowCopy and subGraph.
	 * 
	 * @param adjacencyList Adjacency list of graph to copy from
	 */
	private RefinedColorableGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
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

	/**
	 * Gets the identifiers of the super nodes holding anomalous nodes
	 * 
	 * @return List of super node identifiers
	 */
	public ArrayList<Integer> getAnomalousNodes() {
		return anomalousNodes;
	}

	@Override
	public RefinedColorableGraph shallowCopy() {
		RefinedColorableGraph copy = new RefinedColorableGraph(adjacencyList);
		for (int nodeId : node.keySet()) {
			copy.node.put(nodeId, new ColorableNode(getNodeData(nodeId)));
		}
		copy.superNodes = this.superNodes;
		copy.anomalousNodes = this.anomalousNodes;
		return copy;
	}

	/**
	 * The subgraph induced by the given super nodes, keeping their ids, prizes and
	 * members.
	 */
	@Override
	public RefinedColorableGraph subGraph(Iterable<Integer> S) {
		ColorableGraph sub = super.subGraph(S);
		RefinedColorableGraph G = new RefinedColorableGraph(sub.adjacencyList);
		for (int nodeId : sub.getAllNodes()) {
			G.node.put(nodeId, sub.getNodeData(nodeId));
			if (sub.getPrize(nodeId) > 0) {
				G.anomalousNodes.add(nodeId);
			}
		}
		G.superNodes = this.superNodes;
		return G;
	}

	/**
	 * Grows a super node breadth first from each anomalous node not yet merged,
	 * most significant first. Every node left over is a super node of its own.
	 * 
	 * @param G Colorable graph to be refined.
	 */
	private void mergeNodes(ColorableGraph G, double alpha, double l) {
		ArrayList<Node> sortedByWeight = new ArrayList<Node>();
		for (int node : G.getAllNodes()) {
			sortedByWeight.add(G.getNodeData(node));
		}
		// Ascending prizes: the most significant nodes come first
		Collections.sort(sortedByWeight, new NodeWeightComparator());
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
			int anomalousCount = G.getPrize(u) <= alpha ? 1 : 0;
			Queue<Integer> q = new LinkedList<>();
			// Only an anomalous node grows a super node
			if (anomalousCount > 0) {
				q.add(u);
			}
			while (!q.isEmpty()) {
				int n = q.remove();
				for (int neighbor : G.getNeighbors(n)) {
					int newCount = anomalousCount + (G.getPrize(neighbor) <= alpha ? 1 : 0);
					if (newCount >= l * (component.size() + 1) && !seen.contains(neighbor)) {
						q.add(neighbor);
						component.add(neighbor);
						anomalousCount = newCount;
						seen.add(neighbor);
					}
				}
			}
			superNodes.add(component);
			if (anomalousCount > 0) {
				anomalousNodes.add(superNodes.size() - 1);
			}
			addNode(superNodes.size() - 1, (double) anomalousCount);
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
		HashMap<Integer, Integer> nodeToSuperNode = new HashMap<>();
		for (int superNodeId = 0; superNodeId < superNodes.size(); superNodeId++) {
			for (int node : superNodes.get(superNodeId)) {
				nodeToSuperNode.put(node, superNodeId);
			}
		}
		for (Edge e : G.getAllEdges()) {
			int superNodeU = nodeToSuperNode.get(e.getU());
			int superNodeV = nodeToSuperNode.get(e.getV());
			if (superNodeU != superNodeV) {
				addEdge(superNodeU, superNodeV);
			}
		}
	}
}
