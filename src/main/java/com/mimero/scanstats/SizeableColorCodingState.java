/*
 * Holds a state with a numeric value, a size and up to two child records, each keeping a node, a
 * color set and a demographic. Setters create a child on first use, then overwrite its fields in
 * place.
 */
package com.mimero.scanstats;

public class SizeableColorCodingState {
	double netWorth = 0.0;
	int realSize;
	int demographic = 0;
	public ColorCodingChild leftChild = null, rightChild = null;
	class ColorCodingChild {
		int node, colorset, demographic;
	}
	public SizeableColorCodingState() {
		leftChild = null;
	}

	public void setLeftChild(int node, int color) {
		if (leftChild == null)
			leftChild = new ColorCodingChild();
		leftChild.node = node;
		leftChild.colorset = color;
	}

	/**
	 * Unlike the two-argument form, this also sets demographic; the other form leaves an earlier
	 * value, or zero on a fresh child.
	 */
	public void setLeftChild(int node, int demographic, int color) {
		if (leftChild == null)
			leftChild = new ColorCodingChild();
		leftChild.node = node;
		leftChild.colorset = color;
		leftChild.demographic = demographic;
	}

	public void setRightChild(int node, int color) {
		if (rightChild == null)
			rightChild = new ColorCodingChild();
		rightChild.node = node;
		rightChild.colorset = color;
	}

	public void setRightChild(int node, int demographic, int color) {
		if (rightChild == null)
			rightChild = new ColorCodingChild();
		rightChild.node = node;
		rightChild.colorset = color;
		rightChild.demographic = demographic;
	}

	/**
	 * Returns null until a left setter has run.
	 */
	public ColorCodingChild getLeftChild() {
		return leftChild;
	}

	public ColorCodingChild getRightChild() {
		return rightChild;
	}

}
