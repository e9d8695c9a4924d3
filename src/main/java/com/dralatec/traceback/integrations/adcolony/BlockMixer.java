/*
 * Updates two four-slot char arrays in place, with one multiply-add step per call.
 */
package com.dralatec.traceback.integrations.adcolony;

public final class BlockMixer {
    private static final int SCALING = 32718;
    public static void mix(char[] state, char[] b, int i) {
        char t = (char)((((state[i % 4] * SCALING) + b[(i + 2) % 4]) % 65535));
        b[(i + 3) % 4] = (char)(((state[(i+3)%4] * SCALING) + b[(i+2)%4])/65535);
        // Stored last, so the quotient above still reads the old state value.
        state[(i + 3) % 4] = t;
    }
}
