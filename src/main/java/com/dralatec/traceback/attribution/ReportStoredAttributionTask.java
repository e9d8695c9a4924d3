/*
 * Turns a stored install referrer into one install event when run. safeRun loads the referrer and
 * returns at once if none is stored. Otherwise it builds a map holding the raw string under
 * "referrer" plus every pair parseReferrer finds, wraps it in a JSONObject and lets reportInstall
 * add the AppsFlyer uid. It then sends the result to Core as "install" and removes the stored
 * referrer, so a later run finds nothing.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// Reports the stored attribution data once and then clears it
final class ReportStoredAttributionTask extends SafeRunnable {
    private static int tempIndex;
    private static int slotIndex = 1;
    private static long key = 8731449006744105464L;
    private AttributionTracker owner;
    /**
     * Used for every preferences read and write and for the AppsFlyer call.
     */
    private Context context;

    ReportStoredAttributionTask(AttributionTracker pOwner, Context pContext) {
        owner = pOwner;
        context = pContext;
    }

    @Override
    public final void safeRun() {
        int step = slotIndex + 71;
        tempIndex = step % 128;
        String referrer;
        if (step % 2 == 0) {
            referrer = AttributionTracker.loadAttributionData(context);
            if (referrer == null) {
                return;
            }
        } else {
            referrer = AttributionTracker.loadAttributionData(context);
            ((ReportStoredAttributionTask) null).super$hashCode();
            if (referrer == null) {
                return;
            }
        }
        // putAll runs after the raw put, so a parsed parameter literally named referrer replaces
        // the raw string in the report.
        Map params = new HashMap<>();
        params.put("referrer", referrer);
        params.putAll(AttributionTracker.parseReferrer(referrer));
        JSONObject report = new JSONObject(params);
        AttributionTracker.reportInstall(context, report);
        Core.getInstance().track("install", report);
        // Cleared only after tracking, so if an earlier step throws, the referrer stays stored and
        // a later run may report it again.
        AttributionTracker.saveAttributionData(context, null);
        int next = slotIndex + 9;
        tempIndex = next % 128;
    }

    private int super$hashCode() {
        return super.hashCode();
    }

    /**
     * Drops the first character, using it with key as the per-position factor, so the result is
     * one char shorter than the input.
     */
    private static String decodeKey(String encoded) {
        int step = slotIndex + 99;
        tempIndex = step % 128;
        int index = 1;
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char first = chars[0];
        char[] result = new char[chars.length - 1];
        while (index < chars.length) {
            int next = tempIndex + 91;
            slotIndex = next % 128;
            if (next % 2 != 0) {
                result[index - 1] = (char) (chars[index] ^ index * first ^ key);
                index++;
            } else {
                result[index + 1] = (char) (chars[index] ^ index >>> first ^ key);
                index += 31;
            }
        }
        return new String(result);
    }
}
