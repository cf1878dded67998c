/*
 * Builds a six-node path of p-values and checks how RefinedColorableGraph groups nodes into super
 * nodes at threshold 0.05, with and without a share l. It also checks how edges, prizes and the
 * anomalous list follow from those groups. Finally, shallowCopy and subGraph must keep the super
 * node sets while colors and prizes stay separate.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimero.common.ColorableGraph;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RefinedColorableGraphTest {

	/** The path 0-1-2-3-4-5 with anomalous (at most 0.05) nodes 0, 2 and 5. */
	private static ColorableGraph path() {
		ColorableGraph G = new ColorableGraph();
		double[] prizes = { 0.01, 0.5, 0.02, 0.6, 0.7, 0.03 };
		for (int u = 0; u < prizes.length; u++) {
			G.addNode(u, prizes[u]);
		}
		for (int u = 0; u + 1 < prizes.length; u++) {
			G.addEdge(u, u + 1, 1.0);
		}
		return G;
	}

	@Test
	void withLOneOnlyAnomalousNeighborsJoin() {
		ColorableGraph G = path();
		// Node 1 drops to 0.04, so 0, 1 and 2 form a run of anomalous nodes that merges into one
		// super node.
		G.setPrize(1, 0.04);
		RefinedColorableGraph refined = new RefinedColorableGraph(G, 0.05);

		// most significant first: {0, 1, 2}, then {5}, then {3} and {4}
		assertEquals(4, refined.size());
		assertEquals(Set.of(0, 1, 2), refined.getSuperNode(0));
		assertEquals(Set.of(5), refined.getSuperNode(1));
		// A prize is the count of anomalous members: 3 for {0, 1, 2}, 1 for {5}, and 0 for {3}.
		assertEquals(3.0, refined.getPrize(0));
		assertEquals(1.0, refined.getPrize(1));
		assertEquals(3, refined.getSuperNodeSize(0));
		assertEquals(List.of(0, 1), refined.getAnomalousNodes());
		assertEquals(Set.of(3), refined.getSuperNode(2));
		assertEquals(0.0, refined.getPrize(2));
		// super nodes are joined, with weight 0, where their members are
		assertTrue(refined.hasEdge(0, 2) && refined.hasEdge(2, 3) && refined.hasEdge(3, 1));
		// {0, 1, 2} and {5} share no original edge.
		assertFalse(refined.hasEdge(0, 1));
		assertEquals(3, refined.numberOfEdges());
		assertEquals(0.0, refined.getWeight(0, 2));
	}

	@Test
	void neighborsJoinWhileTheAnomalousShareStaysAtLeastL() {
		RefinedColorableGraph refined = new RefinedColorableGraph(path(), 0.05, 0.5);

		// 0 takes 1 (1/2), 2 (2/3) and 3 (2/4), but not 4 (2/5); 5 then takes 4 (1/2)
		assertEquals(2, refined.size());
		assertEquals(Set.of(0, 1, 2, 3), refined.getSuperNode(0));
		assertEquals(Set.of(4, 5), refined.getSuperNode(1));
		assertEquals(2.0, refined.getPrize(0));
		assertEquals(1.0, refined.getPrize(1));
		// {0, 1, 2, 3} and {4, 5} meet on the original edge 3-4.
		assertTrue(refined.hasEdge(0, 1));

		// Without l, no non-anomalous neighbor joins, and 0, 2 and 5 are not adjacent, so all six
		// nodes stay single.
		assertEquals(6, new RefinedColorableGraph(path(), 0.05).size());
	}

	@Test
	void shallowCopyRepaintsWithoutTouchingTheOriginal() {
		RefinedColorableGraph refined = new RefinedColorableGraph(path(), 0.05);
		RefinedColorableGraph copy = refined.shallowCopy();
		for (int u : copy.getAllNodes()) {
			copy.paintNode(u, 3);
			copy.setPrize(u, 9.0);
		}
		for (int u : refined.getAllNodes()) {
			assertEquals(0, refined.getColor(u));
			assertEquals(3, copy.getColor(u));
			// assertSame: the copy shares each super node set object with the original.
			assertSame(refined.getSuperNode(u), copy.getSuperNode(u));
		}
		// Super node 0 of the original keeps prize 1.0 after the copy's setPrize calls.
		assertEquals(1.0, refined.getPrize(0));
		assertEquals(refined.numberOfEdges(), copy.numberOfEdges());
	}

	@Test
	void subGraphKeepsIdsPrizesAndMembers() {
		RefinedColorableGraph refined = new RefinedColorableGraph(path(), 0.05, 0.5);
		// Keeps super node 1, {4, 5}, under its id 1 rather than renumbering it.
		RefinedColorableGraph sub = refined.subGraph(Set.of(1));

		assertEquals(Set.of(1), sub.getAllNodes());
		assertEquals(1.0, sub.getPrize(1));
		assertEquals(Set.of(4, 5), sub.getSuperNode(1));
		assertEquals(2, sub.getSuperNodeSize(1));
		assertEquals(List.of(1), sub.getAnomalousNodes());
		// A single kept node has no edges left.
		assertEquals(0, sub.numberOfEdges());
	}
}
