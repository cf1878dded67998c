/*
 * Each element keeps a parent index, and following parents leads to a root that names its set;
 * union joins two sets by linking their roots, and find flattens the path it walks.
 */
package com.mimero.common;

/**
 * Disjoint-set forest over the elements 0..n-1, with union by rank and path compression.
 */
public class UnionFind {

    private int[] parent;
    private int[] rank;

    public UnionFind(int n) {
        parent = new int[n];
        rank = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
        }
    }

    private int find(int x) {
        if (parent[x] != x) {
            // Points x straight at its root, so later finds along the same path take one step.
            parent[x] = find(parent[x]);
        }
        return parent[x];
    }

    public void union(int x, int y) {
        int rootX = find(x);
        int rootY = find(y);
        if (rootX == rootY) {
            return;
        }
        if (rank[rootX] < rank[rootY]) {
            parent[rootX] = rootY;
        } else if (rank[rootX] > rank[rootY]) {
            parent[rootY] = rootX;
        } else {
            // With equal ranks either root may go on top, and its rank grows by one: two single
            // elements give a root of rank 1.
            parent[rootY] = rootX;
            rank[rootX]++;
        }
    }
}
