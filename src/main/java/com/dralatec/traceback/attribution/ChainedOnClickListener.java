/*
 * Combines two click listeners into the single listener a View can hold. On each click the second
 * listener runs first, inside a catch that logs any Exception through TraceLogger so the chain
 * continues. The first listener, if not null, runs after it without a catch, so its exceptions
 * reach the caller. decodeString is a separate private helper that rebuilds text from character
 * pairs looked up in keyChars.
 */
package com.dralatec.traceback.attribution;

import android.view.View;

public final class ChainedOnClickListener implements View.OnClickListener {
    /**
     * Optional; when null, only secondListener handles the click.
     */
    private View.OnClickListener firstListener;
    /**
     * Required: onClick calls it without a null check.
     */
    private View.OnClickListener secondListener;
    private static int seed = 1;
    private static int counter = 0;
    /**
     * decodeString reads its result characters from this table, at indexes that MathUtils derives
     * from each input pair.
     */
    private static char[] keyChars = {};
    private static char keyChar = 5;

    /**
     * The order of the arguments matters: second is called before first on every click.
     */
    public ChainedOnClickListener(View.OnClickListener first, View.OnClickListener second) {
        this.firstListener = first;
        this.secondListener = second;
    }

    @Override
    public final void onClick(View v) {
        counter = (seed + 19) % 128;
        switch (counter % 2) {
            case 0:
                break;
            default:
                break;
        }
        // Only Exceptions are caught here, and they are logged with the flag false; Errors pass
        // through and the first listener is then skipped.
        try {
            this.secondListener.onClick(v);
        } catch (Exception e) {
            TraceLogger.logError("ChainedOnClickListener", "Error calling click listener", e, false);
        }
        // The first listener gets the same View after the second one, whether or not the second
        // one threw.
        if (this.firstListener != null) {
            seed = (counter + 31) % 128;
            switch (seed % 2) {
                case 0:
                    this.firstListener.onClick(v);
                    ((ChainedOnClickListener) null).baseHashCode();
                    return;
                default:
                    this.firstListener.onClick(v);
                    return;
            }
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(int len, byte cipher, String seq) {
        char[] chars;
        if (seq != null) {
            chars = seq.toCharArray();
        } else {
            chars = null;
        }
        char[] keys = keyChars;
        char k = keyChar;
        char[] res = new char[len];
        // An odd length leaves one unpaired last character, which is filled by subtracting cipher,
        // and len becomes even so the loop sees only full pairs; for example, len 5 fills res[4]
        // and then loops over pairs 0-1 and 2-3.
        if (len % 2 != 0) {
            len--;
            res[len] = (char) (chars[len] - cipher);
        }
        if (len > 1) {
            for (int i = 0; i < len; i += 2) {
                counter = (seed + 15) % 128;
                char c1 = chars[i];
                int p = i + 1;
                char c2 = chars[p];
                // A pair of equal characters is not looked up; each character is only moved by
                // cipher.
                if (c1 == c2) {
                    counter = (seed + 27) % 128;
                    switch (counter % 2) {
                        case 0:
                            res[i] = (char) (c1 - cipher);
                            res[p] = (char) (c2 - cipher);
                            break;
                        default:
                            res[i] = (char) (c1 / cipher);
                            res[i / 0] = (char) (c2 / cipher);
                            break;
                    }
                } else {
                    // Other pairs are split by MathUtils, using keyChar, into two values each, and
                    // the case below is chosen by which of those values match between the two
                    // characters.
                    int i1 = MathUtils.divide(c1, k);
                    int k1 = MathUtils.remainder(c1, k);
                    int i2 = MathUtils.divide(c2, k);
                    int k2 = MathUtils.remainder(c2, k);
                    // The second values match, so both first values go through wrapIndex before
                    // being combined into table indexes.
                    if (k1 == k2) {
                        int w1 = MathUtils.wrapIndex(i1, k);
                        int w2 = MathUtils.wrapIndex(i2, k);
                        int j1 = MathUtils.scaleAdd(w1, k1, k);
                        int j2 = MathUtils.scaleAdd(w2, k2, k);
                        res[i] = keys[j1];
                        res[p] = keys[j2];
                    } else if (i1 == i2) {
                        int w1 = MathUtils.wrapIndex(k1, k);
                        int w2 = MathUtils.wrapIndex(k2, k);
                        int j1 = MathUtils.scaleAdd(i1, w1, k);
                        int j2 = MathUtils.scaleAdd(i2, w2, k);
                        res[i] = keys[j1];
                        res[p] = keys[j2];
                        counter = (seed + 87) % 128;
                    } else {
                        int j1 = MathUtils.scaleAdd(i1, k2, k);
                        int j2 = MathUtils.scaleAdd(i2, k1, k);
                        res[i] = keys[j1];
                        res[p] = keys[j2];
                    }
                }
            }
        }
        String str = new String(res);
        seed = (counter + 43) % 128;
        switch (seed % 2) {
            case 0:
                int i = 24 / 0;
                return str;
            default:
                return str;
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
