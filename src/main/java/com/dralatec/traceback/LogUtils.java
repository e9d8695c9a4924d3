package com.dralatec.traceback;

import android.util.Log;

/** Logging for the SDK: errors always, debug output only while {@link #logDebug} is set. */
public final class LogUtils {
    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LogError(String tag, String message, Throwable error) {
        Log.e(tag, String.valueOf(message), error);
    }
}
