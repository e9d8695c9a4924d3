package com.dralatec.traceback.integrations.facebookan;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Tracks clicks and impressions of Facebook native ads.
 */
/* package */ abstract class NativeAdTrackerBase extends FacebookAdsIntegration {
    // helper to create JSON blob from an Ad

    private static JSONObject createAdJson(Ad ad) {
        JSONObject adJson = new JSONObject();
        try {
            adJson.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            adJson.put("kind", ad.getClass().getSimpleName());

        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                    "Cannot build the ad's data", "facebook", e);
        }
        int step = stateCounter + 33;
        stateFlag = step % 128;
        int parity = step % 2;
        return adJson;
    }

    private String findDestinationUrl(Ad ad) {
        int step = stateCounter + 81;
        stateFlag = step % 128;
        int parity = step % 2;
        IntegrationUtils.ObjectField objectField;
        try {
            if (parity == 0) {
                int length = ((Object[]) null).length;
                if (ad == null) {
                    return null;
                }
            } else if (ad == null) {
                return null;
            }

            objectField = IntegrationUtils.getObjectField(ad, new IntegrationUtils.ObjectFieldChecker() {
                private static int checkCounter = 1;
                private static int checkFlag;
                private static int lengthOffset = 15;
                private static int indexOffset = -98374091;
                private static byte[] byteTable = {};
                private static int charOffset = -86669504;

                @Override
                public final boolean check(IntegrationUtils.ObjectField src) {
                    if (src.getField().getType().equals(Uri.class)) {
                        int step = checkCounter + 27;
                        checkFlag = step % 128;
                        int parity = step % 2;
                        Uri val = (Uri) src.getValue();
                        if (val != null && val.toString()
                                .startsWith("fbad://")) {
                            int next = checkFlag + 75;
                            checkCounter = next % 128;
                            if (next % 2 == 0) {
                                int quotient = 82 / 0;
                            }
                            return true;
                        }
                    }
                    return false;
                }

                // Decodes an embedded string from byteTable.
                private static String decodeBytes(short delta, int lengthBase, int charBase, int index, byte mask) {
                    StringBuilder builder = new StringBuilder();
                    int length = lengthBase + lengthOffset;
                    int fromTable;
                    if (length != -1) {
                        fromTable = 0;
                    } else {
                        int step = checkFlag + 103;
                        checkCounter = step % 128;
                        int parity = step % 2;
                        fromTable = 1;
                    }
                    if (fromTable != 0) {
                        if (byteTable != null) {
                            length = (byte) (byteTable[indexOffset + index] + lengthOffset);
                            int step = checkCounter + 45;
                            checkFlag = step % 128;
                            int parity = step % 2;
                        } else {
                            length = (short) (((short[]) null)[indexOffset + index] + lengthOffset);
                        }
                    }
                    if (length > 0) {
                        int step = checkFlag + 43;
                        checkCounter = step % 128;
                        int parity = step % 2;
                        int position = index + length - 2 + indexOffset + (fromTable != 0 ? 1 : 0);
                        char c = (char) (charBase + charOffset);
                        builder.append(c);
                        for (int i = 1; i < length; i++) {
                            if (byteTable == null) {
                                c += (short) (((short[]) null)[position] + delta) ^ mask;
                                position--;
                            } else {
                                c += (byte) (byteTable[position] + delta) ^ mask;
                                position--;
                            }
                            builder.append(c);
                        }
                    }
                    return builder.toString();
                }
            }, new IntegrationUtils.FieldGetter() {
                @Override
                public final Field[] get(Object value) {
                    return IntegrationUtils.getFields(value, true);
                }
            }, Arrays.asList(new String[]{"com.facebook.ads."}), 3);

            if (objectField == null) {
                return null;
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                    "Cannot find ad link", "facebook", e);
            return null;
        }
        int step2 = stateCounter + 105;
        stateFlag = step2 % 128;
        int parity2 = step2 % 2;
        try {
            return ((Uri) objectField.getValue()).toString();
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                    "Cannot find ad link", "facebook", e);
            return null;
        }
    }

    private JSONObject buildAdData(Ad ad) {
        JSONObject adJson = createAdJson(ad);

        eventCache.remove(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH));

        String destUrl = findDestinationUrl(ad);
        if (destUrl != null) {
            try {
                adJson.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, destUrl);
                if (destUrl.startsWith("fbad://open_link?")) {
                    int step = stateFlag + 31;
                    stateCounter = step % 128;
                    int parity = step % 2;
                    if (parity != 0) {
                        adJson.put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                                URLDecoder.decode(IntegrationUtils.getQueryParameter(destUrl, readKeyedChars('\0', 11, 2).intern()),
                                        readKeyedChars('\0', 6, 5).intern()));
                    } else {
                        adJson.put(LocalEventConsts.EVENT_KEY_FINAL_URL,
                                URLDecoder.decode(IntegrationUtils.getQueryParameter(destUrl, "link"),
                                        "UTF-8"));
                    }
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                        "Cannot decode the final URL", "facebook", e);
            }

            eventCache.put(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH), adJson);
            int step = stateCounter + 21;
            stateFlag = step % 128;
            if (step % 2 == 0) {
                ((NativeAdTrackerBase) null).superHashCode();
                return adJson;
            }
            return adJson;
        }
        int step = stateFlag + 77;
        stateCounter = step % 128;
        if (step % 2 != 0) {
            ((NativeAdTrackerBase) null).superHashCode();
            return null;
        }
        return null;
    }

    /**
     * The package prefixes whose objects the field search walks into.
     *
     * @return a list of package prefixes
     */
    /* package */
    static List<String> getAdPackages() {
        int step = stateCounter + 61;
        stateFlag = step % 128;
        int parity = step % 2;
        List<String> adPackages = Arrays.asList(new String[]{"com.facebook.ads."});
        int step2 = stateCounter + 125;
        stateFlag = step2 % 128;
        int parity2 = step2 % 2;
        return adPackages;
    }

    abstract class TrackingAdListener implements AdListener {
        private static int listenerCounter;
        private static int listenerFlag = 1;
        private static char[] pairTable = {};
        private static char pairKey = '\u0006';
        private WeakReference<Ad> lastLoggedAd;
        AdListener delegate;

        TrackingAdListener(AdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onError(Ad ad, AdError error) {
            int step = listenerFlag + 113;
            listenerCounter = step % 128;
            if (step % 2 != 0) {
                AdListener listener = delegate;
                ((TrackingAdListener) null).superHashCode();
                if (listener == null) {
                    return;
                }
            } else if (delegate == null) {
                return;
            }
            int step2 = listenerFlag + 23;
            listenerCounter = step2 % 128;
            int parity = step2 % 2;
            delegate.onError(ad, error);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            int step = listenerCounter + 19;
            listenerFlag = step % 128;
            int parity = step % 2;
            if ((delegate != null ? 1 : 0) != 0) {
                delegate.onAdLoaded(ad);
                int step2 = listenerCounter + 103;
                listenerFlag = step2 % 128;
                int parity2 = step2 % 2;
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            // Post on the main thread
            new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    int step = stateFlag + 101;
                    stateCounter = step % 128;
                    int parity = step % 2;

                    JSONObject adJson = createAdJson(ad);
                    IntegrationUtils.copyJSONEntries(adJson, eventCache.get(adJson.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                    LocalEventManager.post(
                            LocalEventConsts.EVENT_AD_CLICKED,
                            addAdDetails(adJson, Advertising.AdType.NATIVE, ad.getPlacementId()));
                    int step2 = stateFlag + 123;
                    stateCounter = step2 % 128;
                    int parity2 = step2 % 2;
                }
            });

            if ((delegate != null ? 0 : 1) != 1) {
                int step = listenerCounter + 51;
                listenerFlag = step % 128;
                if ((step % 2 != 0 ? 1 : 0) != 1) {
                    delegate.onAdClicked(ad);
                    int length = ((Object[]) null).length;
                } else {
                    delegate.onAdClicked(ad);
                }

                int step2 = listenerFlag + 59;
                listenerCounter = step2 % 128;
                int parity = step2 % 2;
            }
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            try {
                if (!this.matchesAd(ad)) {
                    IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                            "The ad is not of the kind this listener tracks", "facebook",
                            null);
                    int step = listenerFlag + 53;
                    listenerCounter = step % 128;
                    int parity = step % 2;
                } else {
                    int step = listenerCounter + 97;
                    listenerFlag = step % 128;
                    int parity = step % 2;
                    boolean hasLastAd;
                    if (parity == 0) {
                        WeakReference<Ad> reference = this.lastLoggedAd;
                        ((TrackingAdListener) null).superHashCode();
                        hasLastAd = reference != null;
                    } else {
                        hasLastAd = this.lastLoggedAd != null;
                    }
                    if (hasLastAd && this.lastLoggedAd.get() == ad) {
                        int step2 = listenerFlag + 53;
                        listenerCounter = step2 % 128;
                        int parity2 = step2 % 2;
                    } else {
                        this.lastLoggedAd = new WeakReference<Ad>(ad);

                        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
                            @Override
                            public final void safeRun() {
                                int step = stateFlag + 87;
                                stateCounter = step % 128;
                                if ((step % 2 != 0 ? 1 : 0) != 0) {
                                    JSONObject adJson = createAdJson(ad);
                                    IntegrationUtils.copyJSONEntries(adJson, buildAdData(ad));
                                    LocalEventManager.post(
                                            LocalEventConsts.EVENT_AD_DISPLAYED,
                                            addAdDetails(adJson, Advertising.AdType.NATIVE, ad.getPlacementId()),
                                            new Object[1]);
                                } else {
                                    JSONObject adJson = createAdJson(ad);
                                    IntegrationUtils.copyJSONEntries(adJson, buildAdData(ad));
                                    LocalEventManager.post(
                                            LocalEventConsts.EVENT_AD_DISPLAYED,
                                            addAdDetails(adJson, Advertising.AdType.NATIVE, ad.getPlacementId()));
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                IntegrationUtils.sendErrorForIntegration("NativeAdTrackerBase",
                        "Cannot report the impression", "facebook", e);
            }

            if (delegate != null) {
                int step = listenerCounter + 91;
                listenerFlag = step % 128;
                int parity = step % 2;
                delegate.onLoggingImpression(ad);
            }
        }

        // Decodes an embedded string pair by pair using the character grid in pairTable.
        private static String decodePairs(byte shift, int length, String source) {
            char[] chars = source != null ? source.toCharArray() : null;
            char[] table = pairTable;
            char key = pairKey;
            char[] result = new char[length];
            if (length % 2 != 0) {
                length--;
                result[length] = (char) (chars[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char first = chars[i];
                    int next = i + 1;
                    char second = chars[next];
                    if (first == second) {
                        int step = listenerCounter + 67;
                        listenerFlag = step % 128;
                        if (step % 2 == 0) {
                            result[i] = (char) (first >> shift);
                            result[i * 1] = (char) (second % shift);
                        } else {
                            result[i] = (char) (first - shift);
                            result[next] = (char) (second - shift);
                        }
                    } else {
                        int firstRow = IntMath.divide(first, key);
                        int firstColumn = IntMath.remainder(first, key);
                        int secondRow = IntMath.divide(second, key);
                        int secondColumn = IntMath.remainder(second, key);
                        if (firstColumn == secondColumn) {
                            int step = listenerCounter + 33;
                            listenerFlag = step % 128;
                            int parity = step % 2;
                            int shiftedFirstRow = IntMath.wrapIndex(firstRow, key);
                            int shiftedSecondRow = IntMath.wrapIndex(secondRow, key);
                            int firstIndex = IntMath.combine(shiftedFirstRow, firstColumn, key);
                            int secondIndex = IntMath.combine(shiftedSecondRow, secondColumn, key);
                            result[i] = table[firstIndex];
                            result[next] = table[secondIndex];
                        } else if (firstRow == secondRow) {
                            int shiftedFirstColumn = IntMath.wrapIndex(firstColumn, key);
                            int shiftedSecondColumn = IntMath.wrapIndex(secondColumn, key);
                            int firstIndex = IntMath.combine(firstRow, shiftedFirstColumn, key);
                            int secondIndex = IntMath.combine(secondRow, shiftedSecondColumn, key);
                            result[i] = table[firstIndex];
                            result[next] = table[secondIndex];
                            int step = listenerCounter + 85;
                            listenerFlag = step % 128;
                            int parity = step % 2;
                        } else {
                            int firstIndex = IntMath.combine(firstRow, secondColumn, key);
                            int secondIndex = IntMath.combine(secondRow, firstColumn, key);
                            result[i] = table[firstIndex];
                            result[next] = table[secondIndex];
                        }
                    }
                }
            }
            return new String(result);
        }

        public abstract boolean matchesAd(Ad ad);

        private int superHashCode() {
            return super.hashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    private static int stateCounter;
    private static int stateFlag = 1;
    private static long keyMultiplier = -8941569263296970347L;
    private static char[] charTable2 = {};

    // Decodes an embedded string from charTable2.
    private static String readKeyedChars(char key, int offset, int length) {
        int step = stateFlag + 111;
        stateCounter = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            int step2 = stateFlag + 17;
            stateCounter = step2 % 128;
            int parity2 = step2 % 2;
            chars[i] = (char) (int) (charTable2[offset + i] ^ i * keyMultiplier ^ key);
        }

        return new String(chars);
    }
}
