/*
 * Holds a node's integer id, which is fixed once constructed, and its prize, a double that
 * subclasses can read directly and setPrize can change.
 */
package com.mimero.common;

public class Node {

    /* Id of the node */
    private int id;

    /* Prize (weight) of the node */
    protected double prize;

    public Node(int id) {
        this.id = id;
        // Without a prize argument the prize starts at 0.
        this.prize = 0.0;
    }

    public Node(int id, double prize) {
        this.id = id;
        this.prize = prize;
    }

    public Node(Node node) {
        this.id = node.id;
        this.prize = node.prize;
    }

    public int getId() {
        return id;
    }

    public double getPrize() {
        return prize;
    }

    public void setPrize(double prize) {
        this.prize = prize;
    }

    @Override
    public String toString() {
        return "Node: " + this.id + "  Prize: " + this.prize;
    }

}
