/*
 * Stand-in for edu.rice.hj.Module1 of the Habanero-Java library, which no registry here serves.
 * Only the member that this project calls: forallChunked runs body(i) for every i from start to
 * end inclusive, spread over the available processors, and returns when all are done.
 */
package edu.rice.hj;

import java.util.function.IntConsumer;
import java.util.stream.IntStream;

public class Module1 {

    public static void forallChunked(int start, int end, IntConsumer body) {
        IntStream.rangeClosed(start, end).parallel().forEach(body);
    }
}
