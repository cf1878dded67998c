package com.mimero.common;

/**
 * Undirected edge between nodes u and v with a weight.
 */
public class Edge {

    /* End points, read directly by Graph */
    int u;
    int v;

    /* Weight of the edge */
    private double weight;

    public Edge(int u, int v) {
        this(u, v, 0.0);
    }

    public Edge(int u, int v, double weight) {
        this.u = u;
        this.v = v;
        this.weight = weight;
    }

    public int getU() {
        return u;
    }

    public int getV() {
        return v;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return "(" + this.u + ", " + this.v + ", " + this.weight + ")";
    }

}
