package com.mimero.scanstats;

import com.mimero.common.Edge;
import com.mimero.common.Graph;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

/**
 * Writes a graph in the APDM format that APDM_Reader reads.
 */
public class APDM_Writer {

	/**
	 * @param file         APDM file to write
	 * @param G            graph whose prizes are the node weights
	 * @param trueSubGraph nodes of the true subgraph, whose edges in G make SECTION4; null writes
	 *                     none
	 * @param dataSource   text of the dataSource line
	 * @throws IOException
	 */
	public void write(String file, Graph G, Set<Integer> trueSubGraph, String dataSource) throws IOException {
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			out.write("SECTION1 (General Information)\n");
			out.write("numNodes = " + G.size() + "\n");
			out.write("numEdges = " + G.numberOfEdges() + "\n");
			out.write("usedAlgorithm = NULL\n");
			out.write("dataSource = " + dataSource + "\n");
			out.write("END\n");
			out.write("SECTION2 (Nodes Information)\n");
			out.write("NodeID Weight\n");
			for (int u : G.getAllNodes()) {
				out.write(u + " " + G.getPrize(u) + "\n");
			}
			out.write("END\n");
			out.write("SECTION3 (Edges Information)\n");
			out.write("EndPoint0 EndPoint1 Weight\n");
			for (Edge e : G.getAllEdges()) {
				out.write(e.getU() + " " + e.getV() + " " + e.getWeight() + "\n");
			}
			out.write("END\n");
			out.write("SECTION4 (TrueSubGraph Information)\n");
			out.write("EndPoint0 EndPoint1 Weight\n");
			if (trueSubGraph != null) {
				for (Edge e : G.getAllEdges()) {
					if (trueSubGraph.contains(e.getU()) && trueSubGraph.contains(e.getV())) {
						out.write(e.getU() + " " + e.getV() + " " + e.getWeight() + "\n");
					}
				}
			}
			out.write("END\n");
		}
	}
}
