/*
 * Calls Experiments.main with one operation name after another and checks the printed lines or
 * written files against the planted cluster 5, 6, 9, 10 of the 4x4 grids from TestGraphs. A shared
 * temporary directory holds the p-value grid, the count grid, and a refined grid. The refined grid
 * is written once by run-refinement before all tests, and the partition, parametric and sizeable
 * operations read it. The last test calls the precision, recall and accuracy helpers directly on
 * small sets.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimero.common.Graph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExperimentsTest {

	@TempDir
	static Path dir;

	static String pValues;
	static String counts;
	static String refined;

	@BeforeAll
	static void writeGraphs() throws Exception {
		pValues = TestGraphs.pValues(dir).toString();
		counts = TestGraphs.counts(dir).toString();
		refined = dir.resolve("refined-grid.apdm").toString();
		// This writes refined-grid.apdm; the run-refinement test writes to refined.apdm, so this
		// shared file is never overwritten.
		run("run-refinement", pValues, refined);
	}

	/**
	 * Returns what Experiments.main prints. Exceptions thrown by main pass straight through, which
	 * the assertThrows tests rely on.
	 */
	private static String run(String... args) throws Exception {
		return TestGraphs.stdout(() -> Experiments.main(args));
	}

	@Test
	void waterMeasuresThePredictionAgainstTheTrueSubgraph() throws Exception {
		String printed = run("water", pValues, "3", "10");
		// The four 1.0 values hold because the predicted set equals the true set. The score is
		// recomputed with NPSS.BJ, so the printed double must match it exactly.
		assertTrue(printed.contains("pvalues.apdm,1.0,1.0,1.0,1.0," + NPSS.BJ(0.15, 4, 4) + ","), printed);
		assertTrue(printed.contains("True set: [5, 6, 9, 10]\nPred set: [5, 6, 9, 10]"), printed);
	}

	@Test
	void runPrintsScoreAndPredictedSet() throws Exception {
		String printed = run("run", pValues, "3", "10");
		assertTrue(printed.contains("pvalues.apdm," + NPSS.BJ(0.15, 4, 4) + ","), printed);
		assertTrue(printed.contains("Pred set: [5, 6, 9, 10]"), printed);
	}

	@Test
	void refineStatsCountsNodesBeforeAndAfterRefinement() throws Exception {
		// 13 = 16 - 4 + 1: the four cluster nodes merge into one super node and the other 12 nodes
		// stay single.
		assertEquals(pValues + " 16 4 13 1\n", run("refine-stats", pValues));
		// with l = 0.5 the cluster also takes in neighbors
		assertTrue(run("refine-stats", pValues, "0.5").matches(".* 16 4 [0-9] 1\n"));
	}

	@Test
	void refineNoiseStatsSplitsTheTrueSubgraph() throws Exception {
		// The whole output is compared, so the message text must match character for character.
		assertEquals("True set is split into 1 components.\nLenghts are 4\n", run("refine-noise-stats", pValues));
	}

	@Test
	void runRefinementWritesRefinedGraphAndMap() throws Exception {
		String out = dir.resolve("refined.apdm").toString();
		// 20 = 24 grid edges minus the 4 inside the cluster. Each of the 8 nodes around the
		// cluster touches it by a single edge, so no two edges collapse into one.
		assertTrue(run("run-refinement", pValues, out).contains("After refinement, G has 13 nodes and 20 edges"));

		Graph refined = (Graph) new APDM_Reader().read(out)[0];
		assertEquals(13, refined.size());
		assertEquals(20, refined.numberOfEdges());
		// Super node 0 holds the cluster, and its prize 4.0 counts its four anomalous members.
		assertEquals(4.0, refined.getPrize(0));
		// a second run writes the map anew
		run("run-refinement", pValues, out);
		// Each map line is a super node id followed by its original member nodes.
		List<String> map = Files.readAllLines(Path.of(out + ".map"));
		assertEquals(13, map.size());
		assertEquals("0 5 6 9 10", map.get(0));
	}

	@Test
	void makeBallsWritesEgoNetworksAndMap() throws Exception {
		String prefix = dir.resolve("ball").toString();
		// The last argument, 1, is the number of nodes to build ego networks for.
		assertTrue(run("make-balls", pValues, prefix, "1").contains("Making ego networks for 1 nodes"));

		// the cluster's super node and its eight neighbors
		Graph ball = (Graph) new APDM_Reader().read(prefix + "-0.apdm")[0];
		assertEquals(9, ball.size());
		assertEquals(4.0, ball.getPrize(0));
		List<String> map = Files.readAllLines(Path.of(prefix + ".map"));
		assertEquals(1, map.size());
		// The single map line has 10 space-separated fields, one more than the 9 nodes of the
		// ball.
		assertEquals(10, map.get(0).split(" ").length);
	}

	@Test
	void runPartitionBestLineIsTheClusterSuperNode() throws Exception {
		assertBestLineIsTheClusterSuperNode("run-partition");
	}

	@Test
	void runParametricBestLineIsTheClusterSuperNode() throws Exception {
		assertBestLineIsTheClusterSuperNode("run-parametric");
	}

	/** On the refined grid, super node 0 holds the cluster and the others hold no anomalous node. */
	private void assertBestLineIsTheClusterSuperNode(String operation) throws Exception {
		String prefix = dir.resolve(operation).toString();
		run(operation, refined, prefix, "3", "10");
		// Keeps the line with the largest final number. On a tie the earlier line stays, because
		// only a strictly larger score replaces it.
		String best = null;
		for (String line : Files.readAllLines(Path.of(prefix + ".out"))) {
			if (best == null || score(line) > score(best)) {
				best = line;
			}
		}
		// The best line must be super node 0 followed by its score.
		assertTrue(best.matches("0 [0-9.]+"), best);
	}

	/**
	 * The score is the text after the last space, so the id before it never affects parsing.
	 */
	private static double score(String line) {
		return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
	}

	@Test
	void runParametricMergePrintsScoreAndPredictedSet() throws Exception {
		String printed = run("run-parametric-merge", pValues, "3", "10", "0.5", "3");
		// Cluster node 5 is listed with its p-value 0.01 as prize and color 0.
		assertTrue(printed.contains("Node: 5  Prize: 0.01  Color: 0"), printed);
		assertTrue(printed.matches("(?s).*pvalues\\.apdm,[0-9.]+,[0-9.]+\nPred set: \\[.*"), printed);
	}

	@Test
	void runParametricExtendedScoresWithGeneratedAndReadNullDistribution() throws Exception {
		String printed = run("run-parametric-extended", counts, "3", "30", "10", "1", "5", "0.5", "2");
		assertTrue(printed.contains("Pred set: ["), printed);
		assertTrue(printed.contains("A null distribution of 5 will be generated"), printed);
		// 18 is the length of "Null distribution\n". What follows is one score per line, five in
		// all.
		String nulls = printed.substring(printed.indexOf("Null distribution\n") + 18);
		assertEquals(5, nulls.split("\n").length, nulls);

		Path nullFile = TestGraphs.write(dir, "kulldorff-null.txt", nulls);
		// The same call with the file path in place of the count 5, so the scores are loaded
		// instead of generated.
		printed = run("run-parametric-extended", counts, "3", "30", "10", "1", nullFile.toString(), "0.5", "2");
		assertTrue(printed.contains("Null scores will be loaded from " + nullFile), printed);
		assertTrue(printed.contains("p-value: "), printed);
	}

	@Test
	void runParametricExtendedWithoutLDeltaFindsTheCluster() throws Exception {
		String printed = run("run-parametric-extended", counts, "3", "30", "10", "1", "5");
		assertTrue(printed.contains("Pred set: [5, 6, 9, 10]\n"), printed);
		assertTrue(printed.contains("p-value: "), printed);
		// a MAXSIZE below K still gives each node a unit of size
		printed = run("run-parametric-extended", counts, "3", "2", "10", "1", "5");
		assertTrue(printed.contains("Pred set: [5, 6, 9, 10]\n"), printed);
	}

	@Test
	void runParametricExtendedStopsOnMoreObservedThanBaseline() throws Exception {
		// Node 7 has 60 observed against a baseline of 50; every other node has 5 against 50.
		String graph = TestGraphs.grid(dir, "over.apdm", "NodeID Observed Baseline", u -> u == 7 ? "60 50" : "5 50").toString();
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> run("run-parametric-extended", graph, "3", "30"));
		assertTrue(e.getMessage().startsWith("Error in node 7.\nObserved counts must be lower than baseline counts."), e.getMessage());
	}

	@Test
	void runSizeablePrintsTheClusterSuperNode() throws Exception {
		String printed = run("run-sizeable", refined, "3", "10");
		// The last line is the file name, two numbers, and super node 0, which holds the cluster
		// on the refined grid.
		assertTrue(printed.matches("(?s).*\n" + refined + ",[0-9.]+,[0-9.]+,0\n"), printed);
	}

	@Test
	void runSizeableEpsilonPrintsTheClusterSuperNodeAndMemory() throws Exception {
		String printed = run("run-sizeable-eps", refined, "2", "0.5");
		String last = printed.substring(printed.lastIndexOf(refined));
		assertTrue(last.matches(".*,[0-9.]+,0\n"), last);
		// The third comma-separated field must parse as a positive long.
		assertTrue(Long.parseLong(last.split(",")[2]) > 0, last);
		assertTrue(printed.contains("Size of decision table: "), printed);
	}

	@Test
	void unknownOperationIsReported() throws Exception {
		// An unknown operation name only prints this exact text and throws nothing.
		assertEquals("Unrecogized option nope\n", run("nope"));
	}

	@Test
	void precisionRecallAndAccuracyCompareSets() {
		Set<Integer> truth = Set.of(1, 2, 3);
		Set<Integer> predicted = Set.of(2, 3, 4, 5);
		// Truth {1, 2, 3} against prediction {2, 3, 4, 5}: 2 shared of 4 predicted gives precision
		// 0.5, 2 of 3 true gives recall 2/3, and 2 of the 5 in the union gives accuracy 0.4.
		assertEquals(0.5, Experiments.precision(truth, predicted));
		assertEquals(2.0 / 3, Experiments.recall(truth, predicted));
		assertEquals(0.4, Experiments.accuracy(truth, predicted));
		// An empty prediction gives precision 0 rather than 0/0, and an empty truth gives recall
		// 1.
		assertEquals(0.0, Experiments.precision(truth, Set.of()));
		assertEquals(1.0, Experiments.recall(Set.of(), predicted));
	}
}
