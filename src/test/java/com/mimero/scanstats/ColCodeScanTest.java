/*
 * Runs ColCodeScan.main on small graphs and checks its printed report, output files, p-values and
 * argument errors. The first ordered test writes a null-score file and reuses it, and the second
 * reads hand-made null scores. The last test starts a separate JVM, so that running with no graph
 * argument can be checked by its exit status and output.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// The options of ColCodeScan are static: the run that generates the null distribution goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColCodeScanTest {

	@TempDir
	Path dir;

	@Test
	@Order(1)
	void scanFindsClusterWritesResultsAndNullDistribution() throws Exception {
		String graph = TestGraphs.pValues(dir).toString();
		String prefix = dir.resolve("scan").toString();
		// This run writes prefix.out and a prefix-null.txt file of 20 lines, and the next two runs
		// read that file back through -nf.
		String printed = TestGraphs.stdout(() -> ColCodeScan.main(
				new String[] { graph, "-k", "3", "-iter", "10", "-n", "2", "-ns", "20", "-out", prefix }));

		assertTrue(printed.contains("Graph has 16 nodes and 24 edges"), printed);
		assertTrue(printed.contains("Number of significant nodes (w(v) <= 0.05): 4"), printed);
		// The expected count 0.2 is 4 nodes times 0.05, and the score equals 4·log(4/0.2) = 4·log
		// 20 for the four-node cluster.
		assertTrue(printed.contains("Cluster 1\nSubgraph: [5, 6, 9, 10]\nLog-likelihood score: " + 4 * Math.log(20)), printed);
		assertTrue(printed.contains("Observed significant nodes: 4\nExpected significant nodes: 0.2"), printed);
		assertTrue(Files.readString(Path.of(prefix + ".out")).contains("Subgraph: [5, 6, 9, 10]"));
		assertEquals(20, Files.readAllLines(Path.of(prefix + "-null.txt")).size());

		printed = TestGraphs.stdout(() -> ColCodeScan.main(
				new String[] { graph, "-k", "3", "-iter", "10", "-nf", prefix + "-null.txt", "-out", prefix }));
		assertTrue(printed.contains("Reading null scores from " + prefix + "-null.txt"), printed);
		assertTrue(printed.contains("Subgraph: [5, 6, 9, 10]"), printed);

		printed = TestGraphs.stdout(() -> ColCodeScan.main(
				new String[] { graph, "-k", "3", "-iter", "10", "-nf", prefix + "-null.txt", "-out", prefix, "-q" }));
		// With -q nothing at all reaches standard output.
		assertEquals("", printed);
	}

	@Test
	@Order(2)
	void pValueIsTheShareOfNullScoresNotBelowTheScore() throws Exception {
		String graph = TestGraphs.pValues(dir).toString();
		// With these four null scores, the asserts below fit (number of null scores at least the
		// score, plus 1) over 5: for 3.5 only 4.0 qualifies, giving 2/5 = 0.4, and for 3.0 both
		// 4.0 and 3.0 qualify, giving 3/5 = 0.6.
		Path nulls = TestGraphs.write(dir, "null.txt", "4.0\n1.0\n3.0\n2.0\n");
		// getPValue is called statically afterwards, so it works on the null scores that this run
		// read.
		ColCodeScan.main(new String[] { graph, "-k", "2", "-iter", "1", "-nf", nulls.toString(), "-out", dir.resolve("p").toString(), "-q" });

		assertEquals(0.2, ColCodeScan.getPValue(5.0), 1e-6);
		assertEquals(0.4, ColCodeScan.getPValue(3.5), 1e-6);
		assertEquals(0.6, ColCodeScan.getPValue(3.0), 1e-6);
		assertEquals(1.0, ColCodeScan.getPValue(0.5), 1e-6);
	}

	@Test
	void weightOutsideUnitIntervalStops() throws Exception {
		// Node 3 gets weight 1.5, outside 0 to 1, which stops the scan with an
		// IllegalArgumentException naming that node.
		Path graph = TestGraphs.grid(dir, "bad.apdm", "NodeID Weight", u -> u == 3 ? "1.5" : "0.5");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> ColCodeScan.main(new String[] { graph.toString(), "-q" }));
		assertTrue(e.getMessage().contains("Error in node 3.\nnode weights must be between 0 and 1."), e.getMessage());
	}

	@Test
	void noGraphFilePrintsHelp() throws Exception {
		// A separate JVM on the same class path runs ColCodeScan with no arguments, so the help
		// text and the exit status 0 can be checked without the test JVM itself exiting.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ColCodeScan.class.getName()).redirectErrorStream(true).start();
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		assertTrue(printed.contains("usage: ColCodeScan graphfile") && printed.contains("-nf,--null-file <NULL FILE>"), printed);
	}
}
