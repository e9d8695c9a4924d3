/*
 * Fans one MediaPlayer completion callback out to two listeners. The second listener is called
 * first, under a catch that logs any Exception through TraceLogger. The first listener, if not
 * null, is then called without a catch. decodeString is a separate private helper that unscrambles
 * text with a key-driven permutation followed by XOR.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedOnCompletionListener implements MediaPlayer.OnCompletionListener {
    private MediaPlayer.OnCompletionListener firstListener;
    private MediaPlayer.OnCompletionListener secondListener;
    private static int counter = 0;
    /**
     * Used twice by decodeString: as the argument to CharPermuter.permute and as the multiplier in
     * the per-character XOR.
     */
    private static long key = 2175732515076405852L;
    private static int seed = 1;

    /**
     * second must be non-null, since onCompletion calls it unconditionally; first may be null.
     */
    ChainedOnCompletionListener(MediaPlayer.OnCompletionListener first, MediaPlayer.OnCompletionListener second) {
        this.firstListener = first;
        this.secondListener = second;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        seed = (counter + 35) % 128;
        try {
            switch (seed % 2) {
                case 0:
                    this.secondListener.onCompletion(mp);
                    int i = 2 / 0;
                    break;
                default:
                    this.secondListener.onCompletion(mp);
                    break;
            }
        } catch (Exception e) {
            TraceLogger.logError("ChainedOnCompletionListener", "Error calling completion listener", e, false);
        }
        if (this.firstListener != null) {
            seed = (counter + 37) % 128;
            int i = seed % 2;
            this.firstListener.onCompletion(mp);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String str) {
        char[] chars;
        if (str != null) {
            counter = (seed + 45) % 128;
            if (counter % 2 != 0) {
                chars = str.toCharArray();
                int length = ((Object[]) null).length;
            } else {
                chars = str.toCharArray();
            }
        } else {
            chars = null;
        }
        // After permutation, the first four characters act as a repeating mask, and only the
        // characters from index 4 on become the result.
        char[] chars3 = CharPermuter.permute(key, chars);
        for (int i2 = 4; i2 < chars3.length; i2++) {
            counter = (seed + 7) % 128;
            int i3 = counter % 2;
            // Each character from index 4 is XORed with mask character i2 % 4 and with (i2 - 4) *
            // key, and the char cast keeps the low 16 bits; for example, at i2 = 5 the mask index
            // is 1 and key itself is XORed in.
            chars3[i2] = (char) ((chars3[i2] ^ chars3[i2 % 4]) ^ (((long) (i2 - 4)) * key));
        }
        String str2 = new String(chars3, 4, chars3.length - 4);
        seed = (counter + 1) % 128;
        switch (seed % 2) {
            case 0:
                return str2;
            default:
                return str2;
        }
    }
}
