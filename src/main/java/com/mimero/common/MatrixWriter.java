package com.mimero.common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class MatrixWriter {

    /**
     * Write a double array to a text file
     * 
     * @param arr
     *            Array
     * @param fname
     *            File name
     */
    public static void writeDoubleArray(double[] arr, String fname) throws IOException {
        // Replaces any existing file.
        try (BufferedWriter outputWriter = new BufferedWriter(new FileWriter(fname)))
        {
            for (double d : arr) {
                // Uses Java's default double text, so 0.5 becomes "0.5" and 0.00001 becomes
                // "1.0E-5".
                outputWriter.write(d + "\n");
            }
        }
    }
}
