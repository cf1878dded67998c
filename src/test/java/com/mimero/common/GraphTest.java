/*
 * Checks reading graphs from adjacency lists, edge lists and JSON for each graph class, and that
 * converting and copying keep prizes and edges while a deep copy keeps its own colors. Each test
 * writes its input files into a temporary directory that JUnit supplies.
 */
package com.mimero.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphTest {

	@TempDir
	Path dir;

	@Test
	void readsAdjacencyAndEdgeLists() throws Exception {
		// The asserts fit lines of id, prize and neighbor count, each followed by that many
		// "neighbor,weight" lines: node 1 is given twice and keeps its later prize 0.7, and edge
		// 0-1, listed from both ends, counts once.
		Path adjacency = Files.writeString(dir.resolve("adjacency.txt"), "0,0.5,2\n1,1.5\n2,2.5\n1,0.7,1\n0,1.5\n");
		Graph G = Graph.readAdjacencyList(adjacency.toString());
		assertEquals(Set.of(0, 1, 2), G.getAllNodes());
		assertEquals(0.5, G.getPrize(0));
		assertEquals(0.7, G.getPrize(1));
		assertEquals(2.5, G.getWeight(2, 0));
		assertEquals(2, G.numberOfEdges());

		// An edge line without a third value gets weight 0.0, and a weight reads the same from
		// either end.
		Path edges = Files.writeString(dir.resolve("edges.txt"), "0,1\n1,2,3.5\n");
		G = Graph.readEdgeList(edges.toString());
		assertEquals(0.0, G.getWeight(0, 1));
		assertEquals(3.5, G.getWeight(2, 1));
		assertEquals(2, G.numberOfEdges());

		// A line with four values stops reading with an IllegalStateException that names the line.
		Path bad = Files.writeString(dir.resolve("bad.txt"), "0,1\n0,1,2,3\n");
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Graph.readEdgeList(bad.toString()));
		assertEquals("Invalid line 0,1,2,3", e.getMessage());
	}

	@Test
	void readsEachGraphTypeFromJson() throws Exception {
		// Node 3 has no neighbors yet is still a node, and each of the two edges is listed from
		// both ends.
		String json = "{\"0\":[1,2],\"1\":[0],\"2\":[0],\"3\":[]}";
		Graph[] graphs = { Graph.fromJSONString(json), ColorableGraph.fromJSONString(json),
				ColorableSizeableGraph.fromJSONString(json), ColorableParametricGraph.fromJSONString(json) };
		for (Graph G : graphs) {
			assertEquals(Set.of(0, 1, 2, 3), G.getAllNodes());
			assertEquals(2, G.numberOfEdges());
			assertTrue(G.hasEdge(2, 0));
		}
		((ColorableGraph) graphs[1]).paintNode(3, 2);
		assertEquals(2, ((ColorableGraph) graphs[1]).getColor(3));
		// When the JSON gives only structure, sizes start at 1 and baseline weights at 0.0.
		assertEquals(1, ((ColorableSizeableGraph) graphs[2]).getSize(0));
		assertEquals(0.0, ((ColorableParametricGraph) graphs[3]).getBaselineWeight(1));
	}

	@Test
	void copiesKeepPrizesEdgesAndTheirOwnColors() {
		Graph G = new Graph();
		G.addNode(0, 0.5);
		G.addNode(1, 2.0);
		G.addEdge(0, 1);
		// A parametric graph built from G takes each prize as the observed weight, and its prize
		// reads the same value.
		ColorableParametricGraph parametric = new ColorableParametricGraph(G);
		assertEquals(2.0, parametric.getObservedWeight(1));
		assertEquals(2.0, parametric.getPrize(1));
		assertTrue(parametric.hasEdge(1, 0));

		ColorableGraph colorable = new ColorableGraph(G);
		ColorableGraph copy = colorable.deepCopy();
		// Painting the copy leaves the original's color at 0, so the two graphs do not share
		// colors.
		copy.paintNode(0, 3);
		assertEquals(3, copy.getColor(0));
		assertEquals(0, colorable.getColor(0));
		assertEquals(0.5, copy.getPrize(0));
	}
}
