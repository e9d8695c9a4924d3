/*
 * Tracks interstitial, native, video and rewarded-video ads shown by the Facebook Audience Network
 * activity and reports them as local events. The constructor registers the activity listener and
 * four local-event handlers keyed by the fb_an_interstitial label. Display, impression, click and
 * close events flow into the handle methods, which classify the activity by its viewType extra and
 * post enriched events through LocalEventManager. On display the code either wraps the ad's
 * InterstitialAdListener or registers an AdActionReceiver on the SDK's local broadcasts. It reads
 * the placement id and destination URLs by reflection on the activity, its extras and
 * LocalBroadcastManager. handleDisplayed resets the per-ad fields, so for each ad activity it must
 * run before the other handlers.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields hold the state of the one ad currently shown, so a second ad displayed before
 * the first closes overwrites it. The single receiver field likewise keeps only the latest
 * AdActionReceiver.
 */
final class AudienceNetworkIntegration extends FacebookAdsIntegration {

    /**
     * decodeString mixes this into each char as i * XOR_KEY; the product is a long, so only its
     * low 16 bits survive the cast to char.
     */
    private static final long XOR_KEY = 8975183432995897563L;
    /**
     * decodeString reads this table from offset to offset + length - 1, so it must be at least
     * that long for every call.
     */
    private static char[] encodedChars;

    /**
     * Copy of the first accepted impression payload for the current ad, without its timestamp.
     * While it is non-null, handleImpression ignores further impressions. Click, close and
     * video-completed events pass it to copyJSONEntries together with their own payload.
     */
    private JSONObject copiedData;
    /**
     * Timestamp-less copy of the display payload, used as the base payload for broadcast-driven
     * click and video events, which carry no payload of their own.
     */
    private JSONObject originalEvent;
    private Advertising.AdType adType;
    private String placementId;
    /**
     * Last non-empty click URL seen by handleClick. The broadcast click path reports it, or clears
     * it without reporting when isMarketLink accepts it.
     */
    private String clickUrl;
    private AdActionReceiver receiver;
    /**
     * Set once a click for the current ad has been reported through handleClick or
     * handleClickEvent; handleDisplayed resets it to false.
     */
    private boolean clicked;


    /**
     * Each registration key is the event constant plus ".fb_an_interstitial", matching the
     * integration_id in buildIntegrationInfo. The displayed and closed handlers read the Activity
     * through getParam(1, extras).
     */
    AudienceNetworkIntegration() {
        IntegrationUtils.setupActivityListener(buildIntegrationInfo(AudienceNetworkActivity.class.getName()));

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED +
                "." + "fb_an_interstitial", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... extras) {
                handleDisplayed(payload, (Activity) getParam(1, extras));
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA +
                "." + "fb_an_interstitial", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... extras) {
                handleImpression(payload);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED +
                "." + "fb_an_interstitial", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... extras) {
                handleClick(payload);
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED +
                "." + "fb_an_interstitial", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... extras) {
                handleClosed(payload, (Activity) getParam(1, extras));
            }
        });

    }

    /**
     * Builds the descriptor handed to setupActivityListener, with the %LABEL% placeholder in the
     * tracking script replaced by the integration id. On a JSONException the error is logged and
     * the partly filled object is still returned.
     */
    private static JSONObject buildIntegrationInfo(String activityClass) {
        JSONObject event = new JSONObject();
        try {
            event.put("activity_class", activityClass);
            event.put("integration_id", "fb_an_interstitial");
            event.put("javascript", trackingScript.replace("%LABEL%", "fb_an_interstitial"));
            event.put("exact_class_only", true);
        } catch (JSONException e) {
            LogUtils.LogError("AudienceNetworkIntegration", "Failed to create JSON object " + e +
                    " : " + e.getLocalizedMessage());
        }
        return event;
    }

    /**
     * Each classifier reads viewType through getIntentExtra, so a missing extra gives null and the
     * classifier returns false. VIDEO and FULL_SCREEN_VIDEO count as video.
     */
    private static boolean isVideoActivity(Activity video) {
        String adType = getIntentExtra(video);
        return adType != null && (adType.equals("VIDEO") ||
                adType.equals("FULL_SCREEN_VIDEO"));
    }

    /**
     * DISPLAY and INTERSTITIAL_WEB_VIEW count as interstitial; handleDisplayed maps both to
     * AdType.INTERSTITIAL.
     */
    private static boolean isInterstitialActivity(Activity interstitial) {
        String adType = getIntentExtra(interstitial);
        return adType != null && (adType.equals("DISPLAY") ||
                adType.equals("INTERSTITIAL_WEB_VIEW"));
    }

    /**
     * handleDisplayed also reports every native variant as INTERSTITIAL, but extractAdInfo handles
     * native ads separately because their links are looked up in fields rather than in a markup
     * extra.
     */
    private static boolean isNativeActivity(Activity activity) {
        String adType = getIntentExtra(activity);
        return adType != null && (adType.equals("NATIVE") ||
                adType.equals("INTERSTITIAL_NATIVE_VIDEO") ||
                adType.equals("INTERSTITIAL_NATIVE_IMAGE") ||
                adType.equals("INTERSTITIAL_NATIVE_CAROUSEL") ||
                adType.equals("INTERSTITIAL_OLD_NATIVE_VIDEO"));
    }

    /**
     * Any failure, such as a null extras Bundle or a missing viewType key, is caught, reported
     * through sendErrorForIntegration and turned into null. Because of this, the classifiers never
     * throw, although each failing call sends its own error report.
     */
    private static String getIntentExtra(Activity activity) {
        try {
            return activity.getIntent().getExtras().get("viewType").toString();
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                    "Failed to get the view type", "facebook", e);
            return null;
        }
    }

    private JSONObject extractAdInfo(Activity activity) {
        if (isNativeActivity(activity)) {
            String type = getIntentExtra(activity);
            if (type == null)
                return findAdInfoInFields(activity);
            if (!type.equals("NATIVE")
                    && !type.equals("INTERSTITIAL_NATIVE_VIDEO")
                    && !type.equals("INTERSTITIAL_OLD_NATIVE_VIDEO"))
                return findAdInfoInFields(activity);
            IntegrationUtils.ObjectField objField = IntegrationUtils.getObjectField(activity,
                    new PrefixFieldChecker(this),
                    new LinkFieldGetter(this),
                    Arrays.asList(new String[]{"com.facebook."}),
                    4);
            if(objField != null) {
                String value = (String) objField.getValue();
                // The field value becomes the destination and its decoded link parameter the final
                // URL, with source "fields".
                return buildAdInfo(value, extractRedirectUrl(value), "fields");
            }
            return null;
        }
        String detailsString = null;
        Bundle extras = activity.getIntent().getExtras();
        if(extras != null) {
            // The markup may be a String or gzip-compressed bytes. Any other type, or a failed
            // gunzip, leaves detailsString null and leads to the field search below.
            Object object = extras.get("com.facebook.ads.interstitial.data");

            if (object == null)
                object = extras.get("markup");

            if(object instanceof String) {
                detailsString = (String) object;
            } else if(object instanceof byte[]) {
                detailsString = gunzipToString((byte[]) object);
            }
        }
        if(detailsString == null) {
            //try fields way
            IntegrationUtils.ObjectField objField = IntegrationUtils.getObjectField(activity, new StringFieldChecker(this),
                    new MarkupFieldGetter(this),
                    Arrays.asList(new String[]{"com.facebook."}),
                    5);
            detailsString = (objField != null ? (String) objField.getValue() : null);
        }
        if(detailsString != null) {
            String htmlUrlMatch = null;
            String url = null;
            for(String pair : detailsString.split("fbad://")) {
                String key = pair.split("\"")[0];
                // A store link ends the scan with no final URL. An open link needs a non-empty
                // link parameter, which is decoded as the final URL. matches() requires the whole
                // key to fit, and the first piece matching either pattern wins.
                Matcher matcher = Pattern.compile("(fbad/store\\?.*)").matcher(key);
                if(matcher.matches()) {
                    htmlUrlMatch = "fbad://" + matcher.group(1);
                    break;
                } else {
                    matcher = Pattern.compile("(fbad/open\\?.*link=.+)").matcher(key);
                    if(matcher.matches()) {
                        htmlUrlMatch = "fbad://" + matcher.group(1);
                        url = extractRedirectUrl(htmlUrlMatch);
                        break;
                    }
                }
            }
            // Markup containing neither kind of link yields null, not an empty info object.
            if(htmlUrlMatch == null)
                return null;
            return buildAdInfo(htmlUrlMatch, url, "html");
        }
        return null;
    }

    /**
     * Null arguments are allowed: org.json's put with a null value removes the key, so a missing
     * final URL leaves that key absent.
     */
    private static JSONObject buildAdInfo(String htmlUrl, String url, String extraSource) {
        JSONObject info = new JSONObject();
        try {
            info.put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, htmlUrl);
            info.put(LocalEventConsts.EVENT_KEY_FINAL_URL, url);
            info.put(LocalEventConsts.EVENT_KEY_IMP_EXTRA_SOURCE, extraSource);
        } catch (JSONException e) {
        }
        return info;
    }

    private static String extractRedirectUrl(String redirectTo) {
        String url = null;
        try {
            if (!redirectTo.startsWith("https://www.")) {
                url = redirectTo.substring(redirectTo.indexOf("link=") + 5);
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                    "Failed to get the link", "facebook", e);
        }
        return url;
    }

    /**
     * Takes the first List-typed field of the ad_data_bundle extra. For each element, it checks
     * the element itself and then each of its fields, found with a non-exact Object field
     * definition, for an http or https string; the first hit wins. Reflection failures inside the
     * try are reported and give null.
     */
    private static JSONObject findAdInfoInFields(Activity activity) {
        Object ad = activity.getIntent().getExtras().get("ad_data_bundle");
        Field adField;
        if(ad != null) {
            try {
                adField = IntegrationUtils.getFirstFieldOfType(ad.getClass(), List.class);
                List value = (List) adField.get(ad);
                if(value != null) {
                    FieldDefinition def = IntegrationUtils.createFieldDefBuilder()
                            .setTypeToFind(Object.class)
                            .searchForExactType(false)
                            .build();
                    for(Object dataObject : value) {
                        JSONObject event = toJsonValue(dataObject);
                        if(event != null) {
                            return event;
                        }
                        for(Field fld : IntegrationUtils.getFields(dataObject.getClass(), def)) {
                            JSONObject event2 = toJsonValue(fld.get(dataObject));
                            if(event2 != null) {
                                return event2;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                        "Failed to read the ad data objects: " + e.getLocalizedMessage(),
                        "facebook", e);
            }
        }
        return null;
    }

    /**
     * getFirstString with the pattern https?:.* selects the URL. Its link query parameter becomes
     * the final URL, with source "object". Null input or no matching string gives null.
     */
    private static JSONObject toJsonValue(Object obj) {
        if(obj != null) {
            String value = IntegrationUtils.getFirstString(obj, "https?:.*");
            if(value != null) {
                return buildAdInfo(value, IntegrationUtils.getQueryParameter(value, "link"),
                        "object");
            }
        }
        return null;
    }

    /**
     * Any failure, including bytes that are not gzip data, returns null.
     */
    private static String gunzipToString(byte[] data) {
        String stringValue = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            try (GZIPInputStream gunzip = new GZIPInputStream(in)) {
                stringValue = readStream(gunzip);
            }
            in.close();

        } catch (Exception e) {
            return null;
        }
        return stringValue;
    }

    /**
     * Copies the stream into a string 4096 chars at a time, decoding with InputStreamReader's
     * default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[4096];
        Reader reader = new InputStreamReader(is);
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        String result = writer.toString();
        writer.close();
        reader.close();
        return result;
    }

    /**
     * Posts at most one EVENT_IMP_EXTRA per displayed ad, because copiedData stays non-null until
     * handleDisplayed clears it. Since && binds tighter than ||, a payload is also skipped when it
     * has neither final nor destination URL and no advertiser id. The posted event uses the adType
     * and placementId from the latest display.
     */
    private void handleImpression(JSONObject payload) {
        if(copiedData != null || (!(payload.has(LocalEventConsts.EVENT_KEY_FINAL_URL)) && !(payload.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL))) &&
                !(payload.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)))
            return;
        copiedData = IntegrationUtils.copyJSONObject(payload);
        copiedData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addAdDetails(payload, adType, placementId));
    }

    /**
     * Checks the three id keys in order and returns the value of the first one present. Missing
     * extras are caught, reported and give null.
     */
    private static String getAdIdFromExtras(Activity activity) {
        try {
            String[] keys = new String[]{"uniqueId",
                    "adInterstitialUniqueId",
                    "adRewardedVideoUniqueId"};
            for(String key : keys) {
                if(activity.getIntent().getExtras().containsKey(key)) {
                    return activity.getIntent().getExtras().getString(key);
                }
            }
        } catch(Exception e) {
            IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                    "Failed to get the ad id: " + e.getLocalizedMessage(), "facebook", e);
        }
        return null;
    }

    /**
     * Looks through the activity's com.facebook fields for a non-null InterstitialAd and reads its
     * current listener from the first InterstitialAdListener field. It then installs a
     * ForwardingAdListener around that listener. An existing ForwardingAdListener is left as is,
     * so repeated calls do not nest wrappers. Returns true when an ad was found, and false when
     * none was found or reflection failed.
     */
    private boolean wrapInterstitialListener(Activity activity) {
        try {
            IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(activity, new IntegrationUtils.ObjectFieldChecker() {
                @Override
                public boolean check(IntegrationUtils.ObjectField field) {
                    return field.getField().getType().equals(InterstitialAd.class) && field.getValue() != null;
                }

            }, new IntegrationUtils.FieldGetter() {
                @Override
                public Field[] get(Object object) {
                    return IntegrationUtils.getFields(object, true);
                }
            }, Arrays.asList(new String[]{"com.facebook."}), 9);

            if(objectField != null) {
                InterstitialAd ad = (InterstitialAd) objectField.getValue();
                InterstitialAdListener listener = (InterstitialAdListener) IntegrationUtils.getFirstFieldOfType(objectField.getValue(), InterstitialAdListener.class).get(ad);

                if(!(listener instanceof ForwardingAdListener))
                    ad.setAdListener(new ForwardingAdListener(listener));

                return true;
            }
        } catch(Exception e) {
            IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                    "Failed to wrap the listener", "facebook", e);
        }
        return false;
    }

    /**
     * Collects every receiver registered with LocalBroadcastManager by reading its receiver maps
     * through reflection. It skips receivers whose class is in this program's own package prefix.
     * The first remaining receiver whose first 32 to 40 char hex-or-dash string equals adId is
     * passed to extractPlacementId; a 36-char dashed UUID fits this range. A null adId, no match
     * or any failure gives null.
     */
    private String findPlacementId(Activity activity, String adId) {
        try {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            List<BroadcastReceiver> allReceivers = new ArrayList<BroadcastReceiver>();

            for(Field f : findReceiverMapFields()) {
                f.setAccessible(true);
                // The receivers are the map keys; the raw HashMap cast avoids naming the map's
                // value type.
                allReceivers.addAll(((HashMap) f.get(manager)).keySet());
            }

            for(BroadcastReceiver receiver : allReceivers) {
                if(!receiver.getClass().getName().startsWith("com.dralat") &&
                        adId != null && adId.equals(IntegrationUtils.getFirstString(receiver, "[0-9a-fA-F\\-]{32,40}"))) {
                    return extractPlacementId(receiver);
                }
            }

        } catch(Exception e) {
            IntegrationUtils.sendErrorForIntegration("AudienceNetworkIntegration",
                    "Failed to find placement", "facebook", e);
        }
        return null;
    }

    /**
     * Keeps only declared HashMap fields whose generic type mentions BroadcastReceiver, so the
     * lookup does not depend on LocalBroadcastManager's private field names.
     */
    private static List<Field> findReceiverMapFields() {
        List<Field> receiverLists = new ArrayList<Field>();

        for(Field f : LocalBroadcastManager.class.getDeclaredFields()) {
            if(f.getType().equals(HashMap.class) && f.getGenericType().toString().contains("BroadcastReceiver")) {
                receiverLists.add(f);
            }
        }
        return receiverLists;
    }

    /**
     * Non-ad activities return early; a BROWSER activity only posts EVENT_BROWSER_DISPLAYED with
     * the previous ad's adType and placementId. For an ad, this method hooks click and video
     * signals, resets per-ad state, derives adType, finds the placement and posts
     * EVENT_AD_DISPLAYED. It then tries extractAdInfo so the first impression can be posted.
     */
    private void handleDisplayed(JSONObject payload, Activity activity) {
        if (!isInterstitialActivity(activity) && !isNativeActivity(activity) && !isVideoActivity(activity) &&
                !AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentExtra(activity))) {
            if (AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentExtra(activity)))
                LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_DISPLAYED, addAdDetails(payload, adType, placementId));
            return;
        }
        // listen for the ad's broadcasts unless its listener could be wrapped directly
        if(!isNativeActivity(activity) || !wrapInterstitialListener(activity)) {
            // Every action ends with ":" plus the ad id, so only this ad's broadcasts match the
            // filter, and AdActionReceiver compares the id again.
            String adId = getAdIdFromExtras(activity);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.facebook.ads.interstitial.impression.logged:" + adId);
            filter.addAction("com.facebook.ads.interstitial.displayed:" + adId);
            filter.addAction("com.facebook.ads.interstitial.dismissed:" + adId);
            filter.addAction("com.facebook.ads.interstitial.clicked:" + adId);
            filter.addAction("com.facebook.ads.interstitial.error:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.ad_impression:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.ad_click:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.closed:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.error:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.completed:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.completed.without.reward:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.server_reward_success:" + adId);
            filter.addAction("com.facebook.ads.rewarded_video.server_reward_failed:" + adId);


            // Only the latest receiver is stored. handleClosed unregisters it, and the receiver
            // also unregisters itself on dismiss or close.
            receiver = new AdActionReceiver(adId);
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        }
        // Taken before any handler adds to the payload, so broadcast click and video events start
        // from the plain display fields.
        originalEvent = IntegrationUtils.copyJSONObject(payload);
        originalEvent.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        clickUrl = null;
        clicked = false;
        // Native ads count as interstitial. Any remaining ad is VIDEO if its view type says so,
        // and REWARDED_VIDEO otherwise.
        if(isInterstitialActivity(activity) || isNativeActivity(activity)) {
            adType = Advertising.AdType.INTERSTITIAL;
        } else {
            if(isVideoActivity(activity))
                adType = Advertising.AdType.VIDEO;
            else
                adType = Advertising.AdType.REWARDED_VIDEO;
        }

        placementId = findPlacementId(activity, getAdIdFromExtras(activity));
        // Cleared before extractAdInfo runs, so the impression below can be the first one accepted
        // for this ad.
        copiedData = null;

        LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, addAdDetails(payload, adType, placementId));

        JSONObject info = extractAdInfo(activity);
        if(info != null) {
            try {
                // Carries the ad hash from the display payload into the impression; with a null
                // default, an absent hash leaves the key out.
                info.put(LocalEventConsts.EVENT_KEY_AD_HASH, payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH, null));
            }catch (JSONException e) {}
            handleImpression(info);
        }
    }

    /**
     * Keeps the latest non-empty click URL for the broadcast path, but reports a click only when
     * isAdUrl accepts it. Setting clicked then stops the receiver and the forwarding listener from
     * reporting the same click again. optString gives an empty string when the key is missing.
     */
    private void handleClick(JSONObject payload) {
        String url = payload.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
        if(!TextUtils.isEmpty(url)) {
            clickUrl = url;
        }
        if(isAdUrl(url)) {
            if(copiedData != null)
                IntegrationUtils.copyJSONEntries(payload, copiedData);
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addAdDetails(payload, adType, placementId));
            clicked = true;
        }
    }

    /**
     * Uses the same activity filter as handleDisplayed. For an ad it posts EVENT_AD_CLOSED and
     * unregisters the stored receiver.
     */
    private void handleClosed(JSONObject payload, Activity activity) {
        if(!isInterstitialActivity(activity) && !isNativeActivity(activity) && !isVideoActivity(activity) &&
                !AudienceNetworkActivity.Type.REWARDED_VIDEO.toString().equals(getIntentExtra(activity))) {
            if(AudienceNetworkActivity.Type.BROWSER.toString().equals(getIntentExtra(activity)))
                LocalEventManager.post(LocalEventConsts.EVENT_BROWSER_CLOSED, addAdDetails(payload, adType, placementId));
            return;
        }
        if(copiedData != null)
            IntegrationUtils.copyJSONEntries(payload, copiedData);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, addAdDetails(payload, adType, placementId));

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Shared by the broadcast receiver (source "br") and the forwarding listener (source "al").
     * The clicked flag makes whichever path arrives first the only one reported. It works on a
     * copy, so originalEvent never gains click fields.
     */
    private void handleClickEvent(JSONObject payload,
                                  Advertising.AdType type,
                                  String placementId,
                                  String url,
                                  String source) {
        if(clicked)
            return;
        clicked = true;
        JSONObject copy = IntegrationUtils.copyJSONObject(payload);
        try {
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, source);
            copy.put(LocalEventConsts.EVENT_KEY_CLICK_URL, url);
        } catch (JSONException e) {
        }
        if(copiedData != null)
            IntegrationUtils.copyJSONEntries(copy, copiedData);
        LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addAdDetails(copy, type, placementId));
    }

    /**
     * Video events rebuild their payload from originalEvent, so they carry the display fields with
     * the current adType and placementId.
     */
    private void handleVideoStarted() {
        JSONObject payload = IntegrationUtils.copyJSONObject(originalEvent);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, addAdDetails(payload, adType, placementId));
    }

    /**
     * Only completion also passes the impression data in copiedData to copyJSONEntries.
     */
    private void handleVideoCompleted() {
        JSONObject payload = IntegrationUtils.copyJSONObject(originalEvent);
        if(copiedData != null)
            IntegrationUtils.copyJSONEntries(payload, copiedData);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, addAdDetails(payload, adType, placementId));
    }

    /**
     * AdActionReceiver sends a completion without reward here.
     */
    private void handleVideoSkipped() {
        JSONObject payload = IntegrationUtils.copyJSONObject(originalEvent);
        LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED, addAdDetails(payload, adType, placementId));
    }

    // Decodes a string from the packed character table.
    private static String decodeString(char key, int offset, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // The operands widen to long, so i * XOR_KEY may overflow without error; the cast to
            // char keeps only the low 16 bits of the combined value.
            result[i] = (char) (encodedChars[offset + i] ^ i * XOR_KEY ^ key);
        }
        return new String(result);
    }

    /**
     * Lets a checked exception escape without a throws clause: the cast to T is erased, so the
     * original Throwable is thrown unchanged. The RuntimeException return type only lets callers
     * write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Receives the SDK's per-ad local broadcasts registered in handleDisplayed. It turns clicks,
     * closes and video milestones into events, using the outer instance's per-ad state.
     */
    final class AdActionReceiver extends BroadcastReceiver {
        private static char[] actionChars = {};

        private String expectedAdId;

        public AdActionReceiver(String adId) {
            super();
            expectedAdId = adId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions have the form name:adId, so split[1] exists for every action in the filter.
            // Broadcasts for a different ad id are ignored.
            String[] split = action.split(":");
            String key = split[0];
            String adId = split[1];

            if(!adId.equals(expectedAdId) || key == null)
                return;

            if("com.facebook.ads.interstitial.clicked".equals(key) ||
                    "com.facebook.ads.rewarded_video.ad_click".equals(key)) {
                // report the click here only if it was not already reported
                if(clicked)
                    return;
                // A click whose recorded URL is a market link is dropped and the URL is cleared,
                // so a later broadcast click cannot reuse it.
                if(isMarketLink(clickUrl)) {
                    clickUrl = null;
                    return;
                }
                // Reports the click with the last clickUrl from handleClick, which is null when no
                // usable click event arrived for this ad.
                handleClickEvent(originalEvent, adType, placementId, clickUrl, "br");
            } else if("com.facebook.ads.interstitial.dismissed".equals(key) ||
                    "com.facebook.ads.rewarded_video.closed".equals(key)) {
                // The close event itself is posted by handleClosed; here the receiver only stops
                // listening.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } else if("com.facebook.ads.rewarded_video.ad_impression".equals(key)) {
                handleVideoStarted();
            } else if("com.facebook.ads.rewarded_video.completed".equals(key)) {
                handleVideoCompleted();
            } else if("com.facebook.ads.rewarded_video.completed.without.reward".equals(key)) {
                handleVideoSkipped();
            }
        }

        // Decodes a string from the packed action table: optional bit unpacking, rotation, reversal and shift.
        private static String decodeAction(int[] params, boolean reverse, String bits) {
            byte[] flags;
            try {
                flags = bits != null ? bits.getBytes("") : null;
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
            // params holds start, length, shift and rotation in that order; length chars are
            // copied from actionChars starting at start.
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] chars = new char[length];
            System.arraycopy(actionChars, start, chars, 0, length);
            char[] decoded;
            if (flags == null) {
                decoded = chars;
            } else {
                decoded = new char[length];
                char previous = '\0';
                // With flags, each output char is twice the input char minus the previous output
                // char, plus one where the flag byte is 1. Example: chars 3, 4 with flags 1, 0
                // give 7, then 8 - 7 = 1.
                for (int i = 0; i < length; i++) {
                    if (flags[i] == 1) {
                        decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((chars[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
            }
            // Rotation moves the first rotation chars to the end: with length 5 and rotation 2,
            // abcde becomes cdeab.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(decoded, 0, copy, 0, length);
                System.arraycopy(copy, 0, decoded, length - rotation, rotation);
                System.arraycopy(copy, rotation, decoded, 0, length - rotation);
            }
            char[] result;
            if (reverse) {
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = decoded[length - i - 1];
                }
            } else {
                result = decoded;
            }
            // The shift is subtracted from every char last, after rotation and reversal.
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    result[i] -= shift;
                }
            }
            return new String(result);
        }
    }

    /**
     * Stands in for the ad's original listener, so a click can be reported before it is passed on.
     * Every callback is forwarded to the delegate when one is set.
     */
    final class ForwardingAdListener implements InterstitialAdListener {
        private InterstitialAdListener delegate;
        private AudienceNetworkIntegration outer = AudienceNetworkIntegration.this;

        ForwardingAdListener(InterstitialAdListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            if(delegate != null)
                delegate.onInterstitialDisplayed(ad);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Puts the original listener back on the ad before forwarding the dismiss, so the
            // wrapper stays in place for only one showing.
            if(ad instanceof InterstitialAd) {
                ((InterstitialAd) ad).setAdListener(delegate);
            }
            if(delegate != null)
                delegate.onInterstitialDismissed(ad);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            if(delegate != null)
                delegate.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            if(delegate != null)
                delegate.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
            // The destination URL of the first accepted impression, if there is one, serves as the
            // click URL for this path.
            String externalDestination = (copiedData != null ? copiedData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL, null) : null);
            outer.handleClickEvent(originalEvent, outer.adType, outer.placementId, externalDestination, "al");
            if(delegate != null)
                delegate.onAdClicked(ad);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            if(delegate != null)
                delegate.onLoggingImpression(ad);
        }

        /**
         * Four key words that unscramble passes to TeaDecoder.decipher in the order keyC, keyD,
         * keyB, keyA.
         */
        private static char keyD = 0x2ae1;
        private static char keyC = 0xa55d;
        private static char keyB = 0xd1d2;
        private static char keyA = 0x1796;

        // Deciphers the input two chars at a time; the first result char holds the length.
        private static String unscramble(String in) {
            char w[] = in.toCharArray();
            char w2[] = new char[w.length];
            char r[] = new char[2];
            // Input is processed in pairs of chars, so an odd-length input makes w[i + 1] go out
            // of bounds.
            for (int i = 0; i < w.length; i += 2) {
                r[0] = w[i];
                r[1] = w[i + 1];
                TeaDecoder.decipher(r, keyC, keyD, keyB, keyA);
                w2[i] = r[0];
                w2[i + 1] = r[1];
            }
            int len = w2[0];
            // new String throws if 1 + len exceeds the input length.
            return new String(w2, 1, len);
        }
    }

}
