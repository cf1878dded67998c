package com.mimero.common;

/**
 * {@code ColorSet} is a service class that provides support for color sets. <br>
 * <br>
 * The class interprets 'set' integer 'k' bit-wise, thus at most 32 colors. <br>
 * <br>
 * 
 *
 */
public class ColorSet {

	/**
	 * Add color 'color' to 'set'. Note that the returned resulting set need not be
	 * different from the input color set. <br>
	 * <br>
	 * Observe that (set|1<<color) adds the color item to the set
	 * 
	 * @param set   current set
	 * @param color color to add
	 * @return resulting set
	 */
	public static int addColor(int set, int color) {
		// Java uses only the low five bits of a shift count, so color 32 acts as color 0; keep
		// colors in 0..31. Example: addColor(0b0101, 1) gives 0b0111.
		return (set | (1 << color));
	}

	/**
	 * Determine the cardinality of {@code set}
	 * 
	 * @param set color set
	 * @return size of set
	 */
	public static int size(int set) {
		return Integer.bitCount(set);
	}

	/**
	 * checks if 'color' is in 'set'
	 * 
	 * @param set   color set
	 * @param color color to check
	 * @return true if {@code color} is in {@code set}
	 */
	public static boolean hasColor(int set, int color) {
		if ((set & (1 << color)) != 0)
			return true;
		return false;
	}

	/**
	 * Remove 'color' from 'set'. Note that the resulting 'set' need not be different
	 * from the color set.
	 * 
	 * @param set   color set
	 * @param color color to remove
	 * @return resulting set
	 */
	public static int removeColor(int set, int color) {
		// Removing a color that is not in the set returns the set unchanged.
		return set & (~(1 << color));
	}

	/**
	 * checks if {@code s1} is a subset of {@code s2}
	 * 
	 * Rationale; "shared parts" add up to s2 if s1 is a subset
	 * 
	 * @param s1 set 1
	 * @param s2 set 2
	 * @return true if {@code s1} is a subset of {@code s2}
	 */
	public static boolean isSubset(int s1, int s2) {
		// True when s1 has no bit outside s2, so the empty set 0 is a subset of every set.
		if ((s1 | s2) == s2) {
			return true;
		}
		return false;
	}

	/**
	 * checks if {@code s1} is a superset of {@code s2}
	 * 
	 * @param s1 set 1
	 * @param s2 set 2
	 * @return true if {@code s1} is a superset of {@code s2}
	 */
	public static boolean isSuperset(int s1, int s2) {
		if ((s1 | s2) == s1)
			return true;
		return false;
	}

	/**
	 * The intersection of {@code s1} and {@code s2}.
	 * 
	 * @param s1 set 1
	 * @param s2 set 2
	 * @return resulting set, s1s2
	 */
	public static int intersect(int s1, int s2) {
		return s1 & s2;
	}

	/**
	 * The union of {@code s1} and {@code s2}.
	 * 
	 * @param s1 set 1
	 * @param s2 set 2
	 * @return resulting set, s1s2
	 */
	public static int union(int s1, int s2) {
		return s1 | s2;
	}

	/**
	 * The difference between {@code s1} and {@code s2}.
	 * 
	 * @param s1 set 1
	 * @param s2 set 2
	 * @return resulting set, s1-s2
	 */
	public static int difference(int s1, int s2) {
		// Same as s1 & ~s2. Example: 0b1101 minus 0b0110 gives 0b1001.
		return s1 ^ (s1 & s2);
	}

	/**
	 * Obtain the next subset of {@code set} which is less than the current
	 * subset.
	 * 
	 * Note the returned subset is NOT greater than {@code set}
	 * 
	 * @param set           the full set
	 * @param currentSubset the currently processed subset
	 * @return the next subset to process
	 */
	public static int nextSubset(int set, int currentSubset) {
		// Repeating this from set gives every subset in decreasing order, e.g. 0b101, 0b100,
		// 0b001, 0. From 0 it wraps back to set, so loops must stop at 0.
		return (currentSubset - 1) & set;
	}

	/**
	 * Obtain the next bit permutation (next larger value with the same number of
	 * set bits) given the current permutation.
	 * 
	 * <b>Precondition:</b>
	 * <li>The input value is not 0.</li>
	 * <br>
	 * @param currentPermutation the current bit permutation
	 * @return the value of the next possible permutation
	 */
	public static int nexPermutation(int currentPermutation) {
		int t;
		int nextPermutation;
		t = currentPermutation | (currentPermutation - 1);
		// t turns on the trailing zeros. Example: 0b0110 gives t = 0b0111 and t + 1 = 0b1000, and
		// (0b1000 - 1) >> 2 gives 0b0001, so the result is 0b1001.
		nextPermutation = (t + 1) | (((~t & -~t) - 1) >> (Integer.numberOfTrailingZeros(currentPermutation) + 1));
		return nextPermutation;
	}

}
