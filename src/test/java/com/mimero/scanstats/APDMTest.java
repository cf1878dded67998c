/*
 * Reads APDM files through both readers and checks the graph, the true-subgraph nodes and the
 * errors, then writes a graph and reads it back. Inputs come from the TestGraphs helpers, whose
 * p-value file has 16 nodes and 24 edges, and from HEAD, a small file with no SECTION4.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Graph;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class APDMTest {

	@TempDir
	Path dir;

	private static final String HEAD = "SECTION1 (General Information)\nnumNodes = 3\nEND\n\n"
			+ "SECTION2 (Nodes Information)\nNodeID Weight\n0 0.01\n1 0.5\n# a comment\n2 0.9\nEND\n"
			+ "SECTION3 (Edges Information)\nEndPoint0 EndPoint1 Weight\n0 1 1.0\n1 2 2.5\nEND\n";

	@Test
	void readsGraphAndTrueSubgraph() throws Exception {
		Object[] read = new APDM_Reader().read(TestGraphs.pValues(dir).toString());
		Graph G = (Graph) read[0];
		assertEquals(16, G.size());
		assertEquals(24, G.numberOfEdges());
		assertEquals(0.01, G.getPrize(5));
		assertEquals(1.0, G.getWeight(5, 9));
		assertEquals(TestGraphs.CLUSTER, read[1]);

		Object[] small = new APDM_Reader().read(TestGraphs.write(dir, "small.apdm", HEAD).toString());
		assertEquals(2.5, ((Graph) small[0]).getWeight(2, 1));
		// Without a SECTION4 the true subgraph comes back as an empty set rather than null.
		assertEquals(Set.of(), small[1]);
	}

	@Test
	void malformedLineOrMissingFileStops() throws Exception {
		// Integer.parseInt fails on "two", and the reader turns this into a ParseException whose
		// error offset is the line number.
		Path bad = TestGraphs.write(dir, "bad.apdm", HEAD.replace("1 2 2.5", "1 two 2.5"));
		ParseException e = assertThrows(ParseException.class, () -> new APDM_Reader().read(bad.toString()));
		assertEquals(15, e.getErrorOffset());
		assertTrue(e.getMessage().contains("line 15"), e.getMessage());

		// a p-value line where a counts line is expected
		Path pValues = TestGraphs.pValues(dir);
		// The parametric reader needs three values on each node line, so the two-value p-value
		// lines fail.
		assertThrows(ParseException.class, () -> new APDM_Reader_Parametric().read(pValues.toString()));
		assertThrows(FileNotFoundException.class, () -> new APDM_Reader().read(dir.resolve("none.apdm").toString()));
	}

	@Test
	void parametricReaderTakesObservedAsPrizeAndBaselineAsSize() throws Exception {
		Object[] read = new APDM_Reader_Parametric().read(TestGraphs.counts(dir).toString());
		ColorableSizeableGraph G = (ColorableSizeableGraph) read[0];
		assertEquals(25.0, G.getPrize(5));
		assertEquals(5.0, G.getPrize(0));
		assertEquals(50, G.getSize(0));
		assertEquals(24, G.numberOfEdges());
		assertEquals(TestGraphs.CLUSTER, read[1]);
	}

	@Test
	void writtenGraphReadsBackTheSame() throws Exception {
		Graph G = (Graph) new APDM_Reader().read(TestGraphs.pValues(dir).toString())[0];
		// Changing one weight shows that the file holds G's current weights and not only the ones
		// first read.
		G.setWeight(0, 1, 0.25);
		String file = dir.resolve("written.apdm").toString();
		// A null true subgraph writes an empty SECTION4, so the set read back is empty.
		new APDM_Writer().write(file, G, null, "test");

		Object[] read = new APDM_Reader().read(file);
		Graph back = (Graph) read[0];
		assertEquals(G.getAllNodes(), back.getAllNodes());
		for (int u : G.getAllNodes()) {
			assertEquals(G.getPrize(u), back.getPrize(u));
			for (int v : G.getNeighbors(u)) {
				assertEquals(G.getWeight(u, v), back.getWeight(u, v));
			}
		}
		assertEquals(G.numberOfEdges(), back.numberOfEdges());
		assertEquals(Set.of(), read[1]);
	}
}
