package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimero.common.ColorableSizeableGraph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParametricRefinedColorCodingExtendedTest {

	@Test
	void eachSizeKeepsItsOwnTree() {
		// 0 and 1 have 2 cases of 2 and score best together (baseline 4); 2 to 11, each joined to
		// both, have 3 cases of 10, so a pair with one of them holds more cases at a larger size
		ColorableSizeableGraph G = new ColorableSizeableGraph();
		G.addNode(0, 2.0, 2);
		G.addNode(1, 2.0, 2);
		G.addEdge(0, 1);
		for (int u = 2; u < 12; u++) {
			G.addNode(u, 3.0, 10);
			G.addEdge(0, u);
			G.addEdge(1, u);
		}
		ParametricRefinedColorCodingExtended.setRandomSeed(1);
		List<MacsSolution> best = ParametricRefinedColorCodingExtended.colCodeMACSIterNotRefined(G, 2, 104, 1, 20);
		assertEquals(Set.of(0, 1), new HashSet<>(best.get(0).getNodes()));
		assertEquals(PSS.kulldorff(4, 4, 34, 104), best.get(0).getAnomalyScore(), 1e-12);
	}
}
