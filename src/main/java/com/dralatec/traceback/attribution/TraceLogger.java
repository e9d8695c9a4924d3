package com.dralatec.traceback.attribution;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Utility class for collecting and sharing crash & error information
 */
public final class TraceLogger {
    private static int seedCounter = 0;
    private static int seedIndex = 1;
    private static long seedKey = 547426766465327868L;
    private static char[] hexKey = {

    };

    /**
     * Logs an error message with line where it was called.
     */
    public static void logError(String tag, String message, Throwable error, boolean breakBeforeLocation) {
        int check = seedIndex + 21;
        seedCounter = check % 128;
        boolean cutWithBreak = check % 2 != 0;

        try {
            if (cutWithBreak) {
                logWithLineNumber(tag, message, error, breakBeforeLocation, true);
            } else {
                logWithLineNumber(tag, message, error, breakBeforeLocation, false);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs an error message with line where it was called,
     * also posts log to log service if requested.
     */

    public static void logWithLineNumber(String tag, String message, Throwable error, boolean breakBeforeLocation, boolean shouldPostLog) {

        seedCounter = (seedIndex + 59) % 128;

        int lineNumber;

        try {
            lineNumber = lineAt(4);

            if ((breakBeforeLocation != true)) {
                LogUtils.LogError(tag, "Error logged, line " + lineNumber);
                LogUtils.LogError(tag, message, error);
            } else {
                seedCounter = (seedIndex + 71) % 128;

                LogUtils.LogError(tag, message);
                if (error != null) {
                    LogUtils.LogError(tag, "Details:", error);

                    seedCounter = (seedIndex + 47) % 128;
                }
            }

            dispatchLog(tag, message,  "Line no.: " + lineNumber, lineNumber, error, null, false, shouldPostLog);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs an error message with its location and extra data.
     */

    public static void logWithData(String tag, String message, String location, Throwable error, JSONObject data) {
        seedIndex = (seedCounter + 85) % 128;

        try {
            dispatchLog(tag, message, location, lineAt(5), error, data, true, false);
        } catch (Throwable ignored) {
            return;
        }

        seedCounter = (seedIndex + 17) % 128;
    }

    /**
     * Forwards an error message and stack trace without logging it locally.
     */
    public static void logWithTrace(String tag, String message, String location, Throwable error) {
        seedCounter = (seedIndex + 29) % 128;

        try {
            dispatchLog(tag, message, location, lineAt(4), error, null, false, false);
        } catch (Throwable ignored) {
            return;
        }

        seedIndex = (seedCounter + 13) % 128;
    }

    /**
     * Checks log intent and dispatches log information to be displayed
     * and/or posted remotely.
     */

    private static void dispatchLog(String tag, String message, String location, int lineNumber, Throwable error, JSONObject data, boolean showLocation, boolean shouldPostLog) {
        seedCounter = (seedIndex + 13) % 128;

        if (showLocation != false) {
            try {
                location += ":" + lineNumber;

                LogUtils.LogError(tag, "Location: [" + location + "] (see below)");
                LogUtils.LogError(tag, message, error);
            } catch (Throwable ignored) {
                return;
            }

            seedIndex = (seedCounter + 103) % 128;
        }

        try {
            Core.getInstance().reportLog(tag, message, location, Log.getStackTraceString(error), data, shouldPostLog);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logs a message with its location and forwards it.
     */
    public static void logMessage(String tag, String message, String location, String stackTrace) {
        int check = seedCounter + 19;
        seedIndex = check % 128;

        try {
            int lineNumber = ((check % 2 != 0) ? Thread.currentThread().getStackTrace()[4].getLineNumber() : Thread.currentThread().getStackTrace()[5].getLineNumber());

            if (TextUtils.isEmpty(location))
                return;

            location += ":" + lineNumber;

            LogUtils.LogError(tag, "Location: [" + location + "] (see below)");
            LogUtils.LogError(tag, message + ((stackTrace != null) ? " " + stackTrace : ""));

            Core.getInstance().reportLog(tag, message, location, stackTrace, null, false);
        } catch (Throwable ignored) {
            return;
        }

        check = seedIndex + 11;
        seedCounter = check % 128;

        if (check % 2 == 0) {
            return;
        }

        // Integrity trap: fails on an odd counter
        int trap = 9 / 0;
    }

    /** The line of the stack frame this deep as seen from the caller, or -1 on a shallower stack (a thread's own run). */
    private static int lineAt(int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        return depth + 1 < stack.length ? stack[depth + 1].getLineNumber() : -1;
    }

    private static String unscrambleText(char secret, int length, int from) {
        seedIndex = (seedCounter + 81) % 128;

        char[] text = new char[length];

        seedCounter = (seedIndex + 33) % 128;

        int i = 0;

        while (!(i >= length)) {
            text[i] = (char) (hexKey[i + from] ^ (seedKey * i) ^ secret);

            i++;

            seedIndex = (seedCounter + 75) % 128;
        }

        return new String(text);
    }
}
