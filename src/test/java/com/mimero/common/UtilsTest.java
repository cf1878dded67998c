/*
 * Checks that Poisson draws average close to their mean for a small mean, for a mean large enough
 * to be split into parts, and for zero.
 */
package com.mimero.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

	private static double meanOfDraws(double mean, int draws) {
		double sum = 0;
		for (int i = 0; i < draws; i++) {
			sum += Utils.samplePoisson(mean);
		}
		return sum / draws;
	}

	@Test
	void drawsAverageToTheMean() {
		// standard errors 0.012 and 1.2
		assertEquals(3.0, meanOfDraws(3.0, 20000), 0.06);
		// exp(-3000) underflows to 0
		assertEquals(3000.0, meanOfDraws(3000.0, 2000), 6.0);
		// With mean 0 the limit is 1, and nextDouble stays below 1, so every draw is 0.
		assertEquals(0.0, meanOfDraws(0.0, 10));
	}
}
