/*
 * Command-line driver that reads a graph file, runs one of several color-coding searches for a
 * high-scoring set of nodes, and prints or writes the result. main picks a routine by the first
 * argument. Each routine reads its own positional arguments from index 1 and loads the file with a
 * reader whose result holds the graph at index 0 and, for some routines, a set of true node ids at
 * index 1. It then wraps the graph, runs a search and reports the score and the wall-clock
 * seconds. The set helpers score a predicted node set against that true set, and getPValue ranks a
 * score against null scores.
 */
package com.mimero.scanstats;

import com.mimero.common.ColorableGraph;
import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Graph;
import com.mimero.common.GraphUtils;
import com.mimero.common.MatrixReader;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class Experiments {
	/**
	 * Returns true only when Integer.parseInt accepts the whole string. It decides whether the
	 * p-value argument is a count or a file path: "200" gives true and "nulls.txt" gives false,
	 * and so does a number beyond int range such as "3000000000".
	 */
	private static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return false;
		}

		return true;
	}

	/**
	 * Computes an empirical p-value as the share of null scores that are greater than or equal to
	 * score. It counts the null scores strictly below score and subtracts that fraction from 1.
	 * Example: score 5 against {1, 3, 5, 7} has 2 below, so 2/4 = 0.5 and the result is 0.5; ties
	 * count as at least as extreme. An empty array would give 0/0, which is why the caller checks
	 * the length first.
	 */
	private static double getPValue(double score, double[] nullScores) {
		double pvalue = 0;

		for (double nullScore : nullScores) {
			if (score > nullScore) {
				pvalue++;
			}
		}
		pvalue /= nullScores.length;
		return 1 - pvalue;
	}

	/**
	 * Share of predicted nodes that are also true nodes. An empty prediction returns 0 instead of
	 * dividing by zero. Example: true {1,2,3} and predicted {2,3,4,5} share {2,3}, giving 2/4 =
	 * 0.5.
	 */
	public static double precision(Set<Integer> trueSet, Set<Integer> predSet) {
		if (predSet.size() == 0) {
			return 0.0;
		}
		// Intersects a fresh copy so that retainAll does not alter the caller's trueSet.
		Set<Integer> intersection = new HashSet<Integer>(trueSet);
		intersection.retainAll(predSet);

		return ((double) intersection.size()) / ((double) predSet.size());
	}

	/**
	 * Share of true nodes that were predicted. An empty true set returns 1.0 because there is
	 * nothing to miss. With the same example, 2/3 is about 0.667.
	 */
	public static double recall(Set<Integer> trueSet, Set<Integer> predSet) {
		if (trueSet.size() == 0) {
			return 1.0;
		}
		Set<Integer> intersection = new HashSet<Integer>(trueSet);
		intersection.retainAll(predSet);

		return ((double) intersection.size()) / ((double) trueSet.size());
	}

	/**
	 * Jaccard index: intersection size over union size. Example: true {1,2,3} and predicted
	 * {2,3,4,5} give 2 over the 5 nodes of {1,2,3,4,5}, so 0.4.
	 */
	public static double accuracy(Set<Integer> trueSet, Set<Integer> predSet) {
		// When both sets are empty the union is empty and the ratio would be 0/0, so the method
		// prints a message and stack trace and ends the JVM with status 1.
		if (trueSet.size() == 0 && predSet.size() == 0) {
			try {
				throw new Exception("Cannot compute accuracy of two empty sets");
			} catch (Exception e) {
				System.err.println("Cannot compute accuracy of two empty sets");
				e.printStackTrace();
				System.exit(1);
			}
		}
		Set<Integer> intersection = new HashSet<Integer>(trueSet);
		intersection.retainAll(predSet);

		Set<Integer> union = new HashSet<Integer>(trueSet);
		union.addAll(predSet);

		return ((double) intersection.size()) / ((double) union.size());
	}
	
	/**
	 * Reads a graph and its true node set, refines the graph with alpha 0.15 and an optional l
	 * from args[2], and reports how the true set is spread over the refined graph. It counts the
	 * refined nodes whose super node shares at least one id with the true set, then prints the
	 * super-node size of each such node.
	 */
	public static void getSizeReductionWithNoise(String[] args) {
		double alpha = 0.15;
		String fname = args[1];
		double l = args.length > 2 ? Double.parseDouble(args[2]) : -1.0;
		
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		
		RefinedColorableGraph refined = null;
		// The default l of -1.0, used when args[2] is absent, selects the constructor without l;
		// any l of 0 or more is passed on.
		if (l < 0.0) {
			refined = new RefinedColorableGraph(G, alpha);
		} else {
			refined = new RefinedColorableGraph(G, alpha, l);
		}
		// Index 1 of the reader's result is used as the set of true node ids; the cast is
		// unchecked.
		Set<Integer> S = (Set<Integer>) parsedObjects[1];
		ArrayList<Integer> componentsWithNoise = new ArrayList<Integer>();
		for (int compId : refined.getAllNodes()) {
			Set<Integer> intersection = new HashSet<Integer>(S);
			// getSuperNode(compId) is intersected with ids of the original graph, so its members
			// are treated as original node ids.
			intersection.retainAll(refined.getSuperNode(compId));
			if (!intersection.isEmpty()) {
				componentsWithNoise.add(compId);
			}
		}
		System.out.println("True set is split into " + componentsWithNoise.size() +" components.");
		System.out.print("Lenghts are");
		for(int compId : componentsWithNoise) {
			System.out.print(" " + refined.getSuperNodeSize(compId));
		}
		System.out.println("");
	}

	/**
	 * Prints one line: the file name, the original node count, the original nodes with prize at
	 * most alpha, the refined node count and the refined graph's anomalous node count.
	 */
	public static void getSizeReduction(String[] args) {
		double alpha = 0.15;
		String fname = args[1];
		double l = args.length > 2 ? Double.parseDouble(args[2]) : -1.0;
		
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		
		RefinedColorableGraph refined = null;
		if (l < 0.0) {
			refined = new RefinedColorableGraph(G, alpha);
		} else {
			refined = new RefinedColorableGraph(G, alpha, l);
		}
		int originalSize = G.size();
		int originalAnomalous = 0;
		for (int node : G.getAllNodes()) {
			// A prize at or below alpha (0.15) counts as anomalous here, the same threshold handed
			// to the refinement.
			if (G.getPrize(node) <= alpha) {
				originalAnomalous++;
			}
		}

		int refinedSize = refined.size();
		int refinedAnomalous = refined.getAnomalousNodes().size();

		System.out.println(fname + " " + originalSize + " " + originalAnomalous + " " + refinedSize + " " + refinedAnomalous);
	}

	/**
	 * Arguments: file, k, iterations (default 1000) and l (default -1, meaning the search without
	 * l). Only the search is timed. The chosen set is scored with NPSS.BJ at alphaMax 0.15, and
	 * the method prints "name,score,seconds" followed by the predicted set.
	 */
	public static void run(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		int iter = args.length > 3 ? Integer.parseInt(args[3]) : 1000;
		double l = args.length > 4 ? Double.parseDouble(args[4]) : -1.0;
		
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		double alphaMax = 0.15;
		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");
		
		long start = System.currentTimeMillis();
		MacsSolution solution = null;
		if (l < 0.0) {
			solution = RefinedColorCoding.colCodeMACSIter(G, alphaMax, k, iter);
		} else {
			solution = RefinedColorCoding.colCodeMACSIter(G, alphaMax, k, iter, l);
		}
		long end = System.currentTimeMillis();

		// Copies the solution's node list into a set, the form the scoring call and the printout
		// take.
		Set<Integer> solutionNodes = new HashSet<Integer>(solution.getNodes());

		double score = NPSS.BJ(G, solutionNodes, alphaMax);
		double runTime = (double) (end - start) / 1000.0;

		// Keeps only the part after the last "/". With no slash, lastIndexOf gives -1 and the
		// whole name is printed.
		System.out.println(fname.substring(fname.lastIndexOf("/") + 1) + "," + score + "," + runTime);
		System.out.println("Pred set: " + solutionNodes);
	}
	
	/**
	 * Arguments: file, k, iterations (default 1000), l (default -1) and bMax (default -1). Each
	 * node's data is printed before the search. The result is scored with PSS.positiveElevatedMean
	 * instead of NPSS.
	 */
	public static void runParametricMerge(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		int iter = args.length > 3 ? Integer.parseInt(args[3]) : 1000;
		double l = args.length > 4 ? Double.parseDouble(args[4]) : -1.0;
		int bMax = args.length > 5 ? Integer.parseInt(args[5]) : -1;
		
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		for (int node : G.getAllNodes()) {
			System.out.println(G.getNodeData(node));
		}
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");

		long start = System.currentTimeMillis();
		MacsSolution solution = null;
		// The bounded variant runs only when l is at least 0 and bMax is positive. For example, l
		// = 0.5 with bMax omitted (-1) still runs the basic search.
		if (l < 0.0 || bMax <= 0) {
			solution = ParametricRefinedColorCoding.colCodeMACSIter(G, k, iter);
		} else {
			solution = ParametricRefinedColorCoding.colCodeMACSIter(G, k, iter, l, bMax);
		}
		long end = System.currentTimeMillis();

		Set<Integer> solutionNodes = new HashSet<Integer>(solution.getNodes());

		double score = PSS.positiveElevatedMean(G, solutionNodes);
		double runTime = (double) (end - start) / 1000.0;

		System.out.println(fname.substring(fname.lastIndexOf("/") + 1) + "," + score + "," + runTime);
		System.out.println("Pred set: " + solutionNodes);
	}
	
	/**
	 * Arguments: file, k, maxSize, iterations (1000), number of clusters (1), p-value test ("0"),
	 * l (-1) and delta (-1). It checks every node, computes the overall rate of prize per unit
	 * size, and finds up to numClusters solutions. It builds or loads null scores, then prints for
	 * each solution its score, observed against expected prize, and a p-value when null scores
	 * exist.
	 */
	public static void runParametricExtended(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		int maxSize = Integer.parseInt(args[3]);
		int iter = args.length > 4 ? Integer.parseInt(args[4]) : 1000;
		int numClusters = args.length > 5 ? Integer.parseInt(args[5]) : 1;
		String pValueTest = args.length > 6 ? args[6] : "0";

		double l = args.length > 7 ? Double.parseDouble(args[7]) : -1.0;
		int delta = args.length > 8 ? Integer.parseInt(args[8]) : -1;
		
		Object[] parsedObjects = null;
		//Graph reader
		APDM_Reader_Parametric reader = new APDM_Reader_Parametric();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The parametric reader puts a ColorableSizeableGraph at index 0 directly, so the graph is
		// cast rather than wrapped.
		ColorableSizeableGraph G = (ColorableSizeableGraph) parsedObjects[0];
		double totalPrize = 0.0;
		double totalSize = 0.0;
		for (int node : G.getAllNodes()) {
			int size = G.getSize(node);
			double prize = G.getPrize(node);
			// Each node's observed count (its prize) must not exceed its baseline (its size). For
			// example, prize 7 with size 5 stops the run with IllegalArgumentException before any
			// search.
			if (prize > size) {
				String errorMessage = "Error in node " + node + ".\n";
				errorMessage += "Observed counts must be lower than baseline counts. ";
				errorMessage += "Received observedCount = " + prize + ", baselineCount = " + size;
				throw new IllegalArgumentException(errorMessage);
			}
			totalPrize += prize;
			totalSize += size;
		}
		// Example: a total prize of 30 over a total size of 600 gives an expected rate of 0.05 per
		// unit of size.
		double expectedRate = totalPrize / totalSize;
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");
		System.out.println(l + " " + delta);
		long start = System.currentTimeMillis();
		List<MacsSolution> solutions;
		
		// The approximate variant needs l strictly above 0 and delta above 1. l = 0 or delta = 1
		// falls back to the exact search.
		if (l > 0.0 && delta > 1) {
			System.out.println("Running approx");
			solutions = ParametricRefinedColorCodingExtended.colCodeMACSIter(G, k, maxSize, numClusters, iter,l,delta);
		} else {
			solutions = ParametricRefinedColorCodingExtended.colCodeMACSIter(G, k, maxSize, numClusters, iter);
		}

		long end = System.currentTimeMillis();
		// runTime covers only the cluster search. The null distribution below is timed on its own.
		double runTime = (double) (end - start) / 1000.0;
		
		double[] nullScores = null;
		// An integer argument is the number of null scores to generate. Any other text is a path
		// to a file of scores. The default "0" takes the generating branch.
		if (isInteger(pValueTest)) {
			int nullScoresSize = Integer.parseInt(pValueTest);
			System.out.println("No null score file provided. A null distribution of "+nullScoresSize+" will be generated");
			
			try {
				long startNull = System.currentTimeMillis();
				// Uses the same choice of l and delta as the main search, so the null scores come
				// from the same variant of the search.
				if  (l > 0.0 && delta > 1) {
					nullScores = ParametricRefinedColorCodingExtended.getNullDistribution(G, nullScoresSize, k, maxSize, iter, l, delta);
				} else {
					nullScores = ParametricRefinedColorCodingExtended.getNullDistribution(G, nullScoresSize, k, maxSize, iter);
				}
				long endNull = System.currentTimeMillis();
				System.out.println("Computing the null distribution took " +((double)(endNull-startNull)/1000.0)+" seconds");
			} catch (InterruptedException | ExecutionException e) {
				// The checked concurrency exceptions are rethrown unchecked, so run keeps no
				// throws clause.
				throw new IllegalStateException(e);
			} 
		} else {
			System.out.println("Null scores will be loaded from " +pValueTest);
			try {
				nullScores = MatrixReader.readDoubleArray(pValueTest);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}


		for (MacsSolution solution : solutions) {
			List<Integer> solutionNodes = solution.getNodes();
			double score = solution.getAnomalyScore();
			double clusterPrize = 0.0;
			double clusterSize = 0.0;
			// Sums observed prize and size over the cluster. Example: prize 12 over size 120 at
			// rate 0.05 gives an expected 6 and a ratio of 2.0.
			for (int node : solutionNodes) {
				clusterPrize += G.getPrize(node);
				clusterSize += G.getSize(node);
			}
			double expectedPrize = expectedRate*clusterSize;
			
			System.out.println("Pred set: " + solutionNodes);
			System.out.println(fname.substring(fname.lastIndexOf("/") + 1) + "," + score + "," + runTime);
			System.out.println("Observed / Expected: = " + clusterPrize +" / "+ expectedPrize+" = "+(clusterPrize/expectedPrize));
			// A p-value is printed only when null scores were produced or loaded and there is at
			// least one, which keeps getPValue from dividing by zero.
			if (nullScores != null && nullScores.length > 0) {
				double pValue = getPValue(score, nullScores);
				System.out.println("p-value: " + pValue);
			}
		}
		// The null scores are printed only when they were generated here, not when they were read
		// from a file.
		if (isInteger(pValueTest)) {
			System.out.println("Null distribution");
			for (double score : nullScores) {
				System.out.println(score);
			}
		}
	}

	/**
	 * Arguments: file, output prefix and radius r. It refines the graph with alpha 0.15 and takes
	 * each anomalous refined node whose super node has more than one member. For each, it writes
	 * the radius-r ego network as prefix-node.apdm with normalized labels and appends a line to
	 * prefix.map.
	 */
	public static void runMakeBalls(String[] args) {
		final String fname = args[1];

		final String prefix = args[2];
	
		final int r = Integer.parseInt(args[3]); 

		APDM_Reader reader = new APDM_Reader();
		APDM_Writer writer = new APDM_Writer();
		
		Object[] parsedObjects = null;
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		double alpha = 0.15;
		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");

		RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);
		System.out.println("After refinement: G has " + refinedG.size() + " nodes and " + refinedG.numberOfEdges() + " edges");

		// Overwriting the file
		try (final BufferedWriter outputWriter = new BufferedWriter(
				new FileWriter(prefix + ".map"))) {

		} catch (final IOException e) {
			e.printStackTrace();
		}
		

		// The empty try block above opens prefix.map without append, which truncates it, so the
		// appends below start from an empty file. This first pass only counts the nodes for the
		// progress message; the loop below applies the same "more than one member" test.
		int count = 0;
		for (int node : refinedG.getAnomalousNodes()) {
			if (refinedG.getSuperNodeSize(node) > 1) {
				count++;
			}
		}
		System.out.println("Making ego networks for " + count + " nodes");
		//  Avoid symmetric ego nets
		HashSet<Set<Integer>> seen = new HashSet<Set<Integer>>();
		// seen holds the node set of every ball written so far, so two nodes whose balls cover the
		// same nodes produce one file and one map line.
		for (int node : refinedG.getAnomalousNodes()) {
			if (refinedG.getSuperNodeSize(node) > 1) {
				System.out.println("Processing node " + node);
				RefinedColorableGraph ball = (RefinedColorableGraph) GraphUtils.egoNetwork(refinedG, node, r);

				//Skip if this ego net already exists
				if (seen.contains(ball.getAllNodes())) {
					continue;
				}

				// The same nodes array is passed to normalizeNodeLabels and written to the map
				// line, so the map lists the labels in the order used for the rewrite.
				int[] nodes = ball.getAllNodesArray();
				Graph normalized = GraphUtils.normalizeNodeLabels(ball, nodes);
				System.out
						.println("Ego network has " + normalized.size() + " nodes and " + normalized.numberOfEdges()
								+ " edges");
				try {
					writer.write(prefix + "-" + node + ".apdm", normalized, null, "");
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Opens in append mode so each ball adds one line: the centre node, then the
				// ball's node ids.
				try (final BufferedWriter outputWriter = new BufferedWriter(
						new FileWriter(prefix + ".map", true))) {

					outputWriter.write("" + node);
					for (int u : nodes) {
						outputWriter.write(" " + u);
					}
					outputWriter.write("\n");
				} catch (final IOException e) {
					e.printStackTrace();
				}
				seen.add(ball.getAllNodes());
			}
		}

	}

	/**
	 * Arguments: file, output prefix, k and iterations (default 1000). It runs the sizeable
	 * color-coding search and writes prefix.out with one line per solution: its node ids separated
	 * by spaces, then its anomaly score.
	 */
	public static void runPartition(String[] args) {
		final String fname = args[1];
	
		final String prefix = args[2];
	    final int k = Integer.parseInt(args[3]); 
		final int iter = args.length > 4 ? Integer.parseInt(args[4]) : 1000;

		//Graph reader
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		double alphaMax = 0.15;
		ColorableSizeableGraph G = new ColorableSizeableGraph((Graph) parsedObjects[0]);
		for (int node : G.getAllNodes()) {
			// The size is the prize truncated to int, with a floor of 1. Example: a prize of 3.7
			// gives size 3, while 0.4 truncates to 0 and becomes 1.
			int size = ((int) G.getPrize(node) > 0) ? (int) G.getPrize(node) : 1;
			G.setSize(node, size);
		}
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");

		MacsSolution[] solutions;
		solutions = SizeableColorCoding.colCodeMACSIter(G, alphaMax, k, iter);
		try (final BufferedWriter outputWriter = new BufferedWriter(
				new FileWriter(prefix + ".out"))) {

			for (MacsSolution s : solutions) {
				for (int node : s.getNodes()) {
					outputWriter.write(node + " ");
				}
				outputWriter.write(s.getAnomalyScore() + "");
				outputWriter.newLine();
			}
		}catch (final IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Arguments: file, k and epsilon (default 0.1). It runs the epsilon variant of the sizeable
	 * search once, keeps the best solution, and prints a CSV line of the file, seconds, memory
	 * from getMemoryUsage, the best score and its nodes.
	 */
	public static void runSizeableEpsilon(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		double epsilon = args.length > 3 ? Double.parseDouble(args[3]) : 0.1;

		//Graph reader
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		double alphaMax = 0.15;
		ColorableSizeableGraph G = new ColorableSizeableGraph((Graph) parsedObjects[0]);
		for (int node : G.getAllNodes()) {
			int size = ((int) G.getPrize(node) > 0) ? (int) G.getPrize(node) : 1;
			G.setSize(node, size);
		}

		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");

		long start = System.currentTimeMillis();
		MacsSolution[] solutions = SizeableColorCoding.colCodeMACS(G, alphaMax, k, epsilon);

		// Requires at least one solution. Only a strictly higher score replaces the current best,
		// so on a tie the earliest solution wins.
		MacsSolution bestSolution = solutions[0];
		for (MacsSolution solution : solutions) {
			if (solution.getAnomalyScore() > bestSolution.getAnomalyScore()) {
				bestSolution = solution;
			}
		}

		long end = System.currentTimeMillis();
		double duration = ((double) (end - start) / 1000.0);

		// The memory figure is computed after the timer stops, so it does not add to the duration.
		long memory = SizeableColorCoding.getMemoryUsage(G, alphaMax, k, epsilon);

		System.out.print(fname);
		System.out.print("," + duration);
		System.out.print("," + memory);
		System.out.print("," + bestSolution.getAnomalyScore());

		for (int node : bestSolution.getNodes()) {
			System.out.print("," + node);
		}

		System.out.println("");
	}

	/**
	 * Same flow as runSizeableEpsilon, but it uses the iterated search with iterations (default
	 * 1000) in place of epsilon and reports no memory figure.
	 */
	public static void runSizeable(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		int iter = args.length > 3 ? Integer.parseInt(args[3]) : 1000;

		//Graph reader
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		double alphaMax = 0.15;
		ColorableSizeableGraph G = new ColorableSizeableGraph((Graph) parsedObjects[0]);
		for (int node : G.getAllNodes()) {
			int size = ((int) G.getPrize(node) > 0) ? (int) G.getPrize(node) : 1;
			G.setSize(node, size);
		}
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");

		long start = System.currentTimeMillis();
		MacsSolution[] solutions = SizeableColorCoding.colCodeMACSIter(G, alphaMax, k, iter);

		MacsSolution bestSolution = solutions[0];
		for (MacsSolution solution : solutions) {
			if (solution.getAnomalyScore() > bestSolution.getAnomalyScore()) {
				bestSolution = solution;
			}
		}
		long end = System.currentTimeMillis();

		System.out.print(fname);
		double duration = ((double) (end - start) / 1000.0);
		System.out.print("," + duration);
		System.out.print("," + bestSolution.getAnomalyScore());
		for (int node : bestSolution.getNodes()) {
			System.out.print("," + node);
		}

		System.out.println("");
	}

	/**
	 * Arguments: file, output prefix, k and iterations (default 1000). Unlike the other sizeable
	 * routines, it sets no node sizes before the parametric search. It writes prefix.out in the
	 * same line format as runPartition.
	 */
	public static void runParametric(String[] args) {
		final String fname = args[1];
		System.out.println(fname);
	
		final String prefix = args[2];
	    final int k = Integer.parseInt(args[3]);
		final int iter = args.length > 4 ? Integer.parseInt(args[4]) : 1000;

		//Graph reader
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ColorableSizeableGraph G = new ColorableSizeableGraph((Graph) parsedObjects[0]);
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");
		MacsSolution[] solutions;
		
		solutions = ParametricColorCoding.colCodeMACSIter(G, k, iter);
			
		try (final BufferedWriter outputWriter = new BufferedWriter(
				new FileWriter(prefix + ".out"))) {

			for (MacsSolution s : solutions) {
				for (int node : s.getNodes()) {
					outputWriter.write(node + " ");
				}
				outputWriter.write(s.getAnomalyScore() + "");
				outputWriter.newLine();
			}
		}catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same search as run, but it also compares the predicted set with the true set at index 1 of
	 * the reader's result. It prints one CSV line of precision, recall, F-measure, accuracy, score
	 * and seconds, then both sets sorted.
	 */
	public static void waterDataset(String[] args) {
		String fname = args[1];
		int k = Integer.parseInt(args[2]);
		int iter = args.length > 3 ? Integer.parseInt(args[3]) : 1000;
		double l = args.length > 4 ? Double.parseDouble(args[4]) : -1.0;
		
		//Graph reader
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		double alphaMax = 0.15;
		double eps = 1e-6;
		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");
		Set<Integer> S =  (Set<Integer>)parsedObjects[1];

		long start = System.currentTimeMillis();
		MacsSolution solution = null;
		if (l < 0.0) {
			solution = RefinedColorCoding.colCodeMACSIter(G, alphaMax, k, iter);
		} else {
			solution = RefinedColorCoding.colCodeMACSIter(G, alphaMax, k, iter, l);
		}

		long end = System.currentTimeMillis();

		// Compute P/R/F here.
		Set<Integer> solutionNodes = new HashSet<Integer>(solution.getNodes());
		double precision = precision(S, solutionNodes);
		double recall = recall(S, solutionNodes);
		double accuracy = accuracy(S, solutionNodes);
		double fMeasure = 0.0;
		// F stays 0 unless precision or recall exceeds 1e-6, which avoids 0/0. Example: precision
		// 0.5 and recall 2/3 give 2·(1/3)/(7/6), about 0.571.
		if (precision > eps || recall > eps) {
			fMeasure = 2 * (precision * recall) / (precision + recall);
		}

		double score = NPSS.BJ(G, solutionNodes, alphaMax);
		double runTime = (double) (end - start) / 1000.0;

		System.out.println(fname.substring(fname.lastIndexOf("/") + 1) + "," + precision + "," + recall
					+ "," + fMeasure + "," + accuracy + "," + score + "," + runTime);

		// Sorts copies so both sets print in ascending order, whatever the hash order.
		Integer[] arrS = new Integer[S.size()];
		S.toArray(arrS);
		Arrays.sort(arrS);
		Integer[] arrSolution = new Integer[solutionNodes.size()];
		solutionNodes.toArray(arrSolution);
		Arrays.sort(arrSolution);

		System.out.println("True set: " + Arrays.toString(arrS));
		System.out.println("Pred set: " + Arrays.toString(arrSolution));
	}
	
	/**
	 * Arguments: file, output file and l (default 1.0, so the constructor with l is always used).
	 * It reports node and anomalous counts before and after refinement. It writes the refined
	 * graph with normalized labels to the output file, and writes outfname.map with one line per
	 * refined node followed by its super-node members.
	 */
	public static void runRefinement(String[] args) {
		final String fname = args[1];
		final String outfname = args[2];
		double l = args.length > 3 ? Double.parseDouble(args[3]) : 1.0;
		
		double alphaMax = 0.15;
		
		Object[] parsedObjects = null;
		APDM_Reader reader = new APDM_Reader();
		APDM_Writer writer = new APDM_Writer();
		try {
			parsedObjects = reader.read(fname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ColorableGraph G = new ColorableGraph((Graph) parsedObjects[0]);
		System.out.println("G has " + G.size() + " nodes and " + G.numberOfEdges() + " edges");
		int anomCount = 0;
		for (int u : G.getAllNodes()) {
			if(G.getPrize(u) <= alphaMax) {
				anomCount++;
			}
		}
		System.out.println("Anomalous count before refinement: " + anomCount);
		RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alphaMax, l);

		anomCount = 0;
		for(int u : refinedG.getAllNodes()) {
			// After refinement a node counts when its prize is positive, a different test from the
			// "at most alphaMax" used on the original graph.
			if(refinedG.getPrize(u) > 0) {
				anomCount++;
			}
		}
		System.out.println("After refinement, G has " + refinedG.size() + " nodes and " + refinedG.numberOfEdges() + " edges");
		System.out.println("Anomalous count after refinement: " + anomCount);

		int[] nodes = refinedG.getAllNodesArray();
		Graph normalized = GraphUtils.normalizeNodeLabels(refinedG, nodes);
		try {
			writer.write(outfname, normalized, null, "");
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("Writing map to " + outfname + ".map");
		
		try (final BufferedWriter outputWriter = new BufferedWriter(
				new FileWriter(outfname + ".map"))) {

			for(int node : refinedG.getAllNodes()){
				outputWriter.write(""+node);
				for (int u : refinedG.getSuperNode(node)) {
					outputWriter.write(" " + u);
				}
				outputWriter.write("\n");
			}
		}catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on args[0]; args[1] is always the input file and the remaining positions depend
	 * on the routine. There must be at least one argument. An unknown option prints a message and
	 * returns without reading anything.
	 */
	public static void main(String[] args) {
		String opType = args[0];
		if (opType.equals("water")) {
			waterDataset(args);
		} else if (opType.equals("refine-stats")) {
			getSizeReduction(args);
		} else if (opType.equals("refine-noise-stats")) {
			getSizeReductionWithNoise(args);
		} else if (opType.equals("run")) {
			run(args);
		} else if (opType.equals("run-partition")) {
			runPartition(args);
		} else if (opType.equals("run-parametric")) {
			runParametric(args);
		} else if (opType.equals("run-parametric-merge")) {
			runParametricMerge(args);
		} else if (opType.equals("run-parametric-extended")) {
			runParametricExtended(args);
		} else if (opType.equals("make-balls")) {
			runMakeBalls(args);
		}else if (opType.equals("run-sizeable")) {
			runSizeable(args);
		} else if (opType.equals("run-sizeable-eps")) {
			runSizeableEpsilon(args);
		} else if (opType.equals("run-refinement")) {
			runRefinement(args);
		} else {
			System.out.println("Unrecogized option " + opType);
		}
	}
}
