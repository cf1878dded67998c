package com.mimero.common;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * {@code ColorableSizeableGraph} defines an unweighted (i.e. no Edge weights)
 * and colorable (i.e. able to report and to change node colors). However, it
 * will still report and expect Nodes prizes
 * 
 *
 */
public class ColorableSizeableGraph extends Graph {

	public ColorableSizeableGraph() {
		super();
	}
	
	protected ColorableSizeableGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
		super(adjacencyList);
	}
	
	/**
	 * Builds a ColorableSizeableGraph based off of a standard graph. Useful for when having to duplicate the structure of a graph
	 * @param G the standard undirected graph to base upon
	 */
	public ColorableSizeableGraph(Graph G) {
		// Only each node's prize is taken from G; size and color come from
		// ColorableSizeableNode(n, prize).
		for (int node : G.getAllNodes()) {
			addNode(node,G.getPrize(node)); // Add all nodes of G
		}
		for (Edge edge : G.getAllEdges()) {
			addEdge(edge); // Add all edges of G
		}
	}

	@Override
	public void addNode(int n) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableSizeableNode(n));
		}
	}

	@Override
	public void addNode(int n, double prize) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableSizeableNode(n, prize));
		}
	}

	@Override
	public void addNode(int n, Node nodeObj) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// Stored as given; the color and size accessors cast to ColorableSizeableNode, so any
			// other Node type fails there.
			node.put(n, nodeObj);
		}
	}

	public void addNode(int n, int color, double prize) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableSizeableNode(n, color, prize));
		}
	}
	
	/**
	 * A helper method to add nodes to the graph that contain the cases (prize) and aggregate population (size)
	 * @param n node name
	 * @param prize cases
	 * @param size aggregate population
	 */
	public void addNode(int n, double prize, int size) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// 0 is passed where addNode(n, color, prize) passes the color.
			node.put(n, new ColorableSizeableNode(n, 0, prize, size));
		}
	}
	
	public int getColor(int n) {
		return ((ColorableSizeableNode) node.get(n)).getColor();
	}

	public void paintNode(int n, int color) {
		((ColorableSizeableNode) node.get(n)).setColor(color);
	}
	
	/**
	 * Sets the effective population for an individual node
	 * @param n the node to be updated
	 * @param size updated effective population
	 */
	public void setSize(int n, int size) {
		((ColorableSizeableNode) node.get(n)).setSize(size);
	}
	
	/**
	 * Get the effective population of a given node
	 * @param n the node to be queried
	 * @return the effective population assigned to a node
	 */
	public int getSize(int n) {
		// Throws for an id not in the graph, whereas getNodeData returns null.
		return ((ColorableSizeableNode) node.get(n)).getSize();
	}

	@Override
	public ColorableSizeableNode getNodeData(int u) {
		if (hasNode(u)) {
			return ((ColorableSizeableNode) node.get(u));
		} else
			return null;
	}
	
	/**
	 * Remove all nodes and edges from the graph
	 */
	@Override
	public void clear() {
		// Both maps are cleared together so no id is left in one without the other.
		node.clear();
		adjacencyList.clear();
	}
	
	public ColorableSizeableGraph shallowCopy() {
		// The adjacency map is passed on as is; only the node objects are replaced by
		// copy-constructed ones.
		ColorableSizeableGraph copy = new ColorableSizeableGraph(this.adjacencyList);

		// Update nodes
		for (int nodeId : this.node.keySet()) {
			ColorableSizeableNode original = (ColorableSizeableNode) this.node.get(nodeId);
			copy.node.put(nodeId, new ColorableSizeableNode(original));
		}
		return copy;
	}
	
	/**
	 * Parses JSON string and returns an instance of {@code ColorableSizeableGraph}
	 * 
	 * @param jsonStr json string
	 * @return A {@code ColorableSizeableGraph} object
	 * @throws ParseException if the string is not valid JSON
	 */
	public static ColorableSizeableGraph fromJSONString_2(String jsonStr) throws ParseException {
	    /*
	     * {"0":[1,2,3],"1":[0],"2":[0],"3":[4],"5":[6],"4":[3,5,6],"6":[5,4]}
	     */
	    JSONParser parser = new JSONParser();
	    // Keys must be decimal ids and values integer arrays, which json-simple yields as Long;
	    // any other shape throws.
	    JSONObject adjList = (JSONObject) parser.parse(jsonStr);

	    ColorableSizeableGraph G = new ColorableSizeableGraph();
	    for (Object uStr : adjList.keySet()) {
		int u = Integer.parseInt((String) uStr);
		// Only adjacency is read, so parsed nodes keep the ColorableSizeableNode(n) defaults;
		// prizes and sizes do not come from the JSON.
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
