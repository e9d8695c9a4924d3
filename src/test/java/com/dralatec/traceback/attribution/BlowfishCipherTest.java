package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class BlowfishCipherTest {
    @Test
    public void enciphersAndDeciphersBackWithKeyUnchanged() {
        // Blowfish uses 18 subkeys; the values only need to differ, each one adding 0x01010101 to
        // the last.
        int[] key = new int[18];
        for (int i = 0; i < key.length; i++) {
            key[i] = 0x243f6a88 + 0x01010101 * i;
        }
        int[] keyBefore = key.clone();
        char[] block = {0x0123, 0x4567, 0x89ab, 0xcdef};

        // Blowfish rounds over the pi S-boxes (checked against the JDK's Blowfish with a key schedule)
        assertArrayEquals(new int[] {0x5c45e644, 0xd7d04992}, BlowfishCipher.cipherBlock(block, key, true));
        // cipherBlock also writes its result back into the block, as four 16-bit halves.
        assertArrayEquals(new char[] {0x5c45, 0xe644, 0xd7d0, 0x4992}, block);

        assertArrayEquals(new int[] {0x01234567, 0x89abcdef}, BlowfishCipher.cipherBlock(block, key, false));
        assertArrayEquals(new char[] {0x0123, 0x4567, 0x89ab, 0xcdef}, block);
        // Neither call may change the key.
        assertArrayEquals(keyBefore, key);
    }
}
