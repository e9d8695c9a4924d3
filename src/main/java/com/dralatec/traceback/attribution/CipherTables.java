package com.dralatec.traceback.attribution;

import java.math.BigInteger;

/**
 * The four 256-word S-boxes of the block cipher: the hexadecimal digits of pi's
 * fraction that follow the 18 words of its P-array, computed once with Machin's formula.
 */
final class CipherTables {
    static final CipherTables INSTANCE = new CipherTables();

    final int[][] tables = new int[4][256];

    private CipherTables() {
        int skip = 18;
        int words = skip + 4 * 256;
        int bits = words * 32 + 64;
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        BigInteger pi = arctanInverse(5, one).shiftLeft(4).subtract(arctanInverse(239, one).shiftLeft(2));
        BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
        for (int i = 0; i < 4 * 256; i++) {
            int shift = (words - skip - i - 1) * 32;
            tables[i / 256][i % 256] = fraction.shiftRight(shift).intValue();
        }
    }

    /** arctan(1 / x) in fixed point, where {@code one} stands for 1. */
    private static BigInteger arctanInverse(int x, BigInteger one) {
        BigInteger square = BigInteger.valueOf((long) x * x);
        BigInteger power = one.divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        for (int n = 3; power.signum() != 0; n += 2) {
            power = power.divide(square);
            BigInteger term = power.divide(BigInteger.valueOf(n));
            sum = (n % 4 == 3) ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }
}
