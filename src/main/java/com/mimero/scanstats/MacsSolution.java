/*
 * Holds one candidate subgraph as a node list plus its anomaly score; the nested comparator lets
 * callers sort solutions by score.
 */
package com.mimero.scanstats;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Internal class for storing solutions to MACS through Color Coding
 */
public class MacsSolution {

	// Instance variables
	private ArrayList<Integer> nodes;
	private double anomalyScore;

	/** Comparator for comparing solutions according to score */
	public static class MacsSolutionScoreComparator implements Comparator<MacsSolution>{
		/**
		 * Ascending order, so after a sort the highest-scoring solution is last; a NaN score
		 * compares equal to every score.
		 */
		@Override
		public int compare(MacsSolution x, MacsSolution y) {
			double xScore = x.anomalyScore;
			double yScore = y.anomalyScore;

			if (xScore < yScore) {
				return -1;
			}
			else if (xScore > yScore) {
				return 1;
			}
			else {
				return 0;
			}

		}	    
	}


	public MacsSolution (ArrayList<Integer> nodes, double anomalyScore) {
		// Keeps the caller's list itself, so changes through getNodes reach this solution.
		this.nodes = nodes;
		this.anomalyScore = anomalyScore;
	}

	// Accessor methods

	@Override
	public String toString() {
		String s = "Anomaly Score: " + this.getAnomalyScore() + "\n";
		// Iterate node ids
		String nodeStr = "";
		for(int u : nodes) {
			if (nodeStr.length() == 0) {
				nodeStr += "Nodes : [ " + u;
			}
			else {
				nodeStr += ", " + u;
			}
		}
		// With no nodes the loop adds nothing, giving "Nodes :" missing and just " ]".
		nodeStr += " ]";
		s += nodeStr;

		return s;
	}

	public ArrayList<Integer> getNodes() {
		return this.nodes;
	}

	public double getAnomalyScore() {
		return this.anomalyScore;
	}
	
	public void setAnomalyScore(double score) {
		this.anomalyScore = score;
	}
}
