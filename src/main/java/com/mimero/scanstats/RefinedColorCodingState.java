/*
 * Holds a net worth, a real size and up to two child links, each a node and colorset pair; each
 * setter creates its child on the first call and reuses it afterwards.
 */
package com.mimero.scanstats;

public class RefinedColorCodingState {
	double netWorth = 0.0;
	int realSize;
	public ColorCodingChild leftChild = null, rightChild = null;
	class ColorCodingChild {
		int node, colorset;
	}

	public void setLeftChild(int node, int colorset) {
		if (leftChild == null)
			leftChild = new ColorCodingChild();
		leftChild.node = node;
		leftChild.colorset = colorset;
	}

	public void setRightChild(int node, int colorset) {
		if (rightChild == null)
			rightChild = new ColorCodingChild();
		rightChild.node = node;
		rightChild.colorset = colorset;
	}
}
