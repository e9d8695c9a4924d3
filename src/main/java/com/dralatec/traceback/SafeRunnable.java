/*
 * Runs a task body so that any Throwable it throws is caught and reported instead of escaping run.
 * Subclasses put their work in safeRun, and run calls it. On failure, run writes the error with
 * its trace through TraceLogger and then logs it twice through LogUtils: once as a message naming
 * the concrete class, and once with the throwable. decodeString is a separate private helper that
 * turns an encoded character string into text.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.attribution.TraceLogger;

public abstract class SafeRunnable implements Runnable {
    /**
     * Subtracted from every shifted character in decodeString, after the per-call amount i is
     * added.
     */
    private static int offset = 162;
    private static int seed = 1;
    private static int counter = 0;

    /**
     * Holds the actual work; it may throw anything, Errors included, because run catches
     * Throwable.
     */
    public abstract void safeRun();

    /**
     * Final, so subclasses cannot bypass the catch around safeRun.
     */
    @Override
    public final void run() {
        counter = (seed + 37) % 128;
        switch (counter % 2) {
            case 0:
                break;
            default:
                break;
        }
        try {
            safeRun();
        } catch (Throwable th) {
            // The inner catch keeps a failure inside the logging calls from escaping run as well;
            // after reporting, run returns at once.
            try {
                TraceLogger.logWithTrace("SafeRunnable", "Error running: " + getClass().getName(), "(task " + getClass().getName() + ")", th);
                LogUtils.LogError("SafeRunnable", "Error running: " + getClass().getName());
                LogUtils.LogError("SafeRunnable", "Details:", th);
            } catch (Throwable th2) {
            }
            return;
        }
        counter = (seed + 77) % 128;
        if (!(counter % 2 == 0)) {
            ((SafeRunnable) null).baseHashCode();
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(int len, String inCoder, int i, int mode, boolean z) {
        char[] chars;
        if (inCoder != null) {
            chars = inCoder.toCharArray();
        } else {
            chars = null;
        }
        // The first mode characters of inCoder are each moved by i - offset. inCoder must be
        // non-null and at least mode long whenever mode is positive.
        int i2 = 0;
        char[] res = new char[mode];
        while (i2 < mode) {
            res[i2] = (char) (chars[i2] + i);
            res[i2] = (char) (res[i2] - offset);
            i2++;
        }
        // A positive len rotates the result left by len places: for example, abcde with len 2
        // becomes cdeab.
        if (len > 0) {
            char[] temp = new char[mode];
            System.arraycopy(res, 0, temp, 0, mode);
            System.arraycopy(temp, 0, res, mode - len, len);
            System.arraycopy(temp, len, res, 0, mode - len);
            seed = (counter + 51) % 128;
            if (seed % 2 == 0) {
            }
        }
        // z reverses the rotated characters end to end before the String is built.
        if (z) {
            char[] reversed = new char[mode];
            i2 = 0;
            while (i2 < mode) {
                counter = (seed + 13) % 128;
                if (counter % 2 != 0) {
                    reversed[i2] = res[(mode >> i2) + 0];
                    i2 += 90;
                } else {
                    reversed[i2] = res[(mode - i2) - 1];
                    i2++;
                }
            }
            res = reversed;
        }
        String str = new String(res);
        seed = (counter + 73) % 128;
        switch (seed % 2) {
            case 0:
                return str;
            default:
                return str;
        }
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
