/*
 * Builds a five-node path with prizes 1, 4, 4, 1, 0. It checks both the parametric recursive
 * color-coding search and the refined graph that search works on.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimero.common.ColorableGraph;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParametricRefinedRecursiveColorCodingTest {

	/** The path 0-1-2-3-4: 1 and 2 merge (8 / sqrt 2), adding 0 or 3 lowers the score. */
	private static ColorableGraph path() {
		ColorableGraph G = new ColorableGraph();
		double[] prizes = { 1, 4, 4, 1, 0 };
		for (int u = 0; u < prizes.length; u++) {
			G.addNode(u, prizes[u]);
		}
		for (int u = 0; u < 4; u++) {
			G.addEdge(u, u + 1);
		}
		return G;
	}

	@Test
	void findsTheHeaviestGroupOfOriginalNodes() {
		MacsSolution solution = ParametricRefinedRecursiveColorCoding.colCodeMACSIter(path(), 3, 10);
		assertEquals(List.of(1, 2), solution.getNodes());
		// (4 + 4) / sqrt 2 is about 5.66. Adding node 0 would give 9 / sqrt 3, about 5.20, which
		// is lower.
		assertEquals(8 / Math.sqrt(2), solution.getAnomalyScore(), 1e-12);
	}

	@Test
	void shallowCopyKeepsTheSuperNodesAndHasItsOwnColors() {
		ParametricRefinedColorableGraph refined = new ParametricRefinedColorableGraph(path());
		ParametricRefinedColorableGraph copy = refined.shallowCopy();
		// The copy keeps the refined graph's anomalous list and its super node {1, 2} under id 0.
		assertEquals(List.of(0, 1, 2, 3), copy.getAnomalousNodes());
		assertEquals(Set.of(1, 2), copy.getSuperNode(0));
		// Painting the copy leaves the original's color at 0, so the two graphs do not share
		// colors.
		copy.paintNode(0, 2);
		assertEquals(0, refined.getColor(0));
	}
}
