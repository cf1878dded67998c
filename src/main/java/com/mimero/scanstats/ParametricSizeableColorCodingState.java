/*
 * Holds an observed count, a baseline count and up to two child links, each a node, colorset and
 * size triple; a setter creates its child on the first call and overwrites the same object's
 * fields on later calls.
 */
package com.mimero.scanstats;

public class ParametricSizeableColorCodingState {
	double observedCounts = 0.0;
	int baselineCounts;
	public ColorCodingChild leftChild = null, rightChild = null;
	class ColorCodingChild {
		int node, colorset, size;
	}

	public void setLeftChild(int node, int colorset, int size) {
		if (leftChild == null)
			leftChild = new ColorCodingChild();
		leftChild.node = node;
		leftChild.colorset = colorset;
		leftChild.size = size;
	}

	public void setRightChild(int node, int colorset, int size) {
		if (rightChild == null)
			rightChild = new ColorCodingChild();
		rightChild.node = node;
		rightChild.colorset = colorset;
		rightChild.size = size;
	}
}
