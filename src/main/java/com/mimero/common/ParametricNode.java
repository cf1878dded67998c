/*
 * A Node that also carries a baseline weight and an observed weight, where the observed weight
 * doubles as the node's prize.
 */
package com.mimero.common;

public class ParametricNode extends Node {

    /* Baseline weight */
    private double baselineWeight;

    /* Observed node weight */
    private double observedWeight;

    /**
     * Both weights start at zero; the prize is whatever Node(id) sets.
     */
    public ParametricNode(int id) {
        super(id);
        this.baselineWeight = 0;
        this.observedWeight = 0;
    }

    public ParametricNode(int id, double baselineWeight, double observedWeight) {
        // The observed weight also becomes the prize, so both start equal.
        super(id, observedWeight);
        this.baselineWeight = baselineWeight;
        this.observedWeight = observedWeight;
    }

    public ParametricNode(ParametricNode node) {
        super(node);
        this.baselineWeight = node.baselineWeight;
        this.observedWeight = node.observedWeight;
    }

    public double getBaselineWeight() {
        return this.baselineWeight;
    }

    public void setBaselineWeight(double baselineWeight) {
        this.baselineWeight = baselineWeight;
    }

    public double getObservedWeight() {
        return observedWeight;
    }

    public void setObservedWeight(double observedWeight) {
        this.observedWeight = observedWeight;
    }

    /**
     * Setting the prize, including through Graph.setPrize, also updates observedWeight;
     * setObservedWeight alone leaves the prize unchanged.
     */
    @Override
    public void setPrize(double prize) {
        this.observedWeight = prize;
        this.prize = prize;
    }

    @Override
    public String toString() {
        return super.toString() + "  Baseline weight: " + this.baselineWeight + "  Observed weight: " + this.observedWeight;
    }

}
