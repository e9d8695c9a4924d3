/*
 * Runs sixteen TEA-style decryption rounds in place on the first two chars of state, using four
 * 16-bit key chars.
 */
package com.dralatec.traceback.integrations.facebookan;

public final class TeaDecoder {
    public static void decipher(char[] state, char key0, char key1, char key2, char key3) {
        char sum = 0xE370;
        char delta = 0x9E37;
        int n = 16;

        while (n-- > 0) {
            // The char compound assignment cuts each round's result to 16 bits.
            state[1] -= ((state[0] << 4) + key2) ^ (state[0] + sum) ^ ((state[0] >>> 5) + key3);
            state[0] -= ((state[1] << 4) + key0) ^ (state[1] + sum) ^ ((state[1] >>> 5) + key1);
            sum -= delta;
        }
    }
}
