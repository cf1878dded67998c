package com.mimero.common;

public class ColorableNode extends Node {

	/* Color of the node, 0 unless given */
	private int color;

	public ColorableNode(int id, double prize) {
		super(id, prize);
	}

	public ColorableNode(int id, int color, double prize) {
		super(id, prize);
		this.color = color;
	}

	/**
	 * Copy constructor
	 * 
	 * @param node node to copy from
	 */
	public ColorableNode(ColorableNode node) {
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
