package com.mimero.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads plain-text numeric files whose values are separated by single spaces.
 */
public class MatrixReader {

    /**
     * Read integer matrix file
     * 
     * @param fname
     *            File name
     * @param nrow
     *            Number of rows
     * @param ncol
     *            Number of columns
     * @return the matrix
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static int[][] readIntegerMatrix(String fname, int nrow, int ncol) throws FileNotFoundException, IOException {
        // Only the first nrow lines and first ncol tokens of each line are read. Anything beyond
        // them is ignored.
        int[][] matrix = new int[nrow][ncol];
        try (BufferedReader br = new BufferedReader(new FileReader(fname)))
        {
            String line;
            for (int i = 0; i < nrow; i++) {
                // A file with fewer than nrow lines gives a null line, and trim throws
                // NullPointerException.
                line = br.readLine();
                // Two adjacent spaces produce an empty token, which fails to parse. A short row
                // throws ArrayIndexOutOfBoundsException.
                String[] tokens = line.trim().split(" ");
                for (int j = 0; j < ncol; j++) {
                    matrix[i][j] = Integer.parseInt(tokens[j]);
                }
            }
        }
        return matrix;
    }

    /**
     * Read double matrix file
     * 
     * @param fname
     *            File name
     * @param nrow
     *            Number of rows
     * @param ncol
     *            Number of columns
     * @return the matrix
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static double[][] readDoubleMatrix(String fname, int nrow, int ncol) throws FileNotFoundException, IOException {
        double[][] matrix = new double[nrow][ncol];
        try (BufferedReader br = new BufferedReader(new FileReader(fname)))
        {
            String line;
            for (int i = 0; i < nrow; i++) {
                line = br.readLine();
                // Same single-space split rule as readIntegerMatrix.
                String[] tokens = line.trim().split(" ");
                for (int j = 0; j < ncol; j++) {
                    matrix[i][j] = Double.parseDouble(tokens[j]);
                }
            }
        }
        return matrix;
    }

    /**
     * Read double array, one value per line
     * 
     * @param fname
     *            File name
     * @return the array
     * @throws IOException
     */
    public static double[] readDoubleArray(String fname) throws IOException {
        ArrayList<Double> lst = new ArrayList<Double>();
        try (BufferedReader br = new BufferedReader(new FileReader(fname)))
        {
            String line = br.readLine();
            while (line != null) {
                // A blank line fails to parse. An empty file yields an array of length 0.
                lst.add(Double.parseDouble(line.trim()));
                line = br.readLine();
            }
        }
        double[] arr = new double[lst.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = lst.get(i);
        }
        return arr;
    }
}
