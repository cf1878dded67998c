/*
 * Extends ParametricNode with an integer color that constructors may set; the copy constructor
 * carries it over and toString appends it to the parent text.
 */
package com.mimero.common;

public class ColorableParametricNode extends ParametricNode {
	/**
	 * Stays 0 when a constructor without a color argument is used.
	 */
	private int color;

	public ColorableParametricNode(int id) {
		super(id);
	}

	public ColorableParametricNode(int id, double baselineWeight, double observedWeight) {
		super(id, baselineWeight, observedWeight);
	}

	public ColorableParametricNode(int id, int c, double baselineWeight, double observedWeight) {
		super(id, baselineWeight, observedWeight);
		color = c;
	}

	/**
	 * Copy constructor
	 * 
	 * @param node node to copy from
	 */
	public ColorableParametricNode(ColorableParametricNode node) {
		super(node);
		this.color = node.color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	
	@Override
	public String toString() {
		return super.toString() + "  Color: " + this.color;
	}
}
