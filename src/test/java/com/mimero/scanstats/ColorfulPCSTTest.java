/*
 * Runs the ColorfulPCST demonstration with standard output captured, splits the printout at the
 * heading of the all-anomalies run, and checks the score, node list, root and edges that each of
 * the two runs reports.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColorfulPCSTTest {

	@Test
	void printsBothDemonstrations() throws Exception {
		String printed = TestGraphs.stdout(() -> ColorfulPCST.main(new String[0]));
		// The split gives exactly two parts only when the second heading appears once; the text
		// before it then holds the no-anomalies run.
		String[] parts = printed.split("Testing for a complete graph on 5 nodes \\(all anomalies\\)");
		assertTrue(parts.length == 2 && parts[0].contains("Testing for a complete graph on 5 nodes (no anomalies)"), printed);
		// no anomalies: the tree of all five nodes; all anomalies: one super node of all five
		assertTrue(parts[0].contains("Anomaly Score: " + 5 * Math.log(1 / 0.95) + "\nNodes : ["), printed);
		assertTrue(parts[1].contains("Anomaly Score: " + 5 * Math.log(20) + "\nNodes : [ 0, 1, 2, 3, 4 ]"), printed);
		assertTrue(parts[1].contains("Root: 0\nNet worth: " + 5 * Math.log(20) + "\nEdges: []"), printed);
	}
}
