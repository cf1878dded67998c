/*
 * Adds an integer color to a SizeableNode: each constructor passes the id, prize and size it gets
 * up to the parent and sets the color, which stays 0 when not given, and toString appends the
 * color to the parent's text.
 */
package com.mimero.common;

public class ColorableSizeableNode extends SizeableNode {

	/* Color of the node, 0 unless given */
	private int color;

	public ColorableSizeableNode(int id) {
		super(id);
	}

	public ColorableSizeableNode(int id, double prize) {
		super(id, prize);
	}

	public ColorableSizeableNode(int id, int color, double prize) {
		super(id, prize);
		this.color = color;
	}

	public ColorableSizeableNode(int id, int color, double prize, int size) {
		super(id, prize, size);
		this.color = color;
	}

	/**
	 * Copy constructor
	 * 
	 * @param node node to copy from
	 */
	public ColorableSizeableNode(ColorableSizeableNode node) {
		// The parent copies its own fields first, then the color is copied here.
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
