/*
 * Checks ego networks on a six-node path and on its refined graph, and checks that relabeling
 * follows the given node order.
 */
package com.mimero.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimero.scanstats.RefinedColorableGraph;

import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphUtilsTest {

	@Test
	void egoNetworkHoldsTheNodesWithinTheRadius() {
		ColorableGraph path = new ColorableGraph();
		for (int u = 0; u < 6; u++) {
			// Nodes 0 and 1 have prize 0.01, which is under the 0.05 threshold used below, so only
			// they are anomalous.
			path.addNode(u, u == 0 || u == 1 ? 0.01 : 0.5);
		}
		for (int u = 0; u < 5; u++) {
			path.addEdge(u, u + 1, 1.0);
		}
		assertEquals(Set.of(3), GraphUtils.egoNetwork(path, 3, 0).getAllNodes());
		// Radius 2 from node 3 reaches nodes 1 to 5 and keeps the four path edges among them.
		Graph ball = GraphUtils.egoNetwork(path, 3, 2);
		assertEquals(Set.of(1, 2, 3, 4, 5), ball.getAllNodes());
		assertEquals(4, ball.numberOfEdges());

		// the refined path: {0, 1} is super node 0, then 2 to 5 on their own
		RefinedColorableGraph refined = new RefinedColorableGraph(path, 0.05);
		// One hop from super node 0 adds its single refined neighbor, so the ball has two nodes;
		// the ball keeps the refined type and still maps super node 0 to its members.
		Graph refinedBall = GraphUtils.egoNetwork(refined, 0, 1);
		assertTrue(refinedBall instanceof RefinedColorableGraph);
		assertEquals(Set.of(0, 1), ((RefinedColorableGraph) refinedBall).getSuperNode(0));
		assertEquals(2, refinedBall.size());
	}

	@Test
	void normalizedLabelsFollowTheGivenOrder() {
		Graph G = new Graph();
		G.addNode(7, 0.7);
		G.addNode(3, 0.3);
		G.addNode(5, 0.5);
		G.addEdge(7, 3, 2.0);
		G.addEdge(3, 5, 4.0);

		// Old node 5 becomes 0, 7 becomes 1 and 3 becomes 2, so edge 7-3 is read as 1-2 and edge
		// 3-5 as 2-0.
		Graph normalized = GraphUtils.normalizeNodeLabels(G, new int[] { 5, 7, 3 });
		assertEquals(Set.of(0, 1, 2), normalized.getAllNodes());
		assertEquals(0.5, normalized.getPrize(0));
		assertEquals(0.7, normalized.getPrize(1));
		assertEquals(0.3, normalized.getPrize(2));
		assertEquals(2.0, normalized.getWeight(1, 2));
		assertEquals(4.0, normalized.getWeight(2, 0));
		assertEquals(2, normalized.numberOfEdges());
	}
}
