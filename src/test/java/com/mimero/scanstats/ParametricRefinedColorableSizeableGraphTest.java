/*
 * Reads the count grid through APDM_Reader_Parametric, refines it, and checks that super node 0 is
 * exactly the planted cluster. Its prize 100 and size 200 are the sums of the four nodes' 25
 * observed and 50 baseline counts.
 */
package com.mimero.scanstats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mimero.common.ColorableSizeableGraph;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParametricRefinedColorableSizeableGraphTest {

	@TempDir
	Path dir;

	@Test
	void clusterMergesWithoutTheLowRateNodes() throws Exception {
		ColorableSizeableGraph G = (ColorableSizeableGraph) new APDM_Reader_Parametric().read(TestGraphs.counts(dir).toString())[0];
		ParametricRefinedColorableSizeableGraph refined = new ParametricRefinedColorableSizeableGraph(G);

		// the highest rate first: the cluster, then the low-rate ring around it
		assertEquals(TestGraphs.CLUSTER, refined.getSuperNode(0));
		assertEquals(100.0, refined.getPrize(0));
		assertEquals(200, refined.getSize(0));
	}
}
