/*
 * Keeps an undirected graph whose nodes are ColorableParametricNode objects, each with a color, a
 * baseline weight and an observed weight, and reads or changes those values by casting the stored
 * node. Each addNode overload checks the adjacency map first, so the adjacency entry and the node
 * entry are created together, and re-adding an existing id changes nothing. The typed accessors
 * throw ClassCastException for a node stored with another type through addNode(int, Node), and
 * NullPointerException for an unknown id.
 */
package com.mimero.common;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ColorableParametricGraph extends Graph {

	public ColorableParametricGraph() {
		super();
	}
	
	protected ColorableParametricGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
		super(adjacencyList);
	}
	
	/**
	 * Builds a ColorableParametricGraph based off of a standard graph. Useful for when having to duplicate the structure of a graph
	 * @param G the standard undirected graph to base upon
	 */
	public ColorableParametricGraph(Graph G) {
		for (int node : G.getAllNodes()) {
			// Since the single-prize overload throws, each copied node gets baseline 0.0 and takes
			// the source prize as its observed weight.
			addNode(node, 0.0, G.getPrize(node)); // Add all nodes of G, each prize as the observed weight
		}
		for (Edge edge : G.getAllEdges()) {
			addEdge(edge); // Add all edges of G
		}
	}

	@Override
	public void addNode(int n) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// Color stays 0, and the weights are whatever the one-argument ParametricNode
			// constructor sets.
			node.put(n, new ColorableParametricNode(n));
		}
	}

	/**
	 * Add a node with a single weight is not supported for this graph. Please
	 * provide a baseline weight and an observation.
	 */
	@Override
	public void addNode(int n, double prize) {
		// Always throws, so callers, the Graph copy constructor included, must use the
		// three-argument form.
		throw new UnsupportedOperationException("Adding a node with a single weight is not supported. Provide a baseline weight and a baseline weight");
	}

	public void addNode(int n, double baselineWeight, double observedWeight) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableParametricNode(n, baselineWeight, observedWeight));
		}
	}

	
	@Override
	public void addNode(int n, Node nodeObj) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// Stores the given object itself; the typed accessors only work if it is a
			// ColorableParametricNode.
			node.put(n, nodeObj);
		}
	}

	public void addNode(int n, int color, double baselineWeight, double observedWeight) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableParametricNode(n, color, baselineWeight, observedWeight));
		}
	}

	
	public void addNode(int n, double prize, int size) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// No constructor takes an int size, so size widens to double and the (id, color,
			// baseline, observed) constructor runs: addNode(7, 12.5, 300) gives color 0, baseline
			// 12.5, observed 300.0.
			node.put(n, new ColorableParametricNode(n, 0, prize, size));
		}
	}

	
	public int getColor(int n) {
		return ((ColorableParametricNode) node.get(n)).getColor();
	}

	public void paintNode(int n, int color) {
		((ColorableParametricNode) node.get(n)).setColor(color);
	}

	
	public void setObservedWeight(int n, double observedWeight) {
		((ColorableParametricNode) node.get(n)).setObservedWeight(observedWeight);
	}

	
	public double getObservedWeight(int n) {
		return ((ColorableParametricNode) node.get(n)).getObservedWeight();
	}

	
	public void setBaselineWeight(int n, double baselineWeight) {
		((ColorableParametricNode) node.get(n)).setBaselineWeight(baselineWeight);
	}

	
	public double getBaselineWeight(int n) {
		return ((ColorableParametricNode) node.get(n)).getBaselineWeight();
	}

	@Override
	public ColorableParametricNode getNodeData(int u) {
		if (hasNode(u)) {
			return ((ColorableParametricNode) node.get(u));
		} else
			return null;
	}
	
	/**
	 * Remove all nodes and edges from the graph
	 */
	@Override
	public void clear() {
		// Both maps are emptied together, so no node id is left without its adjacency entry.
		node.clear();
		adjacencyList.clear();
	}
	
	public ColorableParametricGraph shallowCopy() {
		// The adjacency map goes to the protected constructor, but each node below is copied, so
		// repainting or reweighting the copy leaves this graph's nodes unchanged.
		ColorableParametricGraph copy = new ColorableParametricGraph(this.adjacencyList);

		// Update nodes
		for (int nodeId : this.node.keySet()) {
			ColorableParametricNode original = (ColorableParametricNode) this.node.get(nodeId);
			copy.node.put(nodeId, new ColorableParametricNode(original));
		}
		return copy;
	}

	public static ColorableParametricGraph fromJSONString_2(String jsonStr) throws ParseException {
	    /*
	     * {"0":[1,2,3],"1":[0],"2":[0],"3":[4],"5":[6],"4":[3,5,6],"6":[5,4]}
	     */
	    JSONParser parser = new JSONParser();
	    // Expects an object that maps node-id strings to arrays of neighbor ids; json-simple
	    // returns integers as Long, hence the List<Long> cast.
	    JSONObject adjList = (JSONObject) parser.parse(jsonStr);

	    ColorableParametricGraph G = new ColorableParametricGraph();
	    for (Object uStr : adjList.keySet()) {
		int u = Integer.parseInt((String) uStr);
		G.addNode(u);
		for (Long v : (List<Long>) adjList.get(uStr)) {
		    G.addEdge(u, v.intValue());
		}
	    }
	    return G;
	}

	public static Graph fromJSONString(String s) throws ParseException {
	    return fromJSONString_2(s);
	}
	
}
