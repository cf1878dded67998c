package com.mimero.scanstats;

import com.mimero.common.ColorSet;
import com.mimero.common.ColorableGraph;
import com.mimero.common.Edge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Color-coding search for the most anomalous connected subgraph of at most k supernodes on a
 * refined graph. Each coloring is a random guess; repeating it raises the chance that some optimal
 * tree receives k distinct colors.
 */
public class RefinedColorCoding {

  /**
   * Shared by every method here, so switching it off silences progress output everywhere,
   * including inside worker threads.
   */
  public static boolean printStatements = true;

  /**
   * Calculates the weighted scan statistic for the density calculated in S-MACS
   * 
   * @param alpha the sentinel prize used to spot anomalous nodes
   * @param bj the number of anomalous nodes in the set
   * @param sj the real number of nodes in the set
   * @return set size times the divergence of the anomalous density from alpha
   */
  private static double weightedKl(double alpha, int bj, int sj) {
    // bj is the anomalous count and sj the real size, so sj must be positive. For alpha = 0.1, bj
    // = 2 and sj = 4: p = 0.5, KL ≈ 0.5·ln 5 + 0.5·ln(0.5/0.9) ≈ 0.511, score ≈ 2.04.
    return sj * KL((double) bj / (double) sj, alpha);
  }

  /**
   * Kullback-Leibler divergence between two Bernoulli distributions
   * 
   * @param p the density of anomalous nodes in the set
   * @param q the expected density (alpha)
   * @return Score measure based on density of anomalous nodes
   */
  private static double KL(double p, double q) {
    // These only run with assertions enabled. p > 1 happens when bj > sj; q must lie strictly
    // inside (0, 1) or a log below divides by zero.
    assert p >= 0 && p <= 1;
    assert q > 0 && q < 1;
    // The endpoints are handled apart because 0 · ln 0 evaluates to 0 · -Infinity = NaN in
    // doubles. For q = 0.5, both endpoints give ln 2 ≈ 0.693.
    if (p == 0)
      return Math.log(1 / (1 - q));
    if (p == 1)
      return Math.log(1 / q);
    return p * Math.log(p / q) + (1 - p) * Math.log((1 - p) / (1 - q));
  }

  /**
   * This method copies the refined network and prepares it for S-MACS by assigning the prize
   * required
   * 
   * @param G the colorable graph
   * @param alpha the sentinel to spot anomalous nodes
   * @return The prized graph for the S-MACS algorithm
   */
  private static RefinedColorableGraph makeNetworthInstance(RefinedColorableGraph G, double alpha) {

    // Prizes are copied from G onto a shallow copy, so painting H during the search leaves
    // refinedG's prizes as they were. The alpha argument is not read.
    RefinedColorableGraph H = G.shallowCopy();

    int anomCount = 0;
    // This count covers only nodes with a strictly positive prize in the refined graph, unlike the
    // "before refinement" count, which covers prizes ≤ alpha.
    for (int u : G.getAllNodes()) {
      double weight = G.getPrize(u);// prizes are the same regardless which alpha we use
      H.setPrize(u, weight);
      if (G.getPrize(u) > 0)
        anomCount++;
    }

    if (printStatements)
      System.out.println("Anomalous count after refinement: " + anomCount);
    if (printStatements)
      System.out.println(
          "H has " + H.numberOfNodes() + " nodes and " + H.numberOfEdges() + " edges");

    return H;
  }

  private static ArrayList<Integer>
      expandSuperNodes(NetWorthSolution solution, RefinedColorableGraph G) {
    // Flattens each supernode of the solution into original node ids, keeping the solution's node
    // order and each supernode's member order.
    ArrayList<Integer> originalNodes = new ArrayList<>();
    for (int superNode : solution.getNodes()) {
      for (int u : G.getSuperNode(superNode)) {
        originalNodes.add(u);
      }
    }
    return originalNodes;

  }

  /**
   * 
   * This method calculates the densest subgraph from a given graph, in least anomalous scenario
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum anomaly considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param epsilon precision in which we search the answer
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACS(ColorableGraph G, double alphaMax, int k, double epsilon) {
    // Candidate levels are the distinct node prizes ≤ alphaMax. The HashSet drops duplicates and
    // iterates in no fixed order.
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      // When no prize is ≤ alphaMax, the set stays empty and alphaMax itself is tried as the only
      // level.
      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraph(H, alpha, k, epsilon);

      // Ties keep the earlier level. With equal net worths, the winning alpha therefore depends on
      // HashSet iteration order.
      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }

    // The winning tree is expanded against the refined graph built for the same alpha, because
    // supernode ids only mean something there.
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);

    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param epsilon probability of failure for our algorithm
   * @param l refinement parameter passed to the refined graph
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACS(ColorableGraph G, double alphaMax, int k, double epsilon,
      double l) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha, l);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraph(H, alpha, k, epsilon);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }

    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);

    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, in least anomalous scenario
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param epsilon probability of failure for our algorithm
   * @param random source of the random colorings
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACS(ColorableGraph G, double alphaMax, int k, double epsilon,
      Random random) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraph(H, alpha, k, epsilon, random);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * 
   * This method calculates the densest subgraph from a given graph, in least anomalous scenario
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param epsilon probability of failure for our algorithm
   * @param l refinement parameter passed to the refined graph
   * @param random seed to replicate results
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACS(ColorableGraph G, double alphaMax, int k, double epsilon,
      double l, Random random) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha, l);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraph(H, alpha, k, epsilon, random);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, in least anomalous scenario,
   * use for parallel test
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param epsilon probability of failure for our algorithm
   * @return Refined Macs Solution
   * @throws ExecutionException
   * @throws InterruptedException
   */
  public static MacsSolution colCodeMACSParallel(ColorableGraph G, double alphaMax, int k,
      double epsilon) throws InterruptedException, ExecutionException {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphParallel(H, alpha, k, epsilon);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }
  
  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alpha maximum anomaly considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param numClusters number of clusters to return
   * @param repeat number of times to run algorithm
   * @param overlap maximum percentage of overlap allowed between subgraphs
   * @return Refined Macs Solutions
   */
  public static List<MacsSolution> colCodeMACSIter(ColorableGraph G, double alpha, int k, 
		  int numClusters,int repeat, double overlap) {
	int anomCount = 0;
	for (int u : G.getAllNodes()) {
		if (G.getPrize(u) <= alpha)
				anomCount++;
	}
	if (printStatements)
		System.out.println("Anomalous count before refinement: " + anomCount);

    // This variant searches refinedG directly, with no copy, so the colorings are painted onto
    // refinedG itself.
    RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);
    anomCount = 0;
    for (int u : refinedG.getAllNodes()) {
    	if (refinedG.getPrize(u) > 0)
    		anomCount++;
    }
    if (printStatements) System.out.println("Anomalous count after refinement: " + anomCount);
    if (printStatements) System.out.println("Refined graph has " + refinedG.numberOfNodes() + " nodes and " + refinedG.numberOfEdges() + " edges");

    // Run S-MACS
    NetWorthSolution[] bestTrees = mostAnomalousSubgraphIterAll(refinedG, alpha, k, repeat);
    
    // extract and expand top trees
    MacsSolution[] bestSolutions = new MacsSolution[refinedG.size()];
    // bestTrees and bestSolutions are indexed by node id. Refined node ids must therefore lie in
    // [0, size()).
    for (int u : refinedG.getAllNodes()) {
    	ArrayList<Integer> originalNodes = expandSuperNodes(bestTrees[u], refinedG);
        bestSolutions[u] = new MacsSolution(originalNodes, bestTrees[u].getNetWorth());
    }
    
    // sort trees and get top non-overlapping clusters
    List<MacsSolution> topClusters = getTopClusters(bestSolutions, numClusters, overlap);
    return topClusters;
  }
  
  // Gets top k non-overlapping clusters
  private static List<MacsSolution> getTopClusters(MacsSolution[] bestSolutions, int numClusters, double overlap) {
    
	  // sort clusters by score
	  Arrays.sort(bestSolutions, new MacsSolution.MacsSolutionScoreComparator());
	  
	  // get top non-overlapping clusters
	  ArrayList<MacsSolution> topClusters = new ArrayList<MacsSolution>();
	  ArrayList<Set<Integer>> clusterNodes = new ArrayList<Set<Integer>>();
	  // Walks the sorted array from its end, so the comparator's greatest solutions are considered
	  // first. It stops after numClusters accepted or once the array is exhausted.
	  for (int index = bestSolutions.length - 1; topClusters.size() < numClusters && index >= 0; index--) {
		  MacsSolution candidate = bestSolutions[index];
		  Set<Integer> candidateNodes = new HashSet<Integer>(candidate.getNodes());
		  boolean accept = true;
		  // determine if candidate overlap with previous clusters
		  for (Set<Integer> c: clusterNodes) {
			  Set<Integer> intersection = new HashSet<Integer>(c);
			  intersection.retainAll(candidateNodes);
			  Set<Integer> union = new HashSet<Integer>(c);
			  union.addAll(candidateNodes);
			  // Rejects a candidate whose Jaccard overlap with an accepted cluster exceeds the
			  // limit. {1,2,3} vs {2,3,4}: intersection 2, union 4; with overlap 0.5, 2 > 2 is
			  // false, so it is accepted. With overlap 0, any shared node rejects.
			  if (intersection.size() > overlap*union.size()) {
				  accept = false;
				  break;
			  }
		  }
		  if (accept) {
			  clusterNodes.add(candidateNodes);
			  topClusters.add(candidate);
		  }
	  }
	  return topClusters;
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum anomaly considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param repeat number of times to run algorithm
   * @return Refined Macs Solutions
   */
  public static MacsSolution colCodeMACSIter(ColorableGraph G, double alphaMax, int k, int repeat) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // The collected levels are discarded here, so this variant always runs exactly once, at
    // alphaMax.
    alphas.clear();
    alphas.add(alphaMax);
    if (printStatements)
      System.out.println("Running for " + alphas.size() + " alphas: " + alphas.toString());

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphIter(H, alpha, k, repeat);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param repeat number of times to run algorithm
   * @param l refinement parameter passed to the refined graph
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACSIter(ColorableGraph G, double alphaMax, int k, int repeat,
      double l) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    alphas.clear();
    alphas.add(alphaMax);
    if (printStatements)
      System.out.println("Running for " + alphas.size() + " alphas: " + alphas.toString());

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {
      if (printStatements)
        System.out.println("alpha = " + alpha);

      int anomCount = 0;
      for (int u : G.getAllNodes()) {
        if (G.getPrize(u) <= alpha)
          anomCount++;
      }
      if (printStatements)
        System.out.println("Anomalous count before refinement: " + anomCount);

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha, l);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphIter(H, alpha, k, repeat);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }

    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param repeat number of times to run algorithm
   * @param random seed to replicate results
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACSIter(ColorableGraph G, double alphaMax, int k, int repeat,
      Random random) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphIter(H, alpha, k, repeat, random);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param repeat number of times to run algorithm
   * @param l refinement parameter passed to the refined graph
   * @param random seed to replicate results
   * @return Refined Macs Solution
   */
  public static MacsSolution colCodeMACSIter(ColorableGraph G, double alphaMax, int k, int repeat,
      double l, Random random) {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha, l);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphIter(H, alpha, k, repeat, random);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  /**
   * This method calculates the densest subgraph from a given graph, given a certain anomaly level,
   * use for parallel test
   * 
   * @param G graph to spot malicious subgraphs
   * @param alphaMax maximum prize to be considered
   * @param k size of density (number of nodes in the connected subgraph)
   * @param repeat number of colorings to evaluate
   * @return Refined Macs Solution
   * @throws ExecutionException
   * @throws InterruptedException
   */
  public static MacsSolution colCodeMACSIterParallel(ColorableGraph G, double alphaMax, int k,
      int repeat) throws InterruptedException, ExecutionException {
    HashSet<Double> alphas = new HashSet<>();
    NetWorthSolution mostAnomalousSubgraph = null;
    RefinedColorableGraph mostAnomalousRefined = null;
    // Iterate through several alpha values spotted from the data
    for (int u : G.getAllNodes()) {

      double alpha = G.getPrize(u);

      if (alpha <= alphaMax)
        alphas.add(alpha);
    }
    // to handle unexistance of levels
    if (alphas.isEmpty())
      alphas.add(alphaMax);

    // Run S-MACS for every alpha value
    for (double alpha : alphas) {

      RefinedColorableGraph refinedG = new RefinedColorableGraph(G, alpha);

      // copy graph and assign prizes
      RefinedColorableGraph H = makeNetworthInstance(refinedG, alpha);

      // Run S-MACS
      NetWorthSolution candidate = mostAnomalousSubgraphIterParallel(H, alpha, k, repeat);

      if (mostAnomalousSubgraph == null
          || candidate.getNetWorth() > mostAnomalousSubgraph.getNetWorth()) {
        mostAnomalousSubgraph = candidate;
        mostAnomalousRefined = refinedG;
      }
    }
    ArrayList<Integer> originalNodes = expandSuperNodes(mostAnomalousSubgraph, mostAnomalousRefined);
    return new MacsSolution(originalNodes, mostAnomalousSubgraph.getNetWorth());
  }

  public static NetWorthSolution mostAnomalousSubgraph(RefinedColorableGraph G, double alpha, int k,
      double epsilon) {
    Random random = new Random();
    // The number of colorings is round(e^k · ln(1/epsilon)). For k = 5 and epsilon = 0.1: 148.41 ×
    // 2.3026 ≈ 341.7, giving 342. Epsilon must lie in (0, 1); epsilon = 1 gives 0 colorings, and
    // the single-node start is returned.
    int repeat = (int) Math.round(Math.exp(k) * Math.log(1.0 / epsilon));
    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get any node with the highest prize
    int maxPrizeNode = 0;
    // Node 0 is only a placeholder. If it is not in the graph, the first iterated node replaces
    // it, and after that the strictly larger prize wins.
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }
    double maxPrize = G.getPrize(maxPrizeNode);

    // The best single node is the floor. A coloring's tree replaces it only when its net worth is
    // strictly greater.
    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize); // candidate solution
    // Colors are painted onto G in place, so G keeps the last coloring after return. Each coloring
    // draws k colors uniformly.
    for (int i = 0; i < repeat; i++) {
      for (int u : G.getAllNodes())
        G.paintNode(u, random.nextInt(k));

      NetWorthSolution candidate = explorationStep(G, alpha, k);
      if (candidate.getNetWorth() > bestTree.getNetWorth())
        bestTree = candidate;
    }

    return bestTree;
  }
  
  public static NetWorthSolution mostAnomalousSubgraph(RefinedColorableGraph G, double alpha, int k,
	      double epsilon, Random random) {
    int repeat = (int) Math.round(Math.exp(k) * Math.log(1.0 / epsilon));
    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get any node with the highest prize
    int maxPrizeNode = 0;
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }
    double maxPrize = G.getPrize(maxPrizeNode);

    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize); // candidate solution
    for (int i = 0; i < repeat; i++) {
      for (int u : G.getAllNodes())
        G.paintNode(u, random.nextInt(k));

      NetWorthSolution candidate = explorationStep(G, alpha, k);
      if (candidate.getNetWorth() > bestTree.getNetWorth())
        bestTree = candidate;
    }

    return bestTree;
  }
  
  public static NetWorthSolution mostAnomalousSubgraphIter(RefinedColorableGraph G, double alpha, int k,
	      int repeat) {

	Random random = new Random();
    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get any node with the highest prize
    int maxPrizeNode = 0;
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }
    double maxPrize = G.getPrize(maxPrizeNode);

    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize); // candidate solution
    for (int i = 0; i < repeat; i++) {
      for (int u : G.getAllNodes())
        G.paintNode(u, random.nextInt(k));

      NetWorthSolution candidate = explorationStep(G, alpha, k);
      if (candidate.getNetWorth() > bestTree.getNetWorth())
        bestTree = candidate;
    }

    return bestTree;
  }
  
  public static NetWorthSolution[] mostAnomalousSubgraphIterAll(RefinedColorableGraph G, double alpha, int k,
	      int repeat) {

	Random random = new Random();
    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get best solution for each node in the graph
    NetWorthSolution[] bestTrees = new NetWorthSolution[G.size()];
    for (int u : G.getAllNodes()) {
    	// Per-node starting score for the single supernode, with its prize truncated to int as the
    	// anomalous count.
    	double score = NPSS.BJ(alpha, (int) G.getPrize(u), G.getSuperNodeSize(u));
    	bestTrees[u] = new NetWorthSolution(u, score);
    }
    // A fresh table is built for each coloring. Trees are recovered from it before the next
    // repaint, and only strictly better scores replace a node's best.
    for (int i = 0; i < repeat; i++) {
      for (int u : G.getAllNodes())
        G.paintNode(u, random.nextInt(k));

      HashMap<Integer, RefinedColorCodingState[]> optTable = explorationStepAll(G, alpha, k);
      
      for (int u : G.getAllNodes()) {
          RefinedColorCodingState[] states = optTable.get(u);
          // Index 0 (the empty color set) and color sets no tree reached stay null, and are
          // skipped.
          for (int colorset = 0; colorset < states.length; colorset++) {
        	  RefinedColorCodingState state = states[colorset];
        	  if (state != null) {
	        	  double score = NPSS.BJ(alpha, (int) state.netWorth, state.realSize);
		          if (score > bestTrees[u].getNetWorth()) {
		        	  bestTrees[u] = recoverTreeFromTable(optTable, G, u, colorset, score);      
		          }
        	  }
          }
      }
    }

    return bestTrees;
  }
  
  public static NetWorthSolution mostAnomalousSubgraphIter(RefinedColorableGraph G, double alpha, int k,
	      int repeat, Random random) {

    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get any node with the highest prize
    int maxPrizeNode = 0;
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }
    double maxPrize = G.getPrize(maxPrizeNode);

    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize); // candidate solution
    for (int i = 0; i < repeat; i++) {
      for (int u : G.getAllNodes())
        G.paintNode(u, random.nextInt(k));

      NetWorthSolution candidate = explorationStep(G, alpha, k);
      if (candidate.getNetWorth() > bestTree.getNetWorth())
        bestTree = candidate;
    }
    return bestTree;
  }
  
  /**
   * this algorithm runs the color coding loop for superGraph
   * 
   * @param G the colored refined graph
   * @param k number of colors
   * @return the best tree found for the current coloring
   */
  private static NetWorthSolution explorationStep(RefinedColorableGraph G, double alpha, int k) {

    // This is the full color set as a bitmask: k = 3 gives 0b111 = 7. Each node's state array has
    // colorset + 1 = 8 slots, one per subset mask.
    int colorset = (1 << k) - 1;
    HashMap<Integer, RefinedColorCodingState[]> optTable = new HashMap<Integer, RefinedColorCodingState[]>();
    Set<Integer> nodes = G.getAllNodes();

    // initialize bestRoot and bestColorSet
    int bestRoot = -1;
    int bestColorset = -1;
    double bestAnomalyScore = -1;

    // base case, k = 1
    for (int u : nodes) {
      // This is the base case. Only single-bit masks 1, 2, 4, … are filled, and a node gets a
      // state only for its own color. Every other slot stays null, meaning "no colorful tree with
      // exactly these colors rooted here".
      optTable.put(u, new RefinedColorCodingState[colorset + 1]);
      for (int color = 1; color <= colorset; color <<= 1) {
        RefinedColorCodingState state = null;
        // bestAnomalyScore starts at -1. Weighted divergence is nonnegative for sj > 0, so the
        // first node scored always becomes the initial best.
        if (ColorSet.hasColor(color, G.getColor(u))) {
          state = new RefinedColorCodingState();
          state.realSize = G.getSuperNodeSize(u);
          state.netWorth = G.getPrize(u);
          double anomalyScore = weightedKl(alpha, (int) state.netWorth, state.realSize);

          if (anomalyScore > bestAnomalyScore) {
            bestAnomalyScore = anomalyScore;
            bestRoot = u;
            bestColorset = color;
          }
        }
        optTable.get(u)[color] = state;
      }
    }

    // inductive case
    int s1, s2;
    // Subsets are processed by increasing size i, so every strictly smaller split read below is
    // already final. (1 << i) - 1 is the smallest mask with i bits, and nexPermutation steps
    // through the masks with the same bit count until past colorset.
    for (int i = 2; i <= k; i++) {
      for (int subset = (1 << i) - 1; subset <= colorset; subset =
          ColorSet.nexPermutation(subset)) {

        for (int u : nodes) {
          RefinedColorCodingState solutionForNode = null;
          int nodeColor = G.getColor(u);
          if (!ColorSet.hasColor(subset, nodeColor)) {
            continue;
          }
          // Extends a tree rooted at u by attaching a tree rooted at neighbor v through edge (u,
          // v).
          for (int v : G.getNeighbors(u)) {// concatenating u and v
            int neighborColor = G.getColor(v);

            // s1 is the part of the colors kept by u's side; s2 is the rest, given to v's side.
            // Because the color sets are disjoint, the two trees share no node, which keeps the
            // combined tree colorful.
            s1 = ColorSet.nextSubset(subset, subset);
            while (s1 > 0) {
              s2 = ColorSet.difference(subset, s1);

              // u's color must sit on u's side and v's on v's side. Otherwise the subtable entries
              // cannot be rooted at those nodes.
              if (ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {

                RefinedColorCodingState s1Solution = optTable.get(u)[s1];
                RefinedColorCodingState s2Solution = optTable.get(v)[s2];

                // s1 must be advanced before continue, or the while loop would repeat the same
                // split forever.
                if (s1Solution == null || s2Solution == null) {
                  s1 = ColorSet.nextSubset(subset, s1);
                  continue;
                }
                // Combined net worth is both prizes minus the weight of the connecting edge.
                double candidateNetWorth =
                    s1Solution.netWorth + s2Solution.netWorth - G.getWeight(u, v);

                if (solutionForNode == null) {

                  solutionForNode = new RefinedColorCodingState();
                  solutionForNode.netWorth = candidateNetWorth;
                  solutionForNode.realSize = s1Solution.realSize;
                  solutionForNode.setLeftChild(u, s1);
                  solutionForNode.setRightChild(v, s2);
                  solutionForNode.realSize += s2Solution.realSize;

                } else if (candidateNetWorth >= solutionForNode.netWorth) {

                  // On ties (>=), the later split and neighbor replace the stored one.
                  solutionForNode.netWorth = candidateNetWorth;
                  solutionForNode.realSize = s1Solution.realSize;
                  solutionForNode.setLeftChild(u, s1);
                  solutionForNode.setRightChild(v, s2);
                  solutionForNode.realSize += s2Solution.realSize;

                }
              }
              s1 = ColorSet.nextSubset(subset, s1);
            }
          }
          // Written even when null, so a subset with no valid split reads as absent in later
          // rounds.
          optTable.get(u)[subset] = solutionForNode;

          // netWorth is truncated to int as the anomalous count: 2.7 becomes 2. On ties, the later
          // root or subset becomes the best.
          if (solutionForNode != null
              && weightedKl(alpha, (int) solutionForNode.netWorth,
                  solutionForNode.realSize) >= bestAnomalyScore) {

            bestAnomalyScore = weightedKl(alpha, (int) solutionForNode.netWorth,
                solutionForNode.realSize);
            bestRoot = u;
            bestColorset = subset;
          }
        }
      }
    }
    // The returned solution carries the anomaly score, not the raw net worth, as its value.
    return recoverTreeFromTable(optTable, G, bestRoot, bestColorset, bestAnomalyScore);
  }
  
  /**
   * this algorithm runs the color coding loop for superGraph
   * 
   * @param G the colored refined graph
   * @param k number of colors
   * @return the full table of states for every node and color set
   */
  private static HashMap<Integer, RefinedColorCodingState[]> explorationStepAll(RefinedColorableGraph G, double alpha, int k) {

    int colorset = (1 << k) - 1;
    HashMap<Integer, RefinedColorCodingState[]> optTable = new HashMap<Integer, RefinedColorCodingState[]>();
    Set<Integer> nodes = G.getAllNodes();

    // base case, k = 1
    for (int u : nodes) {
      optTable.put(u, new RefinedColorCodingState[colorset + 1]);
      for (int color = 1; color <= colorset; color <<= 1) {
        RefinedColorCodingState state = null;
        if (ColorSet.hasColor(color, G.getColor(u))) {
          state = new RefinedColorCodingState();
          state.realSize = G.getSuperNodeSize(u);
          state.netWorth = G.getPrize(u);
        }
        optTable.get(u)[color] = state;
      }
    }

    // inductive case
    int s1, s2;
    for (int i = 2; i <= k; i++) {
      for (int subset = (1 << i) - 1; subset <= colorset; subset =
          ColorSet.nexPermutation(subset)) {

        for (int u : nodes) {
          RefinedColorCodingState solutionForNode = null;
          int nodeColor = G.getColor(u);
          if (!ColorSet.hasColor(subset, nodeColor)) {
            continue;
          }
          for (int v : G.getNeighbors(u)) {// concatenating u and v
            int neighborColor = G.getColor(v);

            s1 = ColorSet.nextSubset(subset, subset);
            while (s1 > 0) {
              s2 = ColorSet.difference(subset, s1);

              if (ColorSet.hasColor(s1, nodeColor) && ColorSet.hasColor(s2, neighborColor)) {

                RefinedColorCodingState s1Solution = optTable.get(u)[s1];
                RefinedColorCodingState s2Solution = optTable.get(v)[s2];

                if (s1Solution == null || s2Solution == null) {
                  s1 = ColorSet.nextSubset(subset, s1);
                  continue;
                }
                double candidateNetWorth =
                    s1Solution.netWorth + s2Solution.netWorth - G.getWeight(u, v);

                if (solutionForNode == null) {

                  solutionForNode = new RefinedColorCodingState();
                  solutionForNode.netWorth = candidateNetWorth;
                  solutionForNode.realSize = s1Solution.realSize;
                  solutionForNode.setLeftChild(u, s1);
                  solutionForNode.setRightChild(v, s2);
                  solutionForNode.realSize += s2Solution.realSize;

                } else if (candidateNetWorth >= solutionForNode.netWorth) {

                  solutionForNode.netWorth = candidateNetWorth;
                  solutionForNode.realSize = s1Solution.realSize;
                  solutionForNode.setLeftChild(u, s1);
                  solutionForNode.setRightChild(v, s2);
                  solutionForNode.realSize += s2Solution.realSize;

                }
              }
              s1 = ColorSet.nextSubset(subset, s1);
            }
          }
          optTable.get(u)[subset] = solutionForNode;
        }
      }
    }
    return optTable;
  }

  /**
   * Traverse state data to build the final tree to return as a solution
   * 
   * @param optTable table of states filled by the exploration step
   * @param bestRoot root node of the tree
   * @param bestColorset color set of the tree at the root
   * @return the recovered tree with the given score
   */
  private static NetWorthSolution recoverTreeFromTable(
      HashMap<Integer, RefinedColorCodingState[]> optTable, RefinedColorableGraph G, int bestRoot,
      int bestColorset, double bestAnomalyScore) {

    // The tree's value is the score passed in. Its edges are gathered by walking the child links
    // from the root state.
    NetWorthSolution solution = new NetWorthSolution(bestRoot, bestAnomalyScore);
    traverseStateData(optTable, G, bestRoot, bestColorset, solution.getEdges());

    return solution;
  }

  private static void traverseStateData(HashMap<Integer, RefinedColorCodingState[]> optTable,
      RefinedColorableGraph G, int root, int colorset, ArrayList<Edge> edges) {

    // The left child is the same root with the smaller color set s1, so no edge is added.
    // Recursion depth is at most k, since every step strictly shrinks the color set.
    if (optTable.get(root)[colorset].leftChild != null)
      traverseStateData(optTable, G, optTable.get(root)[colorset].leftChild.node,
          optTable.get(root)[colorset].leftChild.colorset, edges);

    if (optTable.get(root)[colorset].rightChild != null) {
      // The right child hangs off the root through edge (root, v), so exactly one edge is recorded
      // per combination.
      edges.add(G.getEdgeData(root, optTable.get(root)[colorset].rightChild.node));
      traverseStateData(optTable, G, optTable.get(root)[colorset].rightChild.node,
          optTable.get(root)[colorset].rightChild.colorset, edges);
    }
  }

  public static NetWorthSolution mostAnomalousSubgraphParallel(RefinedColorableGraph G,
      double alpha, int k, double epsilon) throws InterruptedException, ExecutionException {
    Random random = new Random();
    int repeat = (int) Math.round(Math.exp(k) * Math.log(1.0 / epsilon));

    // get any node with the highest prize
    int maxPrizeNode = 0;
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }
    double maxPrize = G.getPrize(maxPrizeNode);

    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize);

    int threads = Runtime.getRuntime().availableProcessors();
    // The pool is sized to the processor count; colorings beyond that wait in the executor queue.
    ExecutorService service = Executors.newFixedThreadPool(threads);

    ArrayList<Future<NetWorthSolution>> futures = new ArrayList<Future<NetWorthSolution>>();
    // Every coloring paints its own shallow copy, so concurrent tasks do not overwrite each
    // other's colors. java.util.Random is thread-safe, so one instance feeds all tasks.
    for (int i = 0; i < repeat; i++) {

      // each coloring is painted on its own copy of the graph
      final RefinedColorableGraph copy = G.shallowCopy();
      Callable<NetWorthSolution> callable = new Callable<NetWorthSolution>() {
        @Override
        public NetWorthSolution call() throws Exception {
          for (int u : copy.getAllNodes())
            copy.paintNode(u, random.nextInt(k));

          NetWorthSolution candidate = explorationStep(copy, alpha, k);
          return candidate;
        }
      };

      futures.add(service.submit(callable));
    }
    // The queued colorings still run; the threads end once they are done.
    service.shutdown();

    // Results are read in submission order. get() blocks until that task finishes, and a task
    // failure surfaces as ExecutionException.
    for (Future<NetWorthSolution> candidate : futures) {
      if (candidate.get().getNetWorth() > bestTree.getNetWorth())
        bestTree = candidate.get();
    }

    return bestTree;
  }
  
  public static NetWorthSolution mostAnomalousSubgraphIterParallel(RefinedColorableGraph G,
	      double alpha, int k, int repeat) throws InterruptedException, ExecutionException {
	  
	    Random random = new Random();

	    if (printStatements)
	      System.out.println(repeat + " colorings will be evaluated");
	    if (printStatements)
	      System.out.println("k = " + k);
	    // get any node with the highest prize
	    int maxPrizeNode = 0;
	    for (int u : G.getAllNodes()) {
	      if (!G.hasNode(maxPrizeNode))
	        maxPrizeNode = u;
	      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
	        maxPrizeNode = u;
	    }
	    double maxPrize = G.getPrize(maxPrizeNode);

	    NetWorthSolution bestTree = new NetWorthSolution(maxPrizeNode, maxPrize);

	    int threads = Runtime.getRuntime().availableProcessors();
	    ExecutorService service = Executors.newFixedThreadPool(threads);

	    ArrayList<Future<NetWorthSolution>> futures = new ArrayList<Future<NetWorthSolution>>();
	    for (int i = 0; i < repeat; i++) {

	      // each coloring is painted on its own copy of the graph
	      final RefinedColorableGraph copy = G.shallowCopy();
	      Callable<NetWorthSolution> callable = new Callable<NetWorthSolution>() {
	        @Override
	        public NetWorthSolution call() throws Exception {
	          for (int u : copy.getAllNodes())
	            copy.paintNode(u, random.nextInt(k));

	          NetWorthSolution candidate = explorationStep(copy, alpha, k);
	          return candidate;
	        }
	      };

	      futures.add(service.submit(callable));
	    }
	    service.shutdown();

	    for (Future<NetWorthSolution> candidate : futures) {
	      if (candidate.get().getNetWorth() > bestTree.getNetWorth()){
	    	bestTree = candidate.get();
	      }
	    }
	    return bestTree;
	  }

  public static double[] mostAnomalousSubgraphParallelIterations(RefinedColorableGraph G,
      double alpha, int k, double epsilon) throws InterruptedException, ExecutionException {
    Random random = new Random();
    int repeat = (int) Math.round(Math.exp(k) * Math.log(1.0 / epsilon));
    if (printStatements)
      System.out.println(repeat + " colorings will be evaluated");

    if (printStatements)
      System.out.println("k = " + k);
    // get any node with the highest prize
    int maxPrizeNode = 0;
    for (int u : G.getAllNodes()) {
      if (!G.hasNode(maxPrizeNode))
        maxPrizeNode = u;
      else if (G.getPrize(u) > G.getPrize(maxPrizeNode))
        maxPrizeNode = u;
    }

    int threads = Runtime.getRuntime().availableProcessors();
    ExecutorService service = Executors.newFixedThreadPool(threads);

    ArrayList<Future<NetWorthSolution>> futures = new ArrayList<Future<NetWorthSolution>>();
    for (int i = 0; i < repeat; i++) {

      // each coloring is painted on its own copy of the graph
      final RefinedColorableGraph copy = G.shallowCopy();
      Callable<NetWorthSolution> callable = new Callable<NetWorthSolution>() {
        @Override
        public NetWorthSolution call() throws Exception {
          for (int u : copy.getAllNodes())
            copy.paintNode(u, random.nextInt(k));

          NetWorthSolution candidate = explorationStep(copy, alpha, k);
          return candidate;
        }
      };

      futures.add(service.submit(callable));
    }
    service.shutdown();

    // best net worth seen up to each coloring
    double[] bestSolutionAt = new double[repeat];
    int index = 0;
    // Running maximum over the colorings in submission order: scores 3, 1, 5 give 3, 3, 5. repeat
    // = 0 gives an empty array. The single best node is not included as a floor.
    for (Future<NetWorthSolution> candidate : futures) {
      if (index == 0)
        bestSolutionAt[0] = candidate.get().getNetWorth();

      else
        bestSolutionAt[index] = Math.max(candidate.get().getNetWorth(), bestSolutionAt[index - 1]);

      index++;
    }

    return bestSolutionAt;
  }
}
