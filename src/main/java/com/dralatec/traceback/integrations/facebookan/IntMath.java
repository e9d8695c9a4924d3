/*
 * Integer helpers that split a flat index into row and column and rebuild it.
 */
package com.dralatec.traceback.integrations.facebookan;

public final class IntMath {

    public static int divide(int a, int b) {

        return a / b;

    }

    public static int remainder(int a, int b) {

        return a % b;
    }

    public static int wrapIndex(int a, int b) {

        // Steps back one with wraparound: a=0, b=5 gives (0+5-1)%5 = 4.
        return (a + b - 1) % b;
    }

    public static int combine(int a, int b, int c) {

        return a * c + b;

    }

}
