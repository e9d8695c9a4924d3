/*
 * Runs one 64-bit block, given as four 16-bit chars, through 16 Feistel rounds using key entries 0
 * to 17 and the four CipherTables tables. The block is overwritten in place and also returned as
 * two ints. For decoding, the key array is reversed before the rounds and restored afterwards.
 */
package com.dralatec.traceback.attribution;

public final class BlowfishCipher {

  public static int[] cipherBlock(char[] inputBlock, int[] rawCipherKey, boolean encode) {
    int left = (inputBlock[0] << 16) + inputBlock[1];
    int right = (inputBlock[2] << 16) + inputBlock[3];
    int currentSum;
    if (!encode) {
      reverseKey(rawCipherKey);
    }
    
    for (int next = 0; next < 16; next++) {
      currentSum = left ^ rawCipherKey[next];
      left = right ^ substitute(currentSum);
      right = currentSum;
    }
    
    int tempLeft = rawCipherKey[16] ^ left;
    int tempRight = rawCipherKey[17] ^ right;
    // The halves go out swapped, which undoes the last round's swap.
    int[] outputBlock = {tempRight, tempLeft};

    inputBlock[0] = (char) (tempRight >>> 16);
    inputBlock[1] = (char) tempRight;
    inputBlock[2] = (char) (tempLeft >>> 16);
    inputBlock[3] = (char) tempLeft;
    
    if (!encode) {
      reverseKey(rawCipherKey);
    }
    
    return outputBlock;
  }

  private static void reverseKey(int[] rawCipherKey) {
    for (int index = 0; index < rawCipherKey.length / 2; index++) {
      int temp = rawCipherKey[index];
      rawCipherKey[index] = rawCipherKey[rawCipherKey.length - index - 1];
      rawCipherKey[rawCipherKey.length - index - 1] = temp;
    }
  }
  
  private static int substitute(int value) {
    CipherTables tables = CipherTables.INSTANCE;
    // Each byte of value picks one entry: 0x12345678 uses tables[0][0x12], tables[1][0x34],
    // tables[2][0x56] and tables[3][0x78].
    return  ((tables.tables[0][value >>> 24] 
             + tables.tables[1][(value >>> 16) & 255]) 
             ^ tables.tables[2][(value >>> 8) & 255]) 
             + tables.tables[3][value & 255];
  }
}
