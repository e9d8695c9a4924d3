/*
 * Fans one MediaPlayer prepared callback out to two listeners, but in the opposite order to the
 * click and completion chains. The first listener, if not null, runs first without a catch, so if
 * it throws, the second is never called. The second then runs under a catch that logs any
 * Exception through TraceLogger. decodeString is a separate private helper that builds text from a
 * window of keyChars.
 */
package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedOnPreparedListener implements MediaPlayer.OnPreparedListener {
    private MediaPlayer.OnPreparedListener firstListener;
    private MediaPlayer.OnPreparedListener secondListener;
    private static int seed = 1;
    private static int counter = 0;
    /**
     * Source table for decodeString, which copies p[1] characters from it starting at p[0].
     */
    private static char[] keyChars = {};

    /**
     * second is required because onPrepared calls it without a null check.
     */
    ChainedOnPreparedListener(MediaPlayer.OnPreparedListener first, MediaPlayer.OnPreparedListener second) {
        this.firstListener = first;
        this.secondListener = second;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        seed = (counter + 111) % 128;
        if (seed % 2 == 0) {
            int i = 53 / 0;
        }
        // A throw from the first listener leaves onPrepared before the guarded call below.
        if (this.firstListener != null) {
            this.firstListener.onPrepared(mp);
            counter = (seed + 97) % 128;
            int i = counter % 2;
        }
        try {
            this.secondListener.onPrepared(mp);
        } catch (Exception e) {
            TraceLogger.logError("ChainedOnPreparedListener", "Error calling prepared listener", e, false);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(String str, boolean z, int[] p) {
        try {
            byte[] code = str != null ? str.getBytes("") : null;
            // p packs four values: the start index into keyChars, the result length, an amount
            // subtracted from each character, and a left rotation count.
            int codeOffset = p[0];
            int len = p[1];
            int b = p[2];
            int k = p[3];
            char[] mapper1 = keyChars;
            char[] newCode = new char[len];
            // Requires p[0] + p[1] to be no larger than keyChars.length, otherwise the copy
            // throws.
            System.arraycopy(mapper1, codeOffset, newCode, 0, len);
            // When str is given, its bytes steer a chained pass in which each output depends on
            // the previous output character c, which starts at 0.
            if (code != null) {
                seed = (counter + 57) % 128;
                char[] newCode2 = new char[len];
                char c = 0;
                for (int i = 0; i < len; i++) {
                    seed = (counter + 41) % 128;
                    if (seed % 2 == 0 ? code[i] == 0 : code[i] == 1) {
                        seed = (counter + 25) % 128;
                        if (seed % 2 == 0) {
                            newCode2[i] = (char) ((newCode[i] >>> 0) / 1 >> c);
                        } else {
                            newCode2[i] = (char) ((newCode[i] << 1) + 1 - c);
                        }
                    } else {
                        // Here a character is doubled and reduced by the previous output, and the
                        // char cast wraps negatives; for example, 2*10 - 21 = -1 becomes 65535.
                        newCode2[i] = (char) ((newCode[i] << 1) - c);
                    }
                    c = newCode2[i];
                }
                newCode = newCode2;
            }
            // A positive k rotates the characters left by k; for example, len 5 and k 2 turn abcde
            // into cdeab.
            if (k > 0) {
                counter = (seed + 99) % 128;
                char[] mapper;
                int rest;
                if (counter % 2 != 0) {
                    mapper = new char[len];
                    System.arraycopy(newCode, 1, mapper, 1, len);
                    System.arraycopy(mapper, 1, newCode, len + k, k);
                    rest = len >> k;
                } else {
                    mapper = new char[len];
                    System.arraycopy(newCode, 0, mapper, 0, len);
                    rest = len - k;
                    System.arraycopy(mapper, 0, newCode, rest, k);
                }
                System.arraycopy(mapper, k, newCode, 0, rest);
            }
            // z reverses the characters end to end.
            if (z) {
                char[] aux = new char[len];
                for (int i = 0; i < len; i++) {
                    aux[i] = newCode[(len - i) - 1];
                }
                newCode = aux;
            }
            // A positive b is subtracted from every character as the last step.
            if (b > 0) {
                counter = (seed + 77) % 128;
                int i3 = 0;
                while (i3 < len) {
                    seed = (counter + 93) % 128;
                    if (seed % 2 == 0) {
                        newCode[i3] %= k;
                        i3 += 85;
                        continue;
                    }
                    newCode[i3] = (char) (newCode[i3] - b);
                    i3++;
                }
            }
            return new String(newCode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
