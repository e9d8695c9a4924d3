/*
 * Connects the Facebook ads SDK (com.facebook.ads classes) to the TracebackListener interface.
 * initialize builds the native, banner, audience network and listener-patch helpers, and the
 * getters report the integration name, its versions and the supported SDK version bounds. Helper
 * methods decide whether an action URL is an ad link rather than an app-store link, find a
 * placement id by walking an ad object's fields, and fill a JSON ad-details object with placement,
 * type, integration and version keys. Both static counters are shared by every instance and
 * changed as a side effect of nearly every method.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.settings.AdSdkVersion;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four helper fields stay null until initialize runs.
 */
class FacebookAdsIntegration implements TracebackListener {
    private static long xorKey = -2615956929869368044L;
    private static int callCounter;
    private static char[] encodedChars;
    /**
     * Built once when the class loads. The label placeholder is left in the text, so each console
     * line reads label:kind:json, using whatever label the script holds when it runs.
     */
    static final String trackingScript;
    private static int branchCounter;
    private NativeAdTracker nativeAdTracker;
    private FacebookBannerIntegration bannerIntegration;
    private AudienceNetworkIntegration audienceNetworkIntegration;
    private NativeAdListenerPatcher nativeAdListenerPatcher;
    Map<String, JSONObject> eventCache = new HashMap<>();

    static {
        try {
            branchCounter = 1;
            trackingScript = new StringBuilder().append("(function(){var label='%LABEL%';function send(kind,data){console.log(label+':'+kind+':'+JSON.stringify(data));}var a=document.querySelector('a[href]');if(a){var h=a.getAttribute('href'),m=/[?&]link=([^&]*)/.exec(h),d={};d['")
                    .append(LocalEventConsts.EVENT_KEY_DESTINATION_URL).append("']=h;d['")
                    .append(LocalEventConsts.EVENT_KEY_FINAL_URL).append("']=m?decodeURIComponent(m[1]):null;send('data',d);}document.addEventListener('click',function(e){var t=e.target.closest&&e.target.closest('a[href]');if(t){var c={click_url:t.getAttribute('href')};c['")
                    .append(LocalEventConsts.EVENT_KEY_CLICK_SOURCE).append("']='js';send('click',c);}},true);})();").toString();
            int i = callCounter + 125;
            branchCounter = i % 128;
        } catch (Throwable t) {
            // Writing throw here tells the compiler this path never completes, which keeps the
            // final trackingScript definitely assigned.
            throw sneakyThrow(t);
        }
    }

    /**
     * Package-visible entry to matchPlacementId, used by the field checker in extractPlacementId.
     */
    static String placementIdOf(Object value) {
        int i = callCounter + 13;
        branchCounter = i % 128;
        String s = matchPlacementId(value);
        int i2 = callCounter + 47;
        branchCounter = i2 % 128;
        if (i2 % 2 != 0) {
            return s;
        }
        int length = ((Object[]) null).length;
        return s;
    }

    @Override
    public void initialize(Context context) {
        // The context argument is unused. Each call replaces all four helpers with fresh
        // instances.
        audienceNetworkIntegration = new AudienceNetworkIntegration();
        bannerIntegration = new FacebookBannerIntegration();
        nativeAdListenerPatcher = new NativeAdListenerPatcher();
        nativeAdTracker = new NativeAdTracker();
        int i = branchCounter + 49;
        callCounter = i % 128;
        if (i % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    @Override
    public String getListenerName() {
        int i = callCounter + 3;
        branchCounter = i % 128;
        return (i % 2 == 0 ? decode('\0', 1, 104) : "facebook").intern();
    }

    @Override
    public String getListenerVersion() {
        int i = branchCounter + 115;
        callCounter = i % 128;
        int offset;
        int length;
        if (i % 2 == 0) {
            offset = 8;
            length = 5;
        } else {
            offset = 43;
            length = 3;
        }
        // This must match the EVENT_KEY_IV value written in addAdDetails.
        String s = "2.3.5".intern();
        int i3 = branchCounter + 63;
        callCounter = i3 % 128;
        return s;
    }

    @Override
    public String getSdkVersion() {
        int i = branchCounter + 75;
        callCounter = i % 128;
        boolean odd = i % 2 != 0;
        try {
            String sdkVersion;
            if (odd) {
                // Reads the first static String field declared on AdSdkVersion through reflection.
                sdkVersion = (String) IntegrationUtils.getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
                int length = ((Object[]) null).length;
            } else {
                sdkVersion = (String) IntegrationUtils.getFirstFieldOfType(AdSdkVersion.class, String.class).get(null);
            }
            return sdkVersion;
        } catch (Throwable t) {
            // Older SDKs keep the version class in another package
            try {
                // If neither class can be read, the method returns null, and addAdDetails passes
                // that null on under the SIV key.
                return (String) IntegrationUtils.getFirstFieldOfType(com.facebook.ads.internal.AdSdkVersion.class,
                        String.class).get(null);
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    @Override
    public String getMinAgentVersion() {
        int i = branchCounter + 83;
        callCounter = i % 128;
        int offset;
        int length;
        if (i % 2 == 0) {
            offset = 13;
            length = 5;
        } else {
            offset = 96;
            length = 4;
        }
        return "2.6.0".intern();
    }

    @Override
    public String getMinSdkVersion() {
        int i = callCounter + 93;
        branchCounter = i % 128;
        int offset;
        int length;
        if (i % 2 == 0) {
            offset = 96;
            length = 39;
        } else {
            offset = 18;
            length = 6;
        }
        // Lower bound of the supported Facebook SDK range. The upper bound is in getMaxSdkVersion.
        String s = "4.22.0".intern();
        int i3 = branchCounter + 69;
        callCounter = i3 % 128;
        return s;
    }

    @Override
    public String getMaxSdkVersion() {
        int i = callCounter + 25;
        branchCounter = i % 128;
        int offset;
        int length;
        if (i % 2 == 0) {
            offset = 54;
            length = 45;
        } else {
            offset = 24;
            length = 6;
        }
        String s = "4.99.0".intern();
        int i3 = branchCounter + 13;
        callCounter = i3 % 128;
        return s;
    }

    /**
     * Adds keys to the caller's object and returns that same object. If a JSONException occurs,
     * the error is logged and the object is returned with only the keys added before the failure.
     */
    final JSONObject addAdDetails(JSONObject adDetails, Advertising.AdType type, String adUnitId) {
        try {
            adDetails.put("placementId", adUnitId);
            // With a null type, null is put below, and org.json's put removes the key rather than
            // storing a null.
            Integer adType = null;
            if (type != null) {
                int i = callCounter + 37;
                branchCounter = i % 128;
                adType = type.getValue();
            }
            adDetails.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType);
            adDetails.put(LocalEventConsts.EVENT_KEY_INTEGRATION, "facebook");
            adDetails.put(LocalEventConsts.EVENT_KEY_IV, "2.3.5");
            // The reflective lookup runs again on every call. A null result removes the SIV key.
            adDetails.put(LocalEventConsts.EVENT_KEY_SIV, getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError("FacebookAdsIntegration",
                    new StringBuilder().append("Cannot add the ad details: ").append(e.getLocalizedMessage()).toString());
            return adDetails;
        }
        int i = branchCounter + 97;
        callCounter = i % 128;
        return adDetails;
    }

    static boolean isAdUrl(String actionUrl) {
        if (!TextUtils.isEmpty(actionUrl)) {
            int i = branchCounter + 5;
            callCounter = i % 128;
            boolean matchesPrefix;
            if (i % 2 != 0) {
                matchesPrefix = actionUrl.startsWith(decode('\0', 33, 38).intern());
            } else {
                matchesPrefix = actionUrl.startsWith("fbad://fbad/");
            }
            if ((matchesPrefix || actionUrl.startsWith("http")) && !isMarketLink(actionUrl)) {
                int i1 = callCounter + 3;
                branchCounter = i1 % 128;
                return i1 % 2 != 0;
            }
        }
        int i = branchCounter + 87;
        callCounter = i % 128;
        return false;
    }

    static boolean isMarketLink(String actionUrl) {
        try {
            // Percent-decoding comes first so that encoded store URLs still match the prefixes. A
            // null URL throws here, is caught, stays null and gives false below. Note that
            // decoding also turns '+' into a space.
            actionUrl = URLDecoder.decode(actionUrl, "UTF-8");
        } catch (Exception e) {
            // keep the undecoded value
        }
        if (!TextUtils.isEmpty(actionUrl)) {
            int i = callCounter + 13;
            branchCounter = i % 128;
            boolean noPrefix;
            if (i % 2 != 0) {
                noPrefix = !actionUrl.startsWith("market://");
            } else {
                noPrefix = !actionUrl.startsWith(decode('\0', 27, 122).intern());
            }
            if (noPrefix) {
                int i1 = callCounter + 101;
                branchCounter = i1 % 128;
                if (!actionUrl.startsWith("https://play.google.com/store/apps/")) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Searches the owner's object graph for the first field whose non-null value yields a
     * placement id. The "com.facebook." prefix list and the limit 4 are passed through unchanged.
     */
    final String extractPlacementId(Object owner) {
        IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(owner,
                new IntegrationUtils.ObjectFieldChecker() {
            @Override
            public final boolean check(IntegrationUtils.ObjectField field) {
                return field.getValue() != null && FacebookAdsIntegration.placementIdOf(field.getValue()) != null;
            }
        }, new IntegrationUtils.FieldGetter() {
            @Override
            public final Field[] get(Object object) {
                // getDeclaredFields returns only the fields declared on the object's own class,
                // not inherited ones.
                return object.getClass().getDeclaredFields();
            }
        }, Arrays.asList(new String[]{"com.facebook."}), 4);
        // No field passed the checker, so there is no placement id.
        if (objectField == null) {
            int i = callCounter + 95;
            branchCounter = i % 128;
            return null;
        }
        int i = callCounter + 69;
        branchCounter = i % 128;
        if (i % 2 != 0) {
            // The checker returns only a boolean, so the match is run again on the found value to
            // get the id string.
            return matchPlacementId(objectField.getValue());
        }
        String placementId = matchPlacementId(objectField.getValue());
        int i1 = 67 / 0;
        return placementId;
    }

    private static String matchPlacementId(Object value) {
        // Digits followed by one or more underscore-and-digits groups. "123456_7890" matches, but
        // "123456" and "12_ab" do not.
        String placementIdPattern = "^\\d+(_\\d+)+$";
        boolean controllerMissing = false;
        try {
            // For a DisplayAdController, the id is the first string inside it that matches the
            // pattern.
            if (DisplayAdController.class.isInstance(value)) {
                int i = branchCounter + 79;
                callCounter = i % 128;
                return IntegrationUtils.getFirstString(value, placementIdPattern);
            }
        } catch (NoClassDefFoundError e) {
            // without DisplayAdController, plain strings are matched against the pattern instead
            controllerMissing = true;
        }
        // Plain strings are tested only when DisplayAdController is missing. If the class loads, a
        // String value gives null.
        if (controllerMissing && String.class.isInstance(value)) {
            String placementId = (String) value;
            if (Pattern.compile(placementIdPattern).matcher(placementId).matches()) {
                int i = branchCounter + 123;
                callCounter = i % 128;
                return placementId;
            }
        }
        int i = branchCounter + 67;
        callCounter = i % 128;
        if (i % 2 == 0) {
            return null;
        }
        int length = ((Object[]) null).length;
        return null;
    }

    /**
     * Each output char is the table entry at offset+index, XORed with index times xorKey and with
     * key, keeping the low 16 bits. offset+length must stay within encodedChars.
     */
    private static String decode(char key, int offset, int length) {
        int i = callCounter + 17;
        branchCounter = i % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey ^ key);
            index++;
            int i4 = branchCounter + 107;
            callCounter = i4 % 128;
        }
        return new String(chars);
    }

    /**
     * Nothing is released here, and the helpers created in initialize stay in place.
     */
    @Override
    public void shutdown() {
        int i = callCounter + 33;
        branchCounter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        int i1 = 74 / 0;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes through unchanged with no
        // ClassCastException. The RuntimeException return type exists only so that callers can
        // write throw in front of the call.
        throw (T) thrown;
    }
}
