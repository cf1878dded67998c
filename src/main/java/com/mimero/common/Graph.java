/*
 * Holds an undirected graph with integer node ids, per-node prizes and weighted edges, and builds
 * it by hand, from generators, from text files or from a JSON string. Two maps share the state:
 * adjacencyList maps each node to its neighbors and the Edge joining them, while node maps each id
 * to its Node object carrying the prize. Each addEdge overload keeps the adjacency symmetric by
 * storing one Edge object under both u→v and v→u, so a weight change made through either direction
 * is seen by both. Edge counts and edge lists rely on that symmetry to report each edge once.
 */
package com.mimero.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Graph {

    /**
     * Outer key is a node id; the inner map goes from each neighbor to the shared Edge. Its key
     * set is what hasNode and getAllNodes consult.
     */
    public HashMap<Integer, HashMap<Integer, Edge>> adjacencyList;
    /**
     * Node objects keyed by id; size(), getAllNodesArray and prize lookups read this map rather
     * than adjacencyList.
     */
    protected HashMap<Integer, Node> node;

    public Graph() {
        this.adjacencyList = new HashMap<Integer, HashMap<Integer, Edge>>();
        this.node = new HashMap<Integer, Node>();
    }

    /**
     * Wraps the given map without copying it; the node map starts empty, and addNode will not fill
     * it for ids already in adjacencyList because it checks adjacencyList.
     */
    protected Graph(HashMap<Integer, HashMap<Integer, Edge>> adjacencyList) {
        this.adjacencyList = adjacencyList;
        this.node = new HashMap<Integer, Node>();
    }

    /**
     * Adds a node only if absent; a repeated id leaves the existing Node and its edges untouched.
     */
    public void addNode(int n) {
        if (!adjacencyList.containsKey(n)) {
            adjacencyList.put(n, new HashMap<Integer, Edge>());
            node.put(n, new Node(n));
        }
    }

    public void addNode(int n, double prize) {
        if (!adjacencyList.containsKey(n)) {
            adjacencyList.put(n, new HashMap<Integer, Edge>());
            node.put(n, new Node(n, prize));
        }
    }

    /**
     * Stores the caller's Node object itself, which lets subclasses such as ParametricNode or
     * SizeableNode live in the graph; nodeObj is ignored when n already exists.
     */
    public void addNode(int n, Node nodeObj) {
        if (!adjacencyList.containsKey(n)) {
            adjacencyList.put(n, new HashMap<Integer, Edge>());
            node.put(n, nodeObj);
        }
    }

    /**
     * Creates missing endpoints as default Nodes, then replaces any existing edge between u and v
     * with a new one of weight 0.0. For u == v both puts hit the same key, giving a single
     * self-loop entry.
     */
    public void addEdge(int u, int v) {
        if (!this.adjacencyList.containsKey(u)) {
            this.addNode(u);
        }

        if (!this.adjacencyList.containsKey(v)) {
            this.addNode(v);
        }

        Edge edge = new Edge(u, v, 0.0);

        this.adjacencyList.get(u).put(v, edge);
        this.adjacencyList.get(v).put(u, edge);
    }

    public void addEdge(int u, int v, double w) {
        if (!this.adjacencyList.containsKey(u)) {
            this.addNode(u);
        }

        if (!this.adjacencyList.containsKey(v)) {
            this.addNode(v);
        }

        Edge edge = new Edge(u, v, w);

        this.adjacencyList.get(u).put(v, edge);
        this.adjacencyList.get(v).put(u, edge);
    }

    /**
     * Stores the given Edge object itself under both endpoints, so later changes to it show
     * through the graph.
     */
    public void addEdge(Edge edge) {
        if (!this.adjacencyList.containsKey(edge.u)) {
            this.addNode(edge.u);
        }

        if (!this.adjacencyList.containsKey(edge.v)) {
            this.addNode(edge.v);
        }

        this.adjacencyList.get(edge.u).put(edge.v, edge);
        this.adjacencyList.get(edge.v).put(edge.u, edge);
    }

    /**
     * Get the prize of a node
     * 
     * @param u
     *            node id
     * @return prize of node u
     */
    public double getPrize(int u) {
        // A missing id makes node.get return null, so this throws NullPointerException rather than
        // returning a default.
        return this.node.get(u).getPrize();
    }

    public boolean hasNode(int u) {
        return this.adjacencyList.containsKey(u);
    }

    public boolean hasEdge(int u, int v) {
        if (this.adjacencyList.containsKey(u) && this.adjacencyList.get(u).containsKey(v)) {
            return true;
        }

        return false;
    }

    public void setPrize(int u, double p) {
        this.node.get(u).setPrize(p);
    }

    /**
     * Since both directions share one Edge, setWeight(u, v) also changes getWeight(v, u); a
     * missing node or edge throws NullPointerException.
     */
    public void setWeight(int u, int v, double w) {
        this.adjacencyList.get(u).get(v).setWeight(w);
    }

    public double getWeight(int u, int v) {
        return this.adjacencyList.get(u).get(v).getWeight();
    }

    /**
     * Returns the live key-set view of the inner map, not a copy: it changes as edges are added,
     * and adding a neighbor to u while iterating it can throw ConcurrentModificationException.
     */
    public Set<Integer> getNeighbors(int u) {
        return this.adjacencyList.get(u).keySet();
    }

    public Set<Integer> getAllNodes() {
        return this.adjacencyList.keySet();
    }

    public int[] getAllNodesArray() {
        // Array order follows the node map's hash iteration order, not insertion order.
        int[] nodes = new int[this.node.size()];
        int i = 0;
        for (int u : this.node.keySet()) {
            nodes[i] = u;
            i++;
        }
        return nodes;
    }

    public List<Edge> getAllEdges() {
        List<Edge> edges = new ArrayList<Edge>();
        // seen holds nodes whose edges were already emitted, so edge {u, v} is taken when its
        // first endpoint is visited and skipped from the other side. For edges {1,2} and {2,3}
        // visited in order 1, 2, 3: node 1 emits {1,2}, node 2 skips 1 and emits {2,3}, node 3
        // skips 2, giving two edges. A self-loop is taken once because u enters seen only after
        // its own neighbors are scanned.
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int u : this.adjacencyList.keySet()) {
            for (int v : this.adjacencyList.get(u).keySet()) {
                if (!seen.contains(v)) {
                    edges.add(this.adjacencyList.get(u).get(v));
                }
            }
            seen.add(u);
        }
        return edges;
    }

    public int numberOfNodes() {
        return this.size();
    }

    /**
     * Uses the same seen-set rule as getAllEdges, so the count equals getAllEdges().size().
     */
    public int numberOfEdges() {
        // This is only correct for an undirected graph
        HashSet<Integer> seen = new HashSet<Integer>();
        int count = 0;
        for (int u : this.adjacencyList.keySet()) {
            for (int v : this.adjacencyList.get(u).keySet()) {
                if (!seen.contains(v)) {
                    count += 1;
                }
            }
            seen.add(u);
        }
        return count;
    }

    /**
     * Returns null instead of throwing when the edge or either node is missing, unlike getWeight.
     */
    public Edge getEdgeData(int u, int v) {
        if (hasEdge(u, v)) {
            return this.adjacencyList.get(u).get(v);
        }
        return null;
    }

    public Node getNodeData(int u) {
        if (hasNode(u)) {
            return this.node.get(u);
        }
        return null;
    }

    public int size() {
        return this.node.size();
    }

    /**
     * Both maps are cleared together so they stay in step; the readers call this before filling a
     * container.
     */
    public void clear() {
        this.node.clear();
        this.adjacencyList.clear();
    }

    /**
     * All nodes of S are added in a first pass so the second pass can test G.hasNode(v) and keep
     * only edges with both ends in S. Nodes are rebuilt as plain Nodes with the same prize, so
     * changes to the subgraph do not reach this graph; S is iterated twice.
     */
    public Graph subGraph(Iterable<Integer> S) {
        Graph G = new Graph();
        for (int u : S) {
            // An id outside the graph throws before any edge is added.
            if (!this.hasNode(u)) {
                throw new IllegalArgumentException("Node " + u + " is not in the graph.");
            }
            G.addNode(u, this.getPrize(u));
        }
        for (int u : S) {
            for (int v : this.getNeighbors(u)) {
                if (G.hasNode(v)) {
                    Edge e = this.getEdgeData(u, v);
                    // Each edge is met from both ends; the second add replaces the first with a
                    // new Edge of equal weight.
                    G.addEdge(u, v, e.getWeight());
                }
            }
        }
        return G;
    }

    /**
     * Joins every pair i < j once, giving numNodes*(numNodes-1)/2 edges of weight 0.0; for 4 nodes
     * that is 6 edges. Nodes are created only through addEdge, so numNodes of 0 or 1 yields a
     * graph with no nodes.
     */
    public static Graph completeGraph(int numNodes) {
        Graph G = new Graph();
        for (int i = 0; i < numNodes; i++) {
            for (int j = i + 1; j < numNodes; j++) {
                G.addEdge(i, j);
            }
        }
        return G;
    }

    /**
     * Same pair loop as completeGraph, building a ColorableGraph instead.
     */
    public static ColorableGraph completeColorableGraph(int numNodes) {
        ColorableGraph G = new ColorableGraph();
        for (int i = 0; i < numNodes; i++) {
            for (int j = i + 1; j < numNodes; j++) {
                G.addEdge(i, j);
            }
        }
        return G;
    }

    /**
     * Links i to i+1 for numNodes-1 edges, e.g. 0-1-2 for 3; as with completeGraph, fewer than 2
     * nodes gives an empty graph.
     */
    public static Graph pathGraph(int numNodes) {
        Graph G = new Graph();
        for (int i = 0; i < numNodes - 1; i++) {
            G.addEdge(i, i + 1);
        }
        return G;
    }

    public static Graph readAdjacencyList(String path) throws FileNotFoundException, IOException {
        return readAdjacencyList(path, new Graph());
    }

    /**
     * Read an adjacency list file: each line "node,prize,degree" is followed
     * by degree lines "neighbor,weight".
     * 
     * @param path
     *            File name
     * @param container
     *            Graph to fill; it is cleared first
     * @return the filled graph
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Graph readAdjacencyList(String path, Graph container) throws FileNotFoundException, IOException {
        // Emptied first, so the result holds only what this file describes.
        container.clear();
        try (BufferedReader br = new BufferedReader(new FileReader(path)))
        {
            String line = br.readLine();
            while (line != null) {
                String[] tokens = line.trim().split(",");
                // Checked only when assertions are enabled; otherwise extra fields are ignored and
                // too few throw ArrayIndexOutOfBoundsException.
                assert (tokens.length == 3);
                int u = Integer.parseInt(tokens[0]);
                double prize = Double.parseDouble(tokens[1]);
                // A node may already exist because an earlier block listed it as a neighbor; its
                // prize is then overwritten, since addNode would ignore it. For 5,2.0,2 then 7,1.5
                // and 8,0.5, node 5 gets prize 2.0, edges 5-7 (1.5) and 5-8 (0.5) are added, and
                // nodes 7 and 8 hold default Nodes until their own blocks.
                if (container.hasNode(u)) {
                    container.setPrize(u, prize);
                } else {
                    container.addNode(u, prize);
                }
                int degree = Integer.parseInt(tokens[2]);
                for (int i = 0; i < degree; i++) {
                    // If the file ends before degree lines are read, readLine gives null and trim
                    // throws NullPointerException.
                    line = br.readLine();
                    tokens = line.trim().split(",");
                    assert (tokens.length == 2);
                    int v = Integer.parseInt(tokens[0]);
                    double weight = Double.parseDouble(tokens[1]);
                    // An edge listed in both endpoints' blocks is replaced, so its final weight is
                    // the one read last.
                    container.addEdge(u, v, weight);
                }
                line = br.readLine();
            }
        }
        return container;
    }

    public static Graph readEdgeList(String path) throws IOException {
        return readEdgeList(path, new Graph());
    }

    /**
     * Read an edge list file with lines "u,v" or "u,v,weight".
     * 
     * @param path
     *            File name
     * @param container
     *            Graph to fill; it is cleared first
     * @return a graph object
     * @throws FileNotFoundException
     * @throws IOException
     * @throws IllegalStateException
     *             on a line with neither two nor three fields
     */
    public static Graph readEdgeList(String path, Graph container) throws IllegalStateException, FileNotFoundException,
            IOException {
        container.clear();
        try (BufferedReader br = new BufferedReader(new FileReader(path)))
        {
            String line = br.readLine();
            while (line != null) {
                String[] tokens = line.trim().split(",");
                // Two fields use Edge's two-argument constructor; three also set the weight.
                // addEdge creates missing endpoints as default Nodes.
                if (tokens.length == 2) {
                    int u = Integer.parseInt(tokens[0]);
                    int v = Integer.parseInt(tokens[1]);
                    container.addEdge(new Edge(u, v));
                } else if (tokens.length == 3) {
                    int u = Integer.parseInt(tokens[0]);
                    int v = Integer.parseInt(tokens[1]);
                    double weight = Double.parseDouble(tokens[2]);
                    container.addEdge(new Edge(u, v, weight));
                } else {
                    // A blank line splits into one empty field and so also lands here.
                    throw new IllegalStateException("Invalid line " + line);
                }
                line = br.readLine();
            }
        }
        return container;
    }

    /**
     * Expects a JSON object mapping each node id, as a string key, to an array of neighbor ids;
     * json-simple parses integral numbers as Long. A node with an empty array is still added,
     * edges get weight 0.0, and an edge named from both ends is simply replaced; a non-integral
     * neighbor fails with ClassCastException.
     */
    public static Graph fromJSONString(String jsonStr) throws ParseException {
        JSONParser parser = new JSONParser();
        JSONObject adjList = (JSONObject) parser.parse(jsonStr);
        Graph G = new Graph();
        for (Object uStr : adjList.keySet()) {
            int u = Integer.parseInt((String) uStr);
            G.addNode(u);
            for (Long v : (List<Long>) adjList.get(uStr)) {
                G.addEdge(u, v.intValue());
            }
        }
        return G;
    }
}
