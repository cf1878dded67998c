package com.mimero.common;

import java.util.Comparator;

/**
 * Orders nodes by prize, ascending.
 */
public class NodeWeightComparator implements Comparator<Node> {

	@Override
	public int compare(Node x, Node y) {
		return Double.compare(x.getPrize(), y.getPrize());
	}
}
