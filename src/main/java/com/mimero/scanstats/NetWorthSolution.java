package com.mimero.scanstats;

import com.mimero.common.Edge;

import java.util.ArrayList;

/**
 * Internal class for storing solutions to NetWorth
 */
public class NetWorthSolution {

	// Instance variables
	private ArrayList<Edge> edges;
	private int root;
	/**
	 * netWorth is package-private, so classes in this package can change it without going through
	 * setNetWorth.
	 */
	double netWorth;
	
	/**
	 * The root defaults to node 0.
	 */
	public NetWorthSolution() {
		// Create an empty tree with zero worth
		this.root = 0;
		this.edges = new ArrayList<Edge>();
		this.netWorth = 0;
	}
	
	public NetWorthSolution(int root) {
		// Create an empty tree with zero worth rooted at node root
		this.root = root;
		this.edges = new ArrayList<Edge>();
		this.netWorth = 0;
	}
	
	public NetWorthSolution(int root, double netWorth) {
		// Create an empty tree rooted at root with given worth
		edges = new  ArrayList<Edge>() ;
		this.root = root;
		this.setNetWorth(netWorth);
	}
	
	/**
	 * The edge list is kept by reference, not copied. getEdges returns that same list.
	 */
	public NetWorthSolution(int root, ArrayList<Edge> edges, double netWorth) {
		this.root = root;
		this.edges = edges;
		this.netWorth = netWorth;
	}

	// Accessor methods

	@Override
	public String toString() {
		String s = "Root: "+this.getRoot()+"\n";
		s += "Net worth: " + this.getNetWorth() + "\n";
		// Iterate edges
		{
			String edgeStr = "";
			for(Edge e : this.getEdges()) {
				if (edgeStr.length() == 0) {
					edgeStr += "Edges : [ " + e.toString();
				}
				else {
					edgeStr += ", " + e.toString();
				}
			}
			if (edgeStr.length() > 0) {
				edgeStr += " ]";
				s += edgeStr + "\n";
			}
			else {
				// The empty form has no trailing newline and different spacing from the non-empty
				// "Edges : [ ... ]" line.
				s += "Edges: []";
			}
		}

		return s;
	}

	public double getNetWorth() {
		return netWorth;
	}

	public void setNetWorth(double netWorth) {
		this.netWorth = netWorth;
	}

	public ArrayList<Edge> getEdges() {
		return edges;
	}

	public int getRoot() {
		return root;
	}
	
	public ArrayList<Integer> getNodes() {
		ArrayList<Integer> nodes = new ArrayList<Integer>();
		// The root is always listed first, even with no edges. contains makes this quadratic in
		// the number of edges.
		nodes.add(root);
		
		for (Edge e: edges) {
			int u = e.getU();
			if (!nodes.contains(u))
				nodes.add(u);
			int v = e.getV();
			if (!nodes.contains(v))
				nodes.add(v);
		}
		
		return nodes;
	}
}
