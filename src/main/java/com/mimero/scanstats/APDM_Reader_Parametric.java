package com.mimero.scanstats;

import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Graph;

import java.text.ParseException;

/**
 * Reads an APDM file whose SECTION2 lines are "NodeID Observed Baseline" into a
 * ColorableSizeableGraph: the observed count is the prize of a node, the baseline (expected)
 * count its size.
 */
public class APDM_Reader_Parametric extends APDM_Reader {

	@Override
	protected Graph newGraph() {
		return new ColorableSizeableGraph();
	}

	@Override
	protected void addNode(Graph G, String[] tokens, String file, int lineNumber, String line) throws ParseException {
		if (tokens.length != 3) {
			throw malformed(file, lineNumber, line);
		}
		((ColorableSizeableGraph) G).addNode(Integer.parseInt(tokens[0]), Double.parseDouble(tokens[1]),
				Integer.parseInt(tokens[2]));
	}
}
