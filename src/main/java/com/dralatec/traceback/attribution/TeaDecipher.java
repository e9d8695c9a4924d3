/*
 * Decrypts a two-char block in place over 16 rounds, undoing data[1] before data[0]; the char
 * casts truncate every step to 16 bits.
 */
package com.dralatec.traceback.attribution;

/**
 * TEA-style decryption of a two-char block with a four-char key.
 */
public final class TeaDecipher {
    public static void decryptBlock(char[] data, char k0, char k1, char k2, char k3) {
        char sum = 58224;
        for (int i = 0; i < 16; i++) {
            data[1] = (char) (data[1] - (((data[0] + sum) ^ ((data[0] << 4) + k2)) ^ ((data[0] >>> 5) + k3)));
            data[0] = (char) (data[0] - ((((data[1] << 4) + k0) ^ (data[1] + sum)) ^ ((data[1] >>> 5) + k1)));
            // sum steps down modulo 65536 on each round.
            sum = (char) (sum - 40503);
        }
    }
}
