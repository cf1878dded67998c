/*
 * Scores a set of node ids against a graph's per-node prize and size values. positiveElevatedMean
 * and the graph-based kulldorff sum these values over the set. The graph-based kulldorff also
 * totals every node in the graph and passes the four counts to the integer kulldorff.
 * kulldorffBernoulli and expectationBasedPoisson score counts directly. The replicate methods
 * apply kulldorff to each graph in an array and combine the scores by mean or minimum.
 */
package com.mimero.scanstats;

import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.Graph;

public class PSS {

    /**
     * Divides the summed prizes by the square root of the node count. For example, prizes 3 and 1
     * give 4/sqrt(2) ≈ 2.83. An empty iterable gives 0/0, which is NaN.
     */
    public static double positiveElevatedMean(Graph G, Iterable<Integer> nodes) {
        int setSize = 0;
        double weight = 0.0;
        for (int node : nodes) {
            weight += G.getPrize(node);
            setSize += 1;
        }
        return weight / Math.sqrt(setSize);
    }

    public static double kulldorff(ColorableSizeableGraph G, Iterable<Integer> nodes) {
        double totalObserved = 0.0, totalBaseline = 0.0;
        // Every node of the graph is checked, not only the nodes in the set. One node whose prize
        // exceeds its size makes the call throw, even if that node lies outside the set.
        for (int node : G.getAllNodes()) {
            int size = G.getSize(node);
            double prize = G.getPrize(node);
            if(prize > size) {
                String errorMessage = "Error in node " + node + ".\n";
                errorMessage += "Observed counts must be lower than baseline counts. ";
                errorMessage += "Received observedCount = " + prize + ", baselineCount = " + size;
                throw new IllegalArgumentException(errorMessage);
            }

            totalObserved += prize;
            totalBaseline += (double)size;
        }

        double observedCount = 0.0, baselineCount = 0.0;
        for(int node : nodes){
            observedCount += G.getPrize(node);
            baselineCount += (double)G.getSize(node);
        }
        // The sums are truncated to int here, so fractional prizes lose their fractional part
        // before scoring.
        return kulldorff(
                (int)observedCount, (int)baselineCount, (int)totalObserved, (int)totalBaseline
        );
    }

    public static double kulldorff(
            int observedCount, int baselineCount, int totalObserved, int totalBaseline
    ) {
        if(baselineCount == 0 || totalBaseline == 0) {
            return 0.0;
        }

        double ratioInside = (double)observedCount/(double)baselineCount;
        double ratioOutside = (double)(totalObserved - observedCount)/(double)(totalBaseline - baselineCount);
        double ratioAll = (double)totalObserved/(double)totalBaseline;

        if(ratioInside > 1.0 || ratioAll > 1.0){
            String errorMessage = "Observed counts must be lower than baseline counts. ";
            errorMessage += "Received observedCount = " + observedCount + ", baselineCount = " + baselineCount;
            errorMessage += ", totalObserved = " + totalObserved + ", totalBaseline = " + totalBaseline;
            throw new IllegalArgumentException(errorMessage);
        }

        // Only elevated regions score: a rate inside at or below the overall rate returns 0.
        if(ratioInside <= ratioAll){
            return 0.0;
        }
        // Example: 6 observed against a baseline of 10 inside, and 10 against 40 overall, give
        // ratios 0.6, 4/30 and 0.25. The score is 6 ln 0.6 + 4 ln(4/30) − 10 ln 0.25 ≈ −3.06 −
        // 8.06 + 13.86 ≈ 2.74. When every observed count lies inside, the outside term would be 0
        // times log 0, so it is dropped.
        if(ratioOutside == 0.0){
            return observedCount*Math.log(ratioInside) - totalObserved*Math.log(ratioAll);
        } else{
            return observedCount*Math.log(ratioInside) +
                    (totalObserved - observedCount)*Math.log(ratioOutside) -
                    totalObserved*Math.log(ratioAll);
        }
    }

    public static double kulldorffBernoulli(
            int observedCount, int baselineCount, int totalObserved, int totalBaseline) {
        if (baselineCount == 0 || totalBaseline == 0) {
            return 0.0;
        }

        // Bernoulli coefficients
        int cIn = observedCount;
        int bIn = baselineCount;
        int cAll = totalObserved;
        int bAll = totalBaseline;
        int cOut = cAll-cIn;
        int bOut = bAll-bIn;

        double ratioIn = (double)cIn / (double)bIn;
        double ratioOut = (double)cOut / (double)bOut;
        double ratioAll = (double)cAll / (double)bAll;

        if(ratioIn > 1.0 || ratioAll > 1.0){
            String errorMessage = "Observed counts must be lower than baseline counts. ";
            errorMessage += "Received observedCount = " + observedCount + ", baselineCount = " + baselineCount;
            errorMessage += ", totalObserved = " + totalObserved + ", totalBaseline = " + totalBaseline;
            throw new IllegalArgumentException(errorMessage);
        }

        if(ratioIn <= ratioAll){
            return 0.0;
        }

        // Each log-likelihood term is added only when its log argument is positive, because a zero
        // count times log 0 would give NaN. With non-negative counts and observedCount at most
        // totalObserved, ratioAll lies strictly between 0 and 1 here, so the subtracted term needs
        // no guard.
        double score = 0.0;
        score += cIn*Math.log(ratioIn);
        if((1.0 - ratioIn) > 0.0){
            score += (bIn - cIn)*Math.log(1.0 - ratioIn);
        }
        if(ratioOut > 0.0){
            score += cOut*Math.log(ratioOut);
        }
        if((1.0 - ratioOut) > 0.0){
            score += (bOut - cOut)*Math.log(1.0 - ratioOut);
        }
        score -= (cAll * Math.log(ratioAll) + (bAll - cAll) * Math.log(1.0 - ratioAll));
        return score;
    }

    /**
     * Example: observed 10 against expected 5 gives 10 ln 2 + 5 − 10 ≈ 1.93. An observed count at
     * or below the expectation scores 0, as does a zero expectation.
     */
    public static double expectationBasedPoisson(int observed, double expected) {
        if(expected == 0){
            return 0.0;
        }
        double score = 0;
        if((observed/expected) > 1){
            score = observed*Math.log(observed/expected) + expected - observed;
        }
        return score;
    }

    /**
     * Takes the mean of the per-replicate kulldorff scores; an empty array divides by zero and
     * yields NaN.
     */
    public static double averageKulldorff(ColorableSizeableGraph[] replicates, Iterable<Integer> nodes) {
        double sum = 0;
        for (ColorableSizeableGraph G : replicates) {
            sum += kulldorff(G, nodes);
        }
        return sum/replicates.length;
    }

    public static double minKulldorff(ColorableSizeableGraph[] replicates, Iterable<Integer> nodes) {
        // The minimum starts at Double.MAX_VALUE, which is also the result for an empty array.
        double min = Double.MAX_VALUE;
        for (ColorableSizeableGraph G : replicates) {
            min = Math.min(kulldorff(G, nodes), min);
        }
        return min;
    }
}
