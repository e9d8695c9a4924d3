/*
 * Mixes one round into a four-lane char block and its carry state in place, using a fixed
 * multiplier and reduction modulo 65535.
 */
package com.dralatec.traceback.attribution;

/**
 * Multiply-with-carry step over four-char lanes.
 */
public final class CipherRound {
    public static void mixBlock(char[] block, char[] state, int round) {
        int product = block[round % 4] * 32718;
        int carryIndex = (round + 2) % 4;
        // Round 5 reads block[1] and carry state[3], then writes block[0] and state[0]; the
        // products fit in an int without overflow.
        char low = (char) ((product + state[carryIndex]) % 65535);
        int target = (round + 3) % 4;
        state[target] = (char) ((block[target] * 32718 + state[carryIndex]) / 65535);
        block[target] = low;
    }
}
