/*
 * Thin int arithmetic wrappers; each uses Java integer semantics, so a zero divisor throws
 * ArithmeticException.
 */
package com.dralatec.traceback.attribution;

/**
 * Integer arithmetic helpers.
 */
public final class MathUtils {
    public static int divide(int dividend, int divisor) {
        return dividend / divisor;
    }

    public static int remainder(int dividend, int divisor) {
        return dividend % divisor;
    }

    /**
     * Steps an index back by one cyclically: index 0 with length 4 gives 3, index 2 gives 1.
     */
    public static int wrapIndex(int index, int length) {
        return (index + length - 1) % length;
    }

    public static int scaleAdd(int base, int offset, int factor) {
        return (base * factor) + offset;
    }
}
