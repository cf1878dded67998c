/*
 * Drives ExpectationBasedPoissonScan.main on the 4x4 Poisson grid from TestGraphs. It reads both
 * what the scan prints and the .out and -null.txt files it writes under the temporary directory.
 * The first test generates a null distribution and then reads it back with -nf. The second parses
 * the Subgraph lines of the .out file to compare the clusters found with overlap 0 and overlap 1.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The options of ExpectationBasedPoissonScan are static: the run that generates the null
// distribution goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExpectationBasedPoissonScanTest {

	/**
	 * JUnit fills this instance field for each test method, and both ordered tests write
	 * poisson.apdm into it anew.
	 */
	@TempDir
	Path dir;

	@Test
	@Order(1)
	void scanRanksClustersAndWritesNullDistribution() throws Exception {
		String graph = TestGraphs.poisson(dir).toString();
		String prefix = dir.resolve("scan").toString();
		String printed = TestGraphs.stdout(() -> ExpectationBasedPoissonScan.main(
				new String[] { graph, "-k", "3", "-iter", "10", "-n", "2", "-ns", "20", "-out", prefix }));

		assertTrue(printed.contains("Graph has 16 nodes and 24 edges"), printed);
		// the cluster: 60 cases where 20 are expected
		assertTrue(printed.contains("Cluster 1\nSubgraph: [5, 6, 9, 10]\nLog-likelihood score: " + (60 * Math.log(3) - 40)), printed);
		assertTrue(printed.contains("Population: 20\nObserved cases: 60\nExpected cases: 20.0\nObserved / expected: 3.0"), printed);
		assertTrue(Files.readString(Path.of(prefix + ".out")).contains("Subgraph: [5, 6, 9, 10]"));
		// With -ns 20 the null file holds one score per line, so it has 20 lines.
		assertEquals(20, Files.readAllLines(Path.of(prefix + "-null.txt")).size());

		// The second run uses the file written above through -nf instead of generating scores, and
		// it writes to the same prefix again.
		printed = TestGraphs.stdout(() -> ExpectationBasedPoissonScan.main(
				new String[] { graph, "-k", "3", "-iter", "10", "-nf", prefix + "-null.txt", "-out", prefix }));
		assertTrue(printed.contains("Reading null scores from " + prefix + "-null.txt"), printed);
	}

	@Test
	@Order(2)
	void overlapBoundsTheSharedNodesOfClusters() throws Exception {
		String graph = TestGraphs.poisson(dir).toString();
		// Passing this one-score file through -nf makes both overlap runs read it rather than
		// generate a null distribution.
		String nulls = TestGraphs.write(dir, "null.txt", "1.0\n").toString();

		// With overlap 0, no two reported clusters may share a node.
		List<Set<Integer>> disjoint = clusters(graph, nulls, "0");
		assertFalse(disjoint.isEmpty());
		for (int i = 0; i < disjoint.size(); i++) {
			for (int j = i + 1; j < disjoint.size(); j++) {
				assertTrue(Collections.disjoint(disjoint.get(i), disjoint.get(j)), disjoint.toString());
			}
		}
		// With overlap 1, the run reports as many clusters as -n asks for, which is 4.
		assertEquals(4, clusters(graph, nulls, "1").size());
	}

	/**
	 * Runs the scan quietly (-q) with the given overlap and reads each cluster back from the
	 * Subgraph lines of overlap.out. Each call overwrites that file.
	 */
	private List<Set<Integer>> clusters(String graph, String nulls, String overlap) throws Exception {
		String prefix = dir.resolve("overlap").toString();
		ExpectationBasedPoissonScan.main(new String[] { graph, "-k", "3", "-iter", "10", "-n", "4", "-overlap", overlap,
				"-nf", nulls, "-out", prefix, "-q" });
		List<Set<Integer>> clusters = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(prefix + ".out"))) {
			if (line.startsWith("Subgraph: [")) {
				Set<Integer> nodes = new HashSet<>();
				// Skips the 11 characters of "Subgraph: [" and the closing bracket, then splits on
				// ", ". For example, "Subgraph: [5, 6, 9, 10]" gives {5, 6, 9, 10}.
				for (String node : line.substring(11, line.length() - 1).split(", ")) {
					nodes.add(Integer.parseInt(node));
				}
				clusters.add(nodes);
			}
		}
		return clusters;
	}

	@Test
	void negativeCountStops() throws Exception {
		// Node 2 gets -1 observed and 5 expected; every other node gets 5 and 5.
		Path graph = TestGraphs.grid(dir, "bad.apdm", "NodeID Observed Baseline", u -> u == 2 ? "-1 5" : "5 5");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ExpectationBasedPoissonScan.main(new String[] { graph.toString(), "-q" }));
		// The message must name the offending node before stating the rule.
		assertTrue(e.getMessage().startsWith("Error in node 2.\nObserved and expected counts must be non-negative"), e.getMessage());
	}
}
