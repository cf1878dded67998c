/*
 * Manual check of the colour-coding searches on two complete graphs of 5 nodes: every prize is 0.5
 * in the first case and 0.05 in the second. For each graph it prints the result of colCodeMACS and
 * of mostAnomalousSubgraph run on a RefinedColorableGraph wrapper.
 */
package com.mimero.scanstats;

import com.mimero.common.ColorableGraph;
import com.mimero.common.Graph;

/** 
 * Class for testing computation of PCST on colorable graphs 
 *
 */
public class ColorfulPCST {

		
	public static void main(String[] args){

		System.out.println("Testing for a complete graph on 5 nodes (no anomalies)");
		ColorableGraph G = Graph.completeColorableGraph(5);		
		for(int v: G.getAllNodes())
			G.getNodeData(v).setPrize(.5);

		System.out.println(RefinedColorCoding.colCodeMACS(G, .05, 5, .01));
		System.out.println(RefinedColorCoding.mostAnomalousSubgraph(new RefinedColorableGraph(G, .05), .05, 5, .01));

		System.out.println("Testing for a complete graph on 5 nodes (all anomalies)");
		G = Graph.completeColorableGraph(5);		
		for(int v: G.getAllNodes())
			G.getNodeData(v).setPrize(.05);

		// Same arguments as in the first case, so the two printouts differ only by the node
		// prizes.
		System.out.println(RefinedColorCoding.colCodeMACS(G, .05, 5, .01));
		System.out.println(RefinedColorCoding.mostAnomalousSubgraph(new RefinedColorableGraph(G, .05), .05, 5, .01));
	

	}



}
