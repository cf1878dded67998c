/*
 * Runs SizeableColorCodingExtended.colCodeMACSIter on a six-node path whose nodes 1 and 2 have
 * prize 4 and the rest 0. One call uses a uniform demographic array with 5, the other an uneven
 * array with 1.0. Both must return six non-null solutions whose best is {1, 2}. The predicate
 * passed in lets a super node form only from nodes of equal prize.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mimero.common.ColorableSizeableGraph;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class SizeableColorCodingExtendedTest {

	/**
	 * The path 0-1-2-3-4-5 of size 4 nodes; the planted cluster 1, 2 is all anomalous (prize 4),
	 * the other nodes have none.
	 */
	private static ColorableSizeableGraph path() {
		ColorableSizeableGraph G = new ColorableSizeableGraph();
		for (int u = 0; u < 6; u++) {
			G.addNode(u, u == 1 || u == 2 ? 4.0 : 0.0, 4);
		}
		for (int u = 0; u < 5; u++) {
			G.addEdge(u, u + 1);
		}
		return G;
	}

	/** A super node only holds nodes of the same prize: {1, 2}, {0} and {3, 4, 5}. */
	private static Predicate<Iterable<Integer>> samePrize(ColorableSizeableGraph G) {
		// distinct().count() == 1 holds only when every prize in the group is equal. An empty
		// group counts 0 and is rejected.
		return nodes -> StreamSupport.stream(nodes.spliterator(), false).mapToDouble(G::getPrize).distinct().count() == 1;
	}

	private static void assertClusterScoresHighest(MacsSolution[] solutions) {
		assertEquals(6, solutions.length);
		MacsSolution best = solutions[0];
		for (MacsSolution solution : solutions) {
			assertNotNull(solution);
			best = solution.getAnomalyScore() > best.getAnomalyScore() ? solution : best;
		}
		assertEquals(Set.of(1, 2), new HashSet<>(best.getNodes()));
		// Both forms must reach the same score, 8 ln 10, whichever demographic array is given.
		assertEquals(8 * Math.log(10), best.getAnomalyScore(), 1e-9);
		// solutions[1] must already hold the best score, so the cluster is expected at entry 1.
		assertEquals(best.getAnomalyScore(), solutions[1].getAnomalyScore());
	}

	@Test
	void quadraticFormFindsThePlantedCluster() {
		ColorableSizeableGraph G = path();
		double[] demographic = { 1, 1, 1, 1, 1, 1 };
		assertClusterScoresHighest(SizeableColorCodingExtended.colCodeMACSIter(G, demographic, samePrize(G), 0.1, 3, 5, 10));
	}

	@Test
	void deltaFormFindsThePlantedCluster() {
		ColorableSizeableGraph G = path();
		// Unlike the quadratic form, the uneven entries here check that the cluster still wins
		// when the demographic values differ.
		double[] demographic = { 2, 1, 3, 1, 1, 1 };
		assertClusterScoresHighest(SizeableColorCodingExtended.colCodeMACSIter(G, demographic, samePrize(G), 0.1, 3, 1.0, 10));
	}
}
