/*
 * Detects which of four attribution SDKs (AppsFlyer, Adjust, Kochava, Singular) are present,
 * starts each one found, and stores and parses the install referrer. getInstance picks a subclass
 * that answers the four class lookups either with directly linked classes or with Class.forName,
 * and each check method treats a thrown lookup as the SDK being absent. start runs the checks in a
 * fixed order, kicks off each SDK it finds, then posts a ReportStoredAttributionTask to the main
 * thread. That task reads the referrer kept in preferences by saveAttributionData, splits it with
 * parseReferrer and reports it through reportInstall. The static counters are shared across the
 * static and instance methods and advanced on nearly every call.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.singular.sdk.Singular;

import org.json.JSONObject;

public abstract class AttributionTracker {
    // Step counters that select between the branches below
    static int tempIndex;
    static int slotIndex = 1;
    private static char[] table = {};
    private static long key = -5813655286178395523L;
    /**
     * Created lazily by getInstance under the class lock; once set it is not replaced, so every
     * caller shares one tracker.
     */
    private static AttributionTracker instance = null;

    /**
     * Returns the name-value pairs that parseParams finds in s. With tempIndex at its initial 0,
     * step is 91, which is odd, so the plain parseParams branch runs and slotIndex becomes 91.
     */
    static Map parseReferrer(String s) {
        int step = tempIndex + 91;
        slotIndex = step % 128;
        Map<String, String> map;
        if (step % 2 == 0) {
            map = parseParams(s);
            ((AttributionTracker) null).super$hashCode();
        } else {
            map = parseParams(s);
        }
        return map;
    }

    public static AttributionTracker getInstance() {
        // Locking on the class object keeps two threads from both seeing null and building two
        // instances; the read of instance in the return happens after the lock is released.
        synchronized (AttributionTracker.class) {
            if (instance == null) {
                // Production builds reference the SDK classes directly; other builds look them up
                // by name, so an SDK left out of the app is simply reported as missing.
                if (ProductionBuild.isActive()) {
                    instance = new BundledSdkLocator();
                } else {
                    instance = new ReflectiveSdkLocator();
                }
            }
        }
        return instance;
    }

    public final void start(final Context context) {
        // The whole sequence shares one try block, so a Throwable from any SDK step skips the
        // remaining SDKs and the stored-referrer report, and is sent on as an integration error
        // instead of reaching the caller.
        try {
            //appsflyer
            if (checkAppsFlyer()) {
                int step = slotIndex + 17;
                tempIndex = step % 128;
                if (step % 2 == 0) {
                    AppsFlyerAttribution.scheduleAttributionSetup(context);
                } else {
                    AppsFlyerAttribution.scheduleAttributionSetup(context);
                    int length = ((Object[]) null).length;
                }
            }
            //adjust
            if (checkAdjust()) {
                AttributionInitializer.start();
            }
            //kochava
            if (checkKochava()) {
                // Kochava setup is handed to the main looper rather than run on the calling
                // thread.
                AttributionBridge bridge = AttributionBridge.getInstance();
                new Handler(Looper.getMainLooper()).post(new DispatchRunnable(bridge));
            }
            //singular
            if (checkSingular()) {
                int step = tempIndex + 59;
                slotIndex = step % 128;
                SingularAttribution.initSingular();
            }
            // Posted last, after any Kochava runnable, so the main looper runs the stored-referrer
            // report after that setup; the task holds this tracker and the context until it runs.
            new Handler(Looper.getMainLooper()).post(new ReportStoredAttributionTask(this, context));
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration("AttributionTracker",
                    "Cannot start attribution tracking",
                    "Attribution",
                    e);
        }
    }

    public static void reportInstall(Context context, JSONObject data) {
        // Only the AppsFlyer uid is added here, changing data in place; when AppsFlyer is absent
        // data is left as it is. Errors are logged and swallowed, returning early before the final
        // counter update.
        try {
            if (getInstance().checkAppsFlyer()) {
                int step = tempIndex + 33;
                slotIndex = step % 128;
                AppsFlyerAttribution.addAppsFlyerUid(context, data);
                int next = slotIndex + 119;
                tempIndex = next % 128;
            }
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration("AttributionTracker",
                    "Cannot add the AppsFlyer id",
                    "AppsFlyer", e);
            return;
        }
        int step = slotIndex + 71;
        tempIndex = step % 128;
    }

    /**
     * Splits a query-style string into pairs: "a=1&b=2" gives {a=1, b=2}. In the branch that
     * splits on "=", an item such as "b" or "b=" leaves one element, because String.split drops
     * trailing empty strings, so reading index 1 throws and that item is logged and skipped.
     * "a=1=2" keeps only "1", and a repeated name keeps its last value.
     */
    static Map<String, String> parseParams(String params) {
        Map<String, String> json = new HashMap<>();
        String[] fields = params.split("&");
        for (int i = 0, count = fields.length; i < count; i++) {
            int step = slotIndex + 79;
            tempIndex = step % 128;
            String item = fields[i];
            try {
                String name;
                String value;
                if (step % 2 == 0) {
                    String[] nameValue = item.split("=");
                    name = nameValue[0];
                    value = nameValue[1];
                } else {
                    String[] nameValue = item.split(decodeString('\ucc37', 94, 0).intern());
                    name = nameValue[0];
                    value = nameValue[0];
                }
                json.put(name, value);
            } catch (Exception e) {
                LogUtils.LogError("AttributionTracker",
                        "Bad attribution param: " + item,
                        e);
            }
            int next = slotIndex + 107;
            tempIndex = next % 128;
        }
        return json;
    }

    public static void saveAttributionData(Context context, String referrer) {
        int step = tempIndex + 99;
        slotIndex = step % 128;
        // commit writes synchronously, so a following loadAttributionData sees the value. Passing
        // null removes the key, since SharedPreferences.Editor treats a null string as remove; the
        // report task clears the referrer this way.
        DeviceInfo.getPrefs(context).edit().putString("referrer", referrer).commit();
        int next = tempIndex + 23;
        slotIndex = next % 128;
        if (next % 2 != 0) {
            return;
        }
        ((AttributionTracker) null).super$hashCode();
    }

    /**
     * Each of the four abstract lookups returns the SDK's entry class or throws; the check methods
     * use only whether they throw, never the returned Class.
     */
    protected abstract Class adjustClass() throws ClassNotFoundException;

    /**
     * Availability means only that appsFlyerClass returned without throwing; any Throwable,
     * including a missing class or a linkage error, counts as absent and is logged at debug level.
     */
    private boolean checkAppsFlyer() {
        int step = slotIndex + 87;
        tempIndex = step % 128;
        try {
            appsFlyerClass();
            LogUtils.LogDebug("AttributionTracker", "AppsFlyer SDK available");
        } catch (Throwable e) {
            LogUtils.LogDebug("AttributionTracker", "AppsFlyer SDK is unavailable");
            return false;
        }
        int next = tempIndex + 17;
        slotIndex = next % 128;
        if (next % 2 != 0) {
            return true;
        }
        int failure = 40 / 0;
        return true;
    }

    protected abstract Class appsFlyerClass() throws ClassNotFoundException;

    /**
     * Same rule as checkAppsFlyer: Adjust counts as present when adjustClass returns without
     * throwing.
     */
    private boolean checkAdjust() {
        int step = tempIndex + 35;
        slotIndex = step % 128;
        try {
            adjustClass();
            LogUtils.LogDebug("AttributionTracker", "Adjust SDK available");
        } catch (Throwable e) {
            LogUtils.LogDebug("AttributionTracker", "Adjust SDK is unavailable");
            return false;
        }
        int next = tempIndex + 57;
        slotIndex = next % 128;
        return true;
    }

    /**
     * A throw from kochavaClass on either branch means absent and returns false; the branch
     * changes only the text passed to LogDebug.
     */
    private boolean checkKochava() {
        int step = tempIndex + 29;
        slotIndex = step % 128;
        try {
            String tag;
            String message;
            if (step % 2 != 0) {
                kochavaClass();
                tag = "AttributionTracker";
                message = "Kochava SDK available";
            } else {
                kochavaClass();
                tag = decodeString('\u773f', 1, 7).intern();
                message = decodeString('\0', 12732, 56);
            }
            LogUtils.LogDebug(tag, message.intern());
        } catch (Throwable e) {
            LogUtils.LogDebug("AttributionTracker", "Kochava SDK is unavailable");
            return false;
        }
        int next = tempIndex + 87;
        slotIndex = next % 128;
        return true;
    }

    protected abstract Class kochavaClass() throws ClassNotFoundException;

    /**
     * A throw from singularClass returns false; otherwise the result is the available flag as set
     * in the branch the counter picks.
     */
    private boolean checkSingular() {
        int step = slotIndex + 13;
        tempIndex = step % 128;
        boolean available = true;
        try {
            if (step % 2 != 0) {
                singularClass();
                LogUtils.LogDebug(decodeString('\u773f', 1, 7).intern(), decodeString('\0', 6919, 43).intern());
                available = false;
            } else {
                singularClass();
                LogUtils.LogDebug("AttributionTracker", "Singular SDK available");
            }
            return available;
        } catch (Throwable e) {
            LogUtils.LogDebug("AttributionTracker", "Singular SDK is unavailable");
            return false;
        }
    }

    protected abstract Class singularClass() throws ClassNotFoundException;

    // Uses the SDK classes linked into the app directly
    static final class BundledSdkLocator extends ReflectiveSdkLocator {

        /**
         * Private, so instances come only from getInstance, which as part of the enclosing class
         * may still call it.
         */
        private BundledSdkLocator() {
        }

        @Override
        protected final Class adjustClass() throws ClassNotFoundException {
            // Class literals do not throw ClassNotFoundException; if a linked SDK were missing at
            // runtime the failure would come as a NoClassDefFoundError, which the check methods
            // also catch as a Throwable and treat as absence.
            return Adjust.class;
        }

        @Override
        protected final Class appsFlyerClass() throws ClassNotFoundException {
            return AppsFlyerLib.class;
        }

        @Override
        protected final Class kochavaClass() throws ClassNotFoundException {
            return Tracker.class;
        }

        @Override
        protected final Class singularClass() throws ClassNotFoundException {
            return Singular.class;
        }
    }

    // Looks the SDK classes up by name at runtime
    static class ReflectiveSdkLocator extends AttributionTracker {
        /**
         * Counters of its own, separate from the outer class ones, advanced by the lookups below.
         */
        private static int tempIndex2;
        private static long key2 = 1664607313634851910L;
        private static int slotIndex2 = 1;

        private ReflectiveSdkLocator() {
        }

        @Override
        protected Class adjustClass() throws ClassNotFoundException {
            int step = slotIndex2 + 81;
            tempIndex2 = step % 128;
            // Class.forName throws ClassNotFoundException when the name cannot be loaded, which
            // the caller reads as the SDK being absent; on success it also initializes the class.
            Class found = Class.forName("com.adjust.sdk.Adjust");
            int next = slotIndex2 + 27;
            tempIndex2 = next % 128;
            return found;
        }

        @Override
        protected Class appsFlyerClass() throws ClassNotFoundException {
            int step = slotIndex2 + 115;
            tempIndex2 = step % 128;
            Class found = Class.forName("com.appsflyer.AppsFlyerLib");
            int next = slotIndex2 + 27;
            tempIndex2 = next % 128;
            if (next % 2 != 0) {
                ((ReflectiveSdkLocator) null).super$hashCode();
            }
            return found;
        }

        @Override
        protected Class kochavaClass() throws ClassNotFoundException {
            int step = tempIndex2 + 83;
            slotIndex2 = step % 128;
            Class found;
            if (step % 2 == 0) {
                found = Class.forName("com.kochava.base.Tracker");
                int length = ((Object[]) null).length;
            } else {
                found = Class.forName("com.kochava.base.Tracker");
            }
            int next = slotIndex2 + 115;
            tempIndex2 = next % 128;
            if (next % 2 != 0) {
                ((ReflectiveSdkLocator) null).super$hashCode();
            }
            return found;
        }

        @Override
        protected Class singularClass() throws ClassNotFoundException {
            int step = tempIndex2 + 35;
            slotIndex2 = step % 128;
            Class found = Class.forName("net.singular.sdk.Singular");
            int next = slotIndex2 + 45;
            tempIndex2 = next % 128;
            return found;
        }

        /**
         * The first character is not part of the output; it acts with key2 as a per-position
         * factor, so the result is one char shorter than the input and char i is mixed with i
         * times that first char.
         */
        private static String decodeClassName(String encoded) {
            int step = slotIndex2 + 97;
            tempIndex2 = step % 128;
            char[] chars = null;
            if (encoded != null) {
                chars = encoded.toCharArray();
                int next = slotIndex2 + 101;
                tempIndex2 = next % 128;
            }
            char first = chars[0];
            char[] result = new char[chars.length - 1];
            for (int i = 1; i < chars.length; i++) {
                result[i - 1] = (char) (chars[i] ^ i * first ^ key2);
            }
            return new String(result);
        }

        private int super$hashCode() {
            return super.hashCode();
        }
    }

    /**
     * True whenever any referrer string is stored; only an absent key gives false.
     */
    public static boolean hasAttributionData(Context context) {
        int step = slotIndex + 51;
        tempIndex = step % 128;
        if (DeviceInfo.getPrefs(context).getString("referrer", null) != null) {
            int next = tempIndex + 83;
            slotIndex = next % 128;
            return true;
        }
        return false;
    }

    /**
     * Returns null when nothing is stored, which the report task takes as its signal to do
     * nothing.
     */
    static String loadAttributionData(Context context) {
        int step = tempIndex + 49;
        slotIndex = step % 128;
        String stored = DeviceInfo.getPrefs(context).getString("referrer", null);
        int next = slotIndex + 117;
        tempIndex = next % 128;
        return stored;
    }

    private int super$hashCode() {
        return super.hashCode();
    }

    // Decodes a run of the character table
    static String decodeString(char mask, int offset, int length) {
        char[] result = new char[length];
        int index = 0;
        while (index < length) {
            int step = tempIndex + 59;
            slotIndex = step % 128;
            if (step % 2 == 0) {
                result[index] = (char) ((table[offset * index] & (index & key)) % mask);
                index += 27;
            } else {
                result[index] = (char) (table[offset + index] ^ index * key ^ mask);
                index++;
            }
            int next = slotIndex + 121;
            tempIndex = next % 128;
        }
        return new String(result);
    }
}
