/*
 * Sorts nodes by ascending prize-per-size ratio, and a size of 0 or less scores 0: prize 6, size 3
 * (2.0) sorts after prize 5, size 0.
 */
package com.mimero.common;

import java.util.Comparator;

public class ColorableSizeableNodeKulldorffComparator implements Comparator<ColorableSizeableNode> {

	@Override
	public int compare(ColorableSizeableNode x, ColorableSizeableNode y) {
        double xScore = x.getSize()>0 ? x.getPrize()/x.getSize() : 0;
        double yScore = y.getSize()>0 ? y.getPrize()/y.getSize() : 0;
        
        if (xScore<yScore) return -1;
        else if (xScore>yScore) return 1;
        else return 0;
	}
}
