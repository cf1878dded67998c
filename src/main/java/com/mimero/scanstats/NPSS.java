package com.mimero.scanstats;

import com.mimero.common.Graph;

/**
 * Class du Non-Parametric Scan Statistic
 *
 */
public class NPSS {

	/**
	 * Computes the Berk-Jones statistic of the given subgraph in graph G, that is, 
	 * the Kullback-Leibler distance of the observed proportion of anomalous nodes in G 
	 * to the one expected under the null hypothesis with significantly anomalous values 
	 * less or equal to the given alpha. That is, it runs DBJ using the empirical proportion 
	 * of nodes with significance less or equal to alpha as p
	 * 
	 * @param G
	 * @param nodes whose BJ we want to obtain
	 * @param alpha the significance level used to test individual p-values
	 * @return the Berk-Jones test statistic
	 */
	public static double BJ(Graph G, Iterable<Integer> nodes, double alpha) {
		
		int setSize = 0;
		int anomalousCount = 0;

		for(int u : nodes) {
			setSize++;
			// Prizes are read as p-values. A node counts as anomalous when its prize is at most
			// alpha.
			if (G.getPrize(u) <= alpha) {
				anomalousCount++;
			}
		}
		return BJ(alpha, anomalousCount, setSize);	
	}

	/**
	 * Computes the average Berk-Jones statistic of the given subgraph for 
	 * a given ensemble of graphs
	 * 
	 * @param G the graph replicates
	 * @param nodes the input set
	 * @param alpha the alpha level when running DBJS
	 * @return
	 */
	public static double averageBJ(Graph[] G, Iterable<Integer> nodes, double alpha){		
		double sum = 0;
		for(Graph g: G) {
			sum += BJ(g, nodes, alpha);
		}
		
		// An empty replicate array gives 0/0, which is NaN.
		return sum / G.length;
	}
	
	/**
	 * Computes the Berk-Jones statistic for given alpha level, number of anomalous nodes (n) and 
	 * total number of nodes (N), that is, the KL divergence of the empirical proportion of 
	 * non-compatible nodes to the expected one under the null hypothesis, that is, 
	 * N*D(n/N || alpha) if it is above alpha and 0 otherwise
	 * 
	 * @param alpha
	 * @param n
	 * @param N
	 * @return
	 */
	public static double BJ(double alpha, int n, int N) {
		if (N == 0) 
			return 0;
		// Only proportions at or above alpha score. Example: alpha .05, n = 3, N = 10 gives 10 ×
		// KL(0.3, 0.05); n/N = 0.04 gives 0.
		if (((double) n)/N < alpha)
			return 0;
		else 
			return N * KL(((double) n) / N, alpha);
	}
	
	/**
	 * Computes the Kullback-Leibler distance between a and b, defined as:
	 * 
	 * D(x||y) = x*log(x/y) + (1-x)*log((1-x)/(1-y))
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static double KL(double a, double b) {
		// These asserts run only with -ea. Without it, b outside (0,1) reaches the logs unchecked.
		assert(a >= 0 && a <= 1);
		assert(b > 0 && b < 1);
		
		// The endpoint cases drop the term with the 0 factor, because the general formula would
		// compute 0 × log 0 = NaN.
		if (a == 0) {
			return Math.log(1/ (1 - b));			
		}
		else if (a == 1) {
			return Math.log(1/b);
		}
		else {
			return a * Math.log(a/b) + (1-a) * Math.log((1-a)/(1-b));
		}
	}
	
	/**
	 * Computes the minimum Berk-Jones score of a given subgraph for a given ensemble of graphs
	 * 
	 * @param G the graph replicates
	 * @param nodes the input set
	 * @param alpha the alpha level when running DBJS
	 */
	public static double minBJ(Graph[] G, Iterable<Integer> nodes, double alpha) {
		// An empty replicate array returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for(Graph g: G) {
			min = Math.min(BJ(g, nodes, alpha), min);
		}
		return min;
	}
}
