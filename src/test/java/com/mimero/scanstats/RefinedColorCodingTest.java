/*
 * Runs three parallel RefinedColorCoding searches on a four-node path, then checks that no thread
 * started during them is still alive. Any thread missing from the snapshot taken beforehand is
 * joined for up to ten seconds, so threads that end a little late still pass.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mimero.common.ColorableGraph;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RefinedColorCodingTest {

	@Test
	void parallelSearchesLeaveNoThreadRunning() throws Exception {
		// the path 0-1-2-3 whose significant nodes are 0 and 1
		ColorableGraph G = new ColorableGraph();
		double[] prizes = { 0.01, 0.02, 0.5, 0.9 };
		for (int u = 0; u < prizes.length; u++) {
			G.addNode(u, prizes[u]);
			if (u > 0) {
				G.addEdge(u - 1, u);
			}
		}
		// The snapshot is taken before any search starts, so only threads created by the searches
		// are checked afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		MacsSolution solution = RefinedColorCoding.colCodeMACSParallel(G, 0.05, 2, 0.1);
		assertEquals(Set.of(0, 1), new HashSet<>(solution.getNodes()));
		RefinedColorCoding.colCodeMACSIterParallel(G, 0.05, 2, 10);
		// This entry point takes a graph already refined at 0.05 instead of the raw path.
		RefinedColorCoding.mostAnomalousSubgraphParallelIterations(new RefinedColorableGraph(G, 0.05), 0.05, 2, 0.1);

		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(10000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}
}
