package com.mimero.common;

import java.util.concurrent.ThreadLocalRandom;

public class Utils {

    /**
     * Largest mean drawn in one step; exp(-mean) underflows to 0 from about 745 on.
     */
    private static final double MAX_STEP_MEAN = 500;

    /**
     * Draws a Poisson random variable by multiplying uniform draws until their product falls
     * below exp(-mean). A larger mean is split into parts, and the draws over the parts are added,
     * which keeps the same distribution.
     * 
     * @param mean mean of the distribution
     * @return the draw
     */
    public static int samplePoisson(double mean) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int count = 0;
        for (; mean > MAX_STEP_MEAN; mean -= MAX_STEP_MEAN) {
            count += samplePoisson(MAX_STEP_MEAN);
        }
        double limit = Math.exp(-mean);
        double product = random.nextDouble();
        while (product > limit) {
            count++;
            product *= random.nextDouble();
        }
        return count;
    }
}
