package com.mimero.scanstats;

import com.mimero.common.Graph;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads a graph in the APDM format: SECTION1 holds general information, SECTION2 the nodes
 * ("NodeID Weight"), SECTION3 the edges and SECTION4 the edges of the true subgraph (both
 * "EndPoint0 EndPoint1 Weight"). Each section ends with END, the line after each of SECTION2 to
 * SECTION4 names the columns, and blank lines and lines starting with # are skipped.
 */
public class APDM_Reader {

	/**
	 * @param file APDM file
	 * @return the graph and the set of nodes of the true subgraph (empty when there is none)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ParseException on a malformed line
	 */
	public Object[] read(String file) throws FileNotFoundException, IOException, ParseException {
		Graph G = newGraph();
		Set<Integer> trueSubGraph = new HashSet<Integer>();
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String section = null;
			boolean columnNames = false;
			int lineNumber = 0;
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] tokens = line.split("\\s+");
				if (section == null && tokens[0].startsWith("SECTION")) {
					section = tokens[0];
					// SECTION1 holds "name = value" lines and no column names
					columnNames = !section.equals("SECTION1");
					continue;
				}
				if (section == null) {
					throw malformed(file, lineNumber, line);
				}
				if (line.equals("END")) {
					section = null;
				} else if (columnNames) {
					columnNames = false;
				} else {
					try {
						if (section.equals("SECTION2")) {
							addNode(G, tokens, file, lineNumber, line);
						} else if (section.equals("SECTION3") || section.equals("SECTION4")) {
							if (tokens.length != 3) {
								throw malformed(file, lineNumber, line);
							}
							int u = Integer.parseInt(tokens[0]);
							int v = Integer.parseInt(tokens[1]);
							if (section.equals("SECTION3")) {
								G.addEdge(u, v, Double.parseDouble(tokens[2]));
							} else {
								trueSubGraph.add(u);
								trueSubGraph.add(v);
							}
						}
					} catch (NumberFormatException e) {
						throw malformed(file, lineNumber, line);
					}
				}
			}
		}
		return new Object[] { G, trueSubGraph };
	}

	/**
	 * The graph the nodes and edges are read into.
	 */
	protected Graph newGraph() {
		return new Graph();
	}

	/**
	 * Adds the node of a "NodeID Weight" line, with the weight as its prize.
	 */
	protected void addNode(Graph G, String[] tokens, String file, int lineNumber, String line) throws ParseException {
		if (tokens.length != 2) {
			throw malformed(file, lineNumber, line);
		}
		G.addNode(Integer.parseInt(tokens[0]), Double.parseDouble(tokens[1]));
	}

	protected static ParseException malformed(String file, int lineNumber, String line) {
		return new ParseException(file + ", line " + lineNumber + ": malformed line \"" + line + "\"", lineNumber);
	}
}
