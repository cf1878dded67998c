/*
 * A Node that also records an integer size, 1 unless a constructor or setSize sets another value.
 */
package com.mimero.common;

public class SizeableNode extends Node {

    /* Size of the node */
    int size;

    public SizeableNode(int id) {
        super(id);
        this.size = 1;
    }

    public SizeableNode(int id, double p) {
        super(id, p);
        this.size = 1;
    }

    public SizeableNode(int id, double p, int size) {
        super(id, p);
        this.size = size;
    }

    public SizeableNode(SizeableNode node) {
        super(node);
        this.size = node.size;
    }

    /**
     * Copying from a plain Node resets size to 1, while the SizeableNode copy constructor keeps
     * the source's size.
     */
    public SizeableNode(Node node) {
        super(node);
        this.size = 1;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return super.toString() + "  Size: " + this.size;
    }

}
