/*
 * Stand-in for net.sourceforge.sizeof.SizeOf, which no registry here serves. Only the members that
 * this project calls, measured by the Java Object Layout library (jol-core).
 */
package net.sourceforge.sizeof;

import org.openjdk.jol.info.ClassLayout;
import org.openjdk.jol.info.GraphLayout;

public class SizeOf {

    /**
     * @return the size in bytes of the object itself, without the objects it refers to
     */
    public static long sizeOf(Object object) {
        return ClassLayout.parseInstance(object).instanceSize();
    }

    /**
     * @return the size in bytes of the object and of every object it reaches
     */
    public static long deepSizeOf(Object object) {
        return GraphLayout.parseInstance(object).totalSize();
    }
}
