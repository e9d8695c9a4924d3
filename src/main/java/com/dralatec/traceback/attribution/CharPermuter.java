package com.dralatec.traceback.attribution;

/**
 * Reorders characters: those selected by the bit mask fill the first four slots, the rest follow.
 */
public final class CharPermuter {
    public static char[] permute(long selector, char[] source) {
        char[] result = new char[source.length];
        int head = 0;
        int tail = 4;
        for (int i = 0; i < source.length; i++) {
            if ((((selector >>> i) & 1L) == 1L && head < 4) || tail >= result.length) {
                result[head] = source[i];
                head++;
            } else {
                result[tail] = source[i];
                tail++;
            }
        }
        return result;
    }
}
