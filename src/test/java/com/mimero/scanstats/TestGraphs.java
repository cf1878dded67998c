package com.mimero.scanstats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.IntFunction;

/**
 * Writes the APDM files of the tests: a 4x4 grid whose planted cluster is nodes 5, 6, 9 and 10,
 * with the cluster's edges as the true subgraph.
 */
public final class TestGraphs {

	public static final Set<Integer> CLUSTER = Set.of(5, 6, 9, 10);

	public interface Main {
		void run() throws Exception;
	}

	public static Path write(Path dir, String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text);
	}

	/**
	 * @param columns the column names of SECTION2
	 * @param weights the SECTION2 columns after the id of each node
	 */
	public static Path grid(Path dir, String name, String columns, IntFunction<String> weights) throws IOException {
		StringBuilder text = new StringBuilder("SECTION1 (General Information)\nnumNodes = 16\nEND\n");
		text.append("SECTION2 (Nodes Information)\n").append(columns).append('\n');
		for (int u = 0; u < 16; u++) {
			text.append(u).append(' ').append(weights.apply(u)).append('\n');
		}
		text.append("END\nSECTION3 (Edges Information)\nEndPoint0 EndPoint1 Weight\n");
		StringBuilder truth = new StringBuilder();
		for (int u = 0; u < 16; u++) {
			for (int v : new int[] { u + 1, u + 4 }) {
				if (v < 16 && (v == u + 4 || v % 4 != 0)) {
					String edge = u + " " + v + " 1.0\n";
					text.append(edge);
					if (CLUSTER.contains(u) && CLUSTER.contains(v)) {
						truth.append(edge);
					}
				}
			}
		}
		text.append("END\nSECTION4 (TrueSubGraph Information)\nEndPoint0 EndPoint1 Weight\n").append(truth).append("END\n");
		return write(dir, name, text.toString());
	}

	/** p-values: 0.01 in the cluster, 0.3 to 0.9 elsewhere */
	public static Path pValues(Path dir) throws IOException {
		return grid(dir, "pvalues.apdm", "NodeID Weight", u -> CLUSTER.contains(u) ? "0.01" : "" + (0.3 + u % 7 / 10.0));
	}

	/** observed counts at most the baseline 50, at rate 0.5 in the cluster and 0.1 elsewhere */
	public static Path counts(Path dir) throws IOException {
		return grid(dir, "counts.apdm", "NodeID Observed Baseline", u -> (CLUSTER.contains(u) ? 25 : 5) + " 50");
	}

	/** observed counts three times the expected 5 in the cluster, as expected elsewhere */
	public static Path poisson(Path dir) throws IOException {
		return grid(dir, "poisson.apdm", "NodeID Observed Baseline", u -> (CLUSTER.contains(u) ? 15 : 5) + " 5");
	}

	/** What main prints to standard output */
	public static String stdout(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
