/*
 * Turns ad lifecycle notifications into outgoing analytics events, and keeps per-ad state that
 * shapes those events. registerEvents binds each local event constant to one handler. Each handler
 * reads the ad hash and type, adds fields such as display duration, advertiser id, ad package and
 * repeat counts, and then calls sendEvent, which strips internal keys, runs the registered
 * processors and hands the event to Core. The per-hash maps are reset by a display, so later
 * clicks, video events and the close for that hash depend on that display having been handled
 * first. Clicks toward packages that are not installed are stored for a week and reported as
 * app_installed when a later foreground scan finds the package.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * None of the handlers are synchronized. Only addProcessor and applyProcessors take the instance
 * lock, so the maps and timestamps below assume that events arrive one at a time.
 */
public final class AdEventTracker {

    /**
     * Hook that sendEvent runs on every outgoing event. A non-null result is merged into the event
     * through DeviceInfo.mergeJson, and a null result adds nothing.
     */
    public interface EventProcessor {
        JSONObject process(JSONObject event);
    }

    /**
     * Shared reference point for time_displayed across all ads, not kept per hash. It is set at
     * construction, by resetDisplayTime, and by each non-native display from that display's
     * timestamp.
     */
    private long displayStartTime;
    /**
     * Timestamp of the latest close. It starts at 0, so the 2000 ms window in onAdClosed does not
     * hold back the first close.
     */
    private long lastClosedTime;
    /**
     * Hashes that have been displayed and not yet closed. onAdClosed removes each one after
     * sending its close.
     */
    private Set<String> displayedHashes;
    /**
     * Per-hash counter: every display sets it to 0, and every non-redirect click adds one.
     */
    private Map<String, Integer> displayCounts;
    /**
     * Per-hash count of video starts, or one completion standing in for a start. It is reset only
     * by non-native displays.
     */
    private Map<String, Integer> clickCounts;
    /**
     * Marks hashes whose video start was seen, so a later completion is not counted a second time.
     */
    private Map<String, Boolean> clickedHashes;
    private Set<EventProcessor> processors;

    /**
     * Lifetime of a cached click event, 604,800,000 ms. It is also used to recover the click time
     * from expire_at.
     */
    private static final long weekMillis = TimeUnit.DAYS.toMillis(7);
    /**
     * Minimum gap between two install scans in updatePackageEvents.
     */
    private static final long checkIntervalMillis = TimeUnit.SECONDS.toMillis(10);

    /**
     * Starts at 0, so the first updatePackageEvents call always scans.
     */
    private long lastCheckTime;

    /**
     * Stays null until setAdListener is called. Each use checks it first.
     */
    private AdListener adListener;

    public AdEventTracker() {

        displayStartTime = System.currentTimeMillis();
        lastClosedTime = 0;
        displayedHashes = new HashSet<>();
        displayCounts = new HashMap<>();
        clickCounts = new HashMap<>();
        clickedHashes = new HashMap<>();
        processors = new HashSet<>();
    }

    /**
     * Package-private static route into sendEvent for callers that hold a tracker reference.
     */
    static void send(AdEventTracker tracker, String eventName, JSONObject eventData) {
        tracker.sendEvent(eventName, eventData);
    }

    /**
     * Has to run before ad events flow, because the handlers below only receive what these
     * registrations deliver.
     */
    public void registerEvents(Context cntx) {
        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_START_DISPLAY_TIMER, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                resetDisplayTime();
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdDisplayed(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdDisplayedCancel(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_IMP_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onImpExtra(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_CREDITED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdCredited(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_REWARDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdRewarded(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdClicked(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_COLLAPSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdCollapsed(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_EXPANDED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdExpanded(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_I_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onIClicked(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_CLICK_EXTRA, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onClickExtra(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onAdClosed(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_VIDEO_STARTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onVideoStarted(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_VIDEO_SKIPPED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onVideoSkipped(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_VIDEO_COMPLETED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onVideoCompleted(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_BROWSER_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onBrowserDisplayed(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_BROWSER_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onBrowserClicked(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_BROWSER_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                onBrowserClosed(eventData);
            }
        });

        DeviceInfo.registerLocalEvent(cntx, LocalEventConsts.EVENT_APP_TO_FOREGROUND, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventData, Object... arguments) {
                // Each move to the foreground passes the installed app list. updatePackageEvents
                // itself skips scans that come less than 10 s apart.
                updatePackageEvents(cntx.getPackageManager().getInstalledApplications(0));
            }
        });
    }

    public void setAdListener(AdListener listener) {

        adListener = listener;
    }

    /**
     * The backing set is a HashSet, so adding the same processor object again does not make it run
     * twice.
     */
    public synchronized void addProcessor(EventProcessor processor) {

        processors.add(processor);
    }

    /*
    EVENTS HANDLING STUFF
    */
    public void resetDisplayTime() {

        // Restarts the shared display timer, so the time_displayed of any ad that has not yet
        // received one is measured from now.
        displayStartTime = System.currentTimeMillis();
    }

    public void onAdDisplayed(JSONObject eventData) {

        // A missing hash falls back to "", so all hashless displays share one state entry.
        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean forcedSend = eventData.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        // The force flag and any incoming time_displayed are dropped before any handling, so
        // neither key goes out with ad_displayed.
        eventData.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        eventData.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);

        int adType = eventData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE);

        // The suffix keeps external display state separate from that of another ad carrying the
        // same raw hash. It is written back because the event is also the listener's and
        // processors' view.
        if (Advertising.AdType.fromInt(adType) == Advertising.AdType.EXTERNAL) {
            hash += "_ext";

            try {
                eventData.put(LocalEventConsts.EVENT_KEY_AD_HASH, hash);
            }
            catch (JSONException ignore) { }
        }

        // A repeat display of a hash that is still open is dropped only for non-native types. For
        // example, an interstitial shown twice without a close sends once, a banner sends each
        // time, and a forced event always sends.
        if (!forcedSend && displayedHashes.contains(hash)) {
            Advertising.AdType type = Advertising.AdType.fromInt(adType);

            if (type != Advertising.AdType.BANNER &&
                    type != Advertising.AdType.NATIVE &&
                    type != Advertising.AdType.NATIVE_HTML &&
                    type != Advertising.AdType.EXTERNAL) {
                return;
            }
        }

        // Every accepted display, native or not, restarts the click counter used for disp_cnt.
        displayCounts.put(hash, 0);

        Advertising.AdType type = Advertising.AdType.fromInt(adType);
        // Only non-native displays move the shared timer to the event timestamp and clear the
        // video counts. A banner display leaves the timing of a full screen ad in progress
        // unchanged.
        if (type != Advertising.AdType.BANNER &&
                type != Advertising.AdType.NATIVE &&
                type != Advertising.AdType.NATIVE_HTML &&
                type != Advertising.AdType.EXTERNAL) {

            displayStartTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            clickCounts.put(hash, 0);
            clickedHashes.put(hash, false);
        }

        displayedHashes.add(hash);

        // Only the presence of the key is checked, so even a false value suppresses both the
        // listener call and the send. The state updated above is kept either way.
        if (!eventData.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (adListener != null) {
                adListener.adDisplayed(eventData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(adType));
            }

            putAdvertiserId(eventData);
            sendEvent("ad_displayed", eventData);
        }
    }

    public void onAdDisplayedCancel(JSONObject eventData) {

        sendEvent("ad_displayed_cancel", eventData);
    }

    /**
     * Adds display time and advertiser id now, then pushes the timestamp 5 ms later and sends 5 ms
     * after that through ReportRunnable. The report therefore sorts after anything sent at the
     * same moment.
     */
    public void onImpExtra(JSONObject eventData) {

        putTimeDisplayed(eventData);
        putAdvertiserId(eventData);

        try {
            if (eventData.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIMESTAMP,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot shift the timestamp", ex);
        }

        // The no-argument Handler binds to the calling thread's Looper, so this handler must run
        // on a thread that has one.
        new Handler().postDelayed(new ReportRunnable(this, eventData), 5);
    }

    public void onAdCredited(JSONObject eventData) {

        sendEvent("ad_credited", eventData);
    }

    public void onAdRewarded(JSONObject eventData) {

        putTimeDisplayed(eventData);
        sendEvent("ad_rewarded", eventData);
    }

    /**
     * Unlike onAdClicked, this handler never changes the display counter and adds no advertiser
     * id. If the ad type cannot be read, the event still goes out without time_displayed.
     */
    public void onClickExtra(JSONObject eventData) {

        putAdPackage(eventData);

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isNative = false;

            if (type == Advertising.AdType.BANNER ||
                    type == Advertising.AdType.NATIVE ||
                    type == Advertising.AdType.NATIVE_HTML ||
                    type == Advertising.AdType.EXTERNAL) {
                isNative = true;
            }

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isNative) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot read the ad type of a click extra");
        }

        sendEvent("click_extra", eventData);
    }

    public void onAdClicked(JSONObject eventData) {

        // Taken before any enrichment, so a safe-mode display built from it carries only what the
        // click originally held.
        JSONObject copyData = DeviceInfo.copyJson(eventData);
        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        // Redirect clicks do not touch the display counter, and they are sent as click_extra
        // instead of ad_clicked.
        boolean isExt = eventData.optBoolean(LocalEventConsts.EVENT_KEY_IS_REDIRECT);

        if (!isExt) {
            Integer count = displayCounts.get(hash);
            // A click with no recorded display starts from 0. For example, display then click then
            // click gives 0, 1, 2.
            displayCounts.put(hash, (count != null ? count : 0) + 1);
        }

        putAdvertiserId(eventData);
        // Runs before time_displayed and disp_cnt are added, so any copy cached for an uninstalled
        // package is made from the event at that stage.
        putAdPackage(eventData);

        // Stays true when the ad type can't be read
        boolean isNative = true;

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));

            isNative = type == Advertising.AdType.BANNER ||
                    type == Advertising.AdType.NATIVE ||
                    type == Advertising.AdType.NATIVE_HTML ||
                    type == Advertising.AdType.EXTERNAL;

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isNative) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }

            // The count is non-null here because the put above ran for every non-redirect click.
            // Continuing 0, 1, 2, the first click sends no disp_cnt and the second sends disp_cnt
            // 2.
            if (!isExt && displayCounts.get(hash) > 1) {
                eventData.put("disp_cnt", displayCounts.get(hash));
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot read the ad type of a click");
        }

        // In safe mode a click on an unknown full screen ad reports its display first
        if (eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE) && !isNative) {
            if (!displayedHashes.contains(hash)) {
                onAdDisplayed(copyData);
            }
        }

        String eventName;
        if (isExt) {
            eventName = "click_extra";
        }
        else {
            eventName = "ad_clicked";
        }

        sendEvent(eventName, eventData);
    }

    /**
     * Only adds time_displayed for non-native types. When the type cannot be read, the event is
     * still sent without that field.
     */
    public void onAdCollapsed(JSONObject eventData) {

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isNative = false;

            if (type == Advertising.AdType.BANNER ||
                    type == Advertising.AdType.NATIVE ||
                    type == Advertising.AdType.NATIVE_HTML ||
                    type == Advertising.AdType.EXTERNAL) {
                isNative = true;
            }

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isNative) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot read the ad type of a collapse");
        }

        sendEvent("ad_collapsed", eventData);
    }

    /**
     * Same enrichment as onAdCollapsed. The ad type must be readable for time_displayed to appear.
     */
    public void onAdExpanded(JSONObject eventData) {

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isNative = false;

            if (type == Advertising.AdType.BANNER ||
                    type == Advertising.AdType.NATIVE ||
                    type == Advertising.AdType.NATIVE_HTML ||
                    type == Advertising.AdType.EXTERNAL) {

                isNative = true;
            }

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isNative) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot read the ad type of an expand");
        }

        sendEvent("ad_expanded", eventData);
    }

    /**
     * Same enrichment as onAdCollapsed, sent as i_clicked. The ad type must be readable for
     * time_displayed to appear.
     */
    public void onIClicked(JSONObject eventData) {

        try {
            Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            boolean isNative = false;

            if (type == Advertising.AdType.BANNER ||
                    (type == Advertising.AdType.NATIVE) ||
                    type == Advertising.AdType.NATIVE_HTML ||
                    type == Advertising.AdType.EXTERNAL) {
                isNative = true;
            }

            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && !isNative) {
                eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                        eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot read the ad type of an in-ad click");
        }

        sendEvent("i_clicked", eventData);
    }

    /**
     * Works out the target package and either marks the event installed or stores it so that a
     * later install can be attributed. Any ad_package the caller already supplied takes priority
     * over the click URL.
     */
    private static void putAdPackage(JSONObject eventData) {

        if (eventData.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !eventData.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                eventData.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE,
                        DeviceInfo.extractPackageName(eventData.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            }
            catch (JSONException ex) {
                LogUtils.LogError("AdEventTracker", "Cannot put the ad package: " + ex.getLocalizedMessage());
            }
        }

        String pkg = eventData.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);

        // If no package could be found, an advertiser id is used only when its type says it is a
        // package name. Amazon ids and domains are never checked against installed apps.
        if (TextUtils.isEmpty(pkg) && eventData.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1)
                == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
            pkg = eventData.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
        }

        if (!TextUtils.isEmpty(pkg)) {
            // An installed package only gets installed true. Only packages that are not installed
            // are cached for install attribution.
            if (Core.getInstance().isPackageInstalled(pkg)) {
                try {
                    eventData.put("installed", true);
                }
                catch (JSONException ex) {
                    LogUtils.LogError("AdEventTracker", "Cannot mark the app installed: " + ex.getLocalizedMessage());
                }
            }
            else {
                cacheEvent(pkg, eventData);
            }
        }
    }

    /**
     * Fills in the advertiser id once, from the final URL or else the destination URL. A package
     * name is tried first, then an Amazon id, then the URL host. If none is found, the event goes
     * out with neither key.
     */
    private static void putAdvertiserId(JSONObject eventData) {

        if (!eventData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                String clickValue = eventData.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                if (TextUtils.isEmpty(clickValue)) {
                    clickValue = eventData.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                }

                // With both URLs empty, the extractors receive "". Any value they return for that
                // decides which branch runs.
                String id = DeviceInfo.extractPackageName(clickValue);

                if (TextUtils.isEmpty(id)) {
                    String amazonId = DeviceInfo.extractAmazonId(clickValue);
                    if (!TextUtils.isEmpty(amazonId)) {
                        eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                        eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                                Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    }
                    else {
                        String host = DeviceInfo.getHostFromUrl(clickValue);

                        if (!TextUtils.isEmpty(host)) {
                            eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, host);
                            eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE,
                                    Advertising.AdvertiserIdType.DOMAIN.getValue());
                        }
                    }
                }
                else {
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, id);
                    eventData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                }
            }
            catch (JSONException ex) {
                LogUtils.LogError("AdEventTracker", "Cannot put the advertiser id", ex);
            }
        }
    }

    /**
     * Stores the event under its package with an expiry. The raw timestamp key is replaced by cts,
     * and updatePackageEvents later uses expire_at minus a week to recover that same time.
     */
    private static void cacheEvent(String key, JSONObject event) {

        JSONObject copyData = DeviceInfo.copyJson(event);
        copyData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);

        long timestamp = event.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());

        try {
            // For example, a click at 1,000,000 ms stores expire_at 605,800,000 and cts 1,000,000.
            copyData.put("expire_at", timestamp + weekMillis);
            copyData.put("cts", timestamp);
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot cache the event: " + ex.getLocalizedMessage());
        }

        KeevaStore store = Core.getInstance().getStore();
        // One key per package, so how a second click for the same package is stored depends on
        // KeevaStore.put.
        store.put(new StringBuilder().append("cached_click_event:").append(key).toString(), copyData.toString());
    }

    /**
     * Reports a close after repairing a missed display in safe mode. It then forgets the hash, so
     * a later display of the same ad is not treated as a repeat.
     */
    public void onAdClosed(JSONObject eventData) {

        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        boolean missedDisplay = false;

        // The 2000 ms gap keeps a close that arrives soon after another close from inventing a
        // display. For example, with a last close at 50,000, a close at 51,500 is not repaired and
        // one at 52,500 is.
        if (eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE) && !displayedHashes.contains(hash) &&
                eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - lastClosedTime > 2000) {
            missedDisplay = true;
        }

        // In safe mode a close without a known display reports the display first
        if (missedDisplay) {
            onAdDisplayed(DeviceInfo.copyJson(eventData));
        }

        // Runs after the repair. A repaired non-native display has just set the timer to this
        // event's timestamp, so time_displayed comes out as 0 in that case.
        putTimeDisplayed(eventData);
        putAdvertiserId(eventData);

        if (adListener != null) {
            adListener.adClosed(eventData.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(eventData.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }

        sendEvent("ad_closed", eventData);
        // The hash is read into a local before sendEvent, because sendEvent removes it from the
        // event.
        displayedHashes.remove(hash);

        // Falls back to the current time when the close carries no timestamp.
        lastClosedTime = eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * For example, a display sets the count to 0, the first start raises it to 1 with no clk_cnt,
     * and a replayed start raises it to 2 and sends clk_cnt 2.
     */
    public void onVideoStarted(JSONObject eventData) {

        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        clickedHashes.put(hash, true);
        clickCounts.put(hash, (clickCounts.get(hash) != null ? clickCounts.get(hash) : 0) + 1);

        if (clickCounts.get(hash) != null && clickCounts.get(hash) > 1) {
            putClickCount(eventData);
        }

        putTimeDisplayed(eventData);
        sendEvent("video_started", eventData);
    }

    public void onVideoSkipped(JSONObject eventData) {

        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        // A skip only reports the count and never raises it.
        if (clickCounts.get(hash) != null && clickCounts.get(hash) > 1) {
            putClickCount(eventData);
        }

        putTimeDisplayed(eventData);
        sendEvent("video_skipped", eventData);
    }

    public void onVideoCompleted(JSONObject eventData) {

        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        // A completion counts as a play only when no start was seen. For example, start then
        // complete stays at 1, while a completion with no start goes from 0 to 1.
        if (clickedHashes.get(hash) == null || !clickedHashes.get(hash)) {
            clickCounts.put(hash, (clickCounts.get(hash) != null ? clickCounts.get(hash) : 0) + 1);
        }

        if (clickCounts.get(hash) != null && clickCounts.get(hash) > 1) {
            putClickCount(eventData);
        }

        putTimeDisplayed(eventData);
        putAdvertiserId(eventData);
        sendEvent("video_completed", eventData);
    }

    public void onBrowserDisplayed(JSONObject eventData) {

        sendEvent("brw_displayed", eventData);
    }

    public void onBrowserClicked(JSONObject eventData) {

        putAdPackage(eventData);
        sendEvent("brw_clicked", eventData);
    }

    public void onBrowserClosed(JSONObject eventData) {

        sendEvent("brw_closed", eventData);
    }

    /**
     * Every handler ends here. Anything that needs the hash, such as putClickCount, must run
     * before this call, because the hash is removed below.
     */
    final void sendEvent(String eventName, JSONObject eventData) {
        if (!eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "").equals("")) {
            eventData.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        }

        eventData.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE, false);
        // The safe mode flag is only for internal use and is removed before processors and Core
        // see the event.
        eventData.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);

        // Processors receive the event before integration and iv are moved out, so they can read
        // or change those two values.
        applyProcessors(eventData);

        try {
            JSONObject extData = new JSONObject();

            // org.json's put removes the key when the value is null, so extData only holds the
            // fields that were present.
            extData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, eventData.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            extData.put(LocalEventConsts.EVENT_KEY_IV, eventData.remove(LocalEventConsts.EVENT_KEY_IV));

            Core.getInstance().sendEvent(eventName, eventData, extData);
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot send event: " + eventName);
        }
    }

    /**
     * Processors run in HashSet order, which is not defined. A later processor sees what an
     * earlier one merged in.
     */
    private synchronized void applyProcessors(JSONObject eventData) {

        for (EventProcessor processor : processors) {

            JSONObject processed = processor.process(eventData);
            if (processed != null) {
                DeviceInfo.mergeJson(eventData, processed);
            }
        }
    }

    /**
     * Reports cached clicks whose package now appears in apps, then clears out expired cache
     * entries.
     */
    public void updatePackageEvents(List<ApplicationInfo> apps) {

        // For example, calls at 0 s, 4 s and 12 s since the last scan lead to a scan, a skip and a
        // scan.
        if ((System.currentTimeMillis() - lastCheckTime) > checkIntervalMillis) {
            lastCheckTime = System.currentTimeMillis();

            KeevaStore store = Core.getInstance().getStore();
            Map<String, String> cache = store.getAll(new StringBuilder().append("cached_click_event:").append("%").toString());

            for (ApplicationInfo app : apps) {
                if (cache.containsKey(new StringBuilder().append("cached_click_event:").append(app.packageName).toString())) {
                    String toSend = cache.get(new StringBuilder().append("cached_click_event:").append(app.packageName).toString());
                    // The entry is removed before it is parsed, so an entry that fails to parse is
                    // logged and lost, not retried.
                    Core.getInstance().getStore().remove(new StringBuilder().append("cached_click_event:").append(app.packageName).toString());

                    long timestamp = Core.getInstance().getInstallTime(app.packageName);

                    try {
                        JSONObject eventData = new JSONObject(toSend);

                        if (timestamp > 0) {
                            // The click time is recovered as expire_at minus a week. For example,
                            // a click at 1,000,000 and an install at 1,600,000 give install_offset
                            // 600,000. Without an install time, the offset is measured to now.
                            eventData.put("install_offset", timestamp - (eventData.getLong("expire_at") - weekMillis));
                        } else {
                            eventData.put("detected_offset", System.currentTimeMillis() - (eventData.getLong("expire_at") - weekMillis));
                        }

                        eventData.remove("expire_at");
                        sendEvent("app_installed", eventData);
                    }
                    catch (JSONException ex) {
                        LogUtils.LogError("AdEventTracker", "Cannot send the install event: " + ex.getLocalizedMessage());
                    }
                }
            }

            // Runs only on scans that pass the 10 s throttle.
            purgeExpiredEvents();
        }
    }

    /**
     * Removes every cached click whose expiry has passed. An entry with no expire_at reads as 0
     * and is removed. An entry that does not parse is logged and left in place.
     */
    private static void purgeExpiredEvents() {

        KeevaStore store = Core.getInstance().getStore();
        Map<String, String> cache = store.getAll(new StringBuilder().append("cached_click_event:").append("%").toString());

        for (String key : cache.keySet()) {

            try {
                JSONObject event = new JSONObject(cache.get(key));

                if (System.currentTimeMillis() > event.optLong("expire_at")) {
                    Core.getInstance().getStore().remove(key);
                }
            }
            catch (JSONException ex) {
                LogUtils.LogError("AdEventTracker", "Bad cached event: " + ex.getLocalizedMessage());
            }
        }
    }

    /*
    SHARED STUFF
    */
    private void putTimeDisplayed(JSONObject eventData) {
        // Adds how long the ad has been shown, measured from the shared timer. Nothing is added if
        // the key is already present, if the type is native, or if the type cannot be read. For
        // example, with the timer at 10,000 and a timestamp of 13,500, it adds 3,500.
        try {
            if (!eventData.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {

                Advertising.AdType type = Advertising.AdType.fromInt(eventData.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
                boolean isNative =
                        type == Advertising.AdType.BANNER ||
                        type == Advertising.AdType.NATIVE ||
                        type == Advertising.AdType.NATIVE_HTML ||
                        type == Advertising.AdType.EXTERNAL;

                if (!isNative) {
                    eventData.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED,
                            eventData.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - displayStartTime);
                }
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot put " + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + ": " + ex.getLocalizedMessage());
        }
    }

    /**
     * Reads the hash from the event, so it must be called before sendEvent removes it. A hash with
     * no count is sent as 0.
     */
    private void putClickCount(JSONObject eventData) {

        String hash = eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");

        try {
            eventData.put("clk_cnt", clickCounts.get(hash) != null ? clickCounts.get(hash) : 0);
        }
        catch (JSONException ex) {
            LogUtils.LogError("AdEventTracker", "Cannot put the click count: " + ex.getLocalizedMessage());
        }
    }

    private static final long stringKey = 2083567880115118058L;
    private static char[] encryptedChars;

    // Decodes a string from the packed character table
    private static String decrypt(int length, int offset, char key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encryptedChars[offset + i] ^ i * stringKey ^ key);
        }
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
