package com.mimero.common;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * {@code ColorableGraph} defines an unweighted (i.e. no Edge weights) and
 * colorable (i.e. able to report and to change node colors). However, it will
 * still report and expect Nodes prizes
 * 
 *
 */
public class ColorableGraph extends Graph {

	public ColorableGraph() {
		super();
	}
	
	protected ColorableGraph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
		super(adjacencyList);
	}
	
	/**
	 * Builds a ColorableGraph based off of a standard graph. Useful for when having to duplicate the structure of a graph
	 * @param G the standard undirected graph to base upon
	 */
	public ColorableGraph(Graph G) {
		// Only each node's prize is taken from G; its color comes from ColorableNode(n, prize).
		// All nodes are added before any edge.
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
			node.put(n, new ColorableNode(n, 0, 0.0));
		}
	}

	@Override
	public void addNode(int n, double prize) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableNode(n, prize));
		}
	}

	@Override
	public void addNode(int n, Node nodeObj) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			// Stored as given; getColor and paintNode cast to ColorableNode, so any other Node
			// type fails there.
			node.put(n, nodeObj);
		}
	}

	public void addNode(int n, int color, double prize) {
		if (!adjacencyList.containsKey(n)) {
			adjacencyList.put(n, new HashMap<Integer, Edge>());
			node.put(n, new ColorableNode(n, color, prize));
		}
	}

	public int getColor(int n) {
		// Throws for an id not in the graph, whereas getNodeData returns null.
		return ((ColorableNode) node.get(n)).getColor();
	}

	public void paintNode(int n, int color) {
		((ColorableNode) node.get(n)).setColor(color);
	}

	@Override
	public ColorableNode getNodeData(int u) {
		if (hasNode(u)) {
			return ((ColorableNode) node.get(u));
		} else
			return null;
	}

	public ColorableGraph shallowCopy() {
		// The adjacency map is passed on as is; only the node objects are replaced by
		// copy-constructed ones.
		ColorableGraph copy = new ColorableGraph(this.adjacencyList);

		// Update nodes
		for (int nodeId : this.node.keySet()) {
			ColorableNode original = (ColorableNode) this.node.get(nodeId);
			copy.node.put(nodeId, new ColorableNode(original));
		}
		return copy;
	}

	public ColorableGraph deepCopy() {
		ColorableGraph G = new ColorableGraph();
		
		// Create the nodes
		for (int node : getAllNodes()) {
			ColorableNode data = getNodeData(node);
			// addNode(int, Node) stores the object as given, so each node is copied first and
			// repainting one graph leaves the other's colors alone.
			G.addNode(node, new ColorableNode(data));
		}
		
		// Create the edges
		for (Edge edge : getAllEdges()) {
			G.addEdge(edge.getU(), edge.getV(), edge.getWeight());
		}
		
		return G;
	}
	
	@Override
	public ColorableGraph subGraph(Iterable<Integer> S) {
		ColorableGraph G = new ColorableGraph();
		
		// Create nodes and data for nodes in S
		for (int node : S) {
			if (!hasNode(node))
				throw new IllegalArgumentException("Node " + node + " is not in the graph.");
			else
				G.addNode(node, getPrize(node));
		}

		// Create edges among nodes in S
		for (int node : S) {
			// Look at all neighbors and add the edges among nodes in S
			for (int neighbor : getNeighbors(node)) {

				// Make sure the neighbor is also in S
				if (!G.hasNode(neighbor))
					continue;

				// G holds exactly the nodes of S, so G.hasNode above serves as the membership test
				// for S.
				Edge e1 = getEdgeData(node, neighbor);
				G.addEdge(node, neighbor, e1.getWeight());
			}
		}
		return G;
	}
	
	public static ColorableGraph fromJSONString_2(String jsonStr) throws ParseException {
	    /*
	     * {"0":[1,2,3],"1":[0],"2":[0],"3":[4],"5":[6],"4":[3,5,6],"6":[5,4]}
	     */
	    JSONParser parser = new JSONParser();
	    // Keys must be decimal ids and values integer arrays, which json-simple yields as Long;
	    // any other shape throws.
	    JSONObject adjList = (JSONObject) parser.parse(jsonStr);

	    ColorableGraph G = new ColorableGraph();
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
