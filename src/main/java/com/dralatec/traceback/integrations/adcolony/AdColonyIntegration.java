/*
 * Reports AdColony interstitial and rewarded-video activity as local events: initialize registers
 * the AdColony interstitial activity, with a JavaScript snippet, through IntegrationUtils and
 * subscribes handler objects to five event names ending in ".adcolony". The static entry points
 * take the integration instance and share its per-ad state. onAdDisplayed resets that state,
 * records the ad data, zone and ad type, wraps the interstitial and reward listeners and schedules
 * hooks on the media players inside AdColony views. WebView data, script-reported clicks, listener
 * callbacks and MediaPlayer seek and completion wrappers then post impression, click, reward,
 * video and close events built from adData, extraData and clickData. Every posted event passes
 * through addCommonFields. onAdDisplayed needs to run first for each ad, because it clears
 * extraData and clickData and sets the adData and adType that later events copy.
 */
package com.dralatec.traceback.integrations.adcolony;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialActivity;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.TracebackListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A listener for ad network events.
 */
class AdColonyIntegration implements TracebackListener {
  /**
   * JavaScript placed in the activity info. It replaces window.NativeLayer once, guarded by the
   * tbWrapped flag, with an object that forwards every member. Its dispatch_messages logs each
   * message whose m_type is one of four System actions as "adcolony:click:" plus JSON under the
   * key "click". The snippet also logs the first anchor's href under the destination-URL key as
   * "adcolony:data:", waiting for DOMContentLoaded if the document is still loading.
   */
  private static final String    trackingScript;
  /**
   * Cleared by onAdDisplayed and set after onClicked reports a click or through
   * markInterstitialOpen; onAdClicked posts its click-extra event only while this is true. It is
   * read and written under the integration's lock in the click paths.
   */
  boolean                        interstitialOpen;
  /**
   * Set by a seek near the end and cleared by a seek to the start; while it is true, a completion
   * callback posts nothing.
   */
  private boolean                videoSkipped;
  /**
   * Resolved from the shown interstitial in onAdDisplayed. If that lookup fails, this and adType
   * keep the previous ad's values.
   */
  String                         zoneId;
  Advertising.AdType             adType;
  /**
   * Copy of the display event without its timestamp; it is the base that the video, reward and
   * click events copy.
   */
  JSONObject                     adData;
  /**
   * Set at most once per ad, when WebView data first meets the minimum for an impression. While it
   * is non-null, further WebView attachments are ignored, and it is merged into close, completion
   * and click events.
   */
  JSONObject                     extraData;
  /**
   * Copy of the event data from the latest onAdClicked, merged into the click event posted from
   * the interstitial listener.
   */
  JSONObject                     clickData;

  static {
    cipherKey = -226070446479476674L;
    // reports the ad's link as data and AdColony's click messages (NativeLayer.dispatch_messages) as clicks
    trackingScript = "(function () {\n" +
        "  var n = window.NativeLayer;\n" +
        "  if (!n || n.tbWrapped) return;\n" +
        "  var send = function (kind, data) { console.log('adcolony:' + kind + ':' + JSON.stringify(data)); };\n" +
        "  var w = {tbWrapped: true};\n" +
        "  for (var k in n) (function (k) { w[k] = function () { return n[k].apply(n, arguments); }; })(k);\n" +
        "  w.dispatch_messages = function (s) {\n" +
        "    try {\n" +
        "      JSON.parse(s).forEach(function (m) {\n" +
        "        if (/^System\\.(open_store|launch_app|telephone|open_browser)$/.test(m.m_type)) send('click', {click: m});\n" +
        "      });\n" +
        "    } catch (e) {}\n" +
        "    return n.dispatch_messages(s);\n" +
        "  };\n" +
        "  window.NativeLayer = w;\n" +
        "  var report = function () {\n" +
        "    var a = document.querySelector('a[href]');\n" +
        "    send('data', a ? {'" + LocalEventConsts.EVENT_KEY_DESTINATION_URL + "': a.href} : {});\n" +
        "  };\n" +
        "  if (document.readyState == 'loading') document.addEventListener('DOMContentLoaded', report); else report();\n" +
        "})();";
  }

  // region core
  @Override
  public void initialize(Context ctx) {
    String separator = ".";
    String integrationName = "adcolony";
    // The activity info carries the AdColony interstitial activity's class name, the integration
    // id and the tracking script. Each local event name below is a base name plus ".adcolony", for
    // example EVENT_INTG_AD_CLICKED + ".adcolony".
    IntegrationUtils.setupActivityListener(buildActivityInfo());

    // listen for ads shown
    LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED + separator + integrationName, new AdDisplayedEvent(this));
    LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + separator + integrationName, new AdDisplayedExtraEvent(this));

    // listen for attached WebViews
    LocalEventManager.register(LocalEventConsts.EVENT_INTG_WEBVIEW_ATTACHED + separator + integrationName, new WebViewAttachedEvent(this));

    // on click
    LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + separator + integrationName, new AdClickedEvent(this));

    // on close
    LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLOSED + separator + integrationName, new AdClosedEvent(this));
  }

  /**
   * Nothing is undone here; the event registrations made in initialize stay in place.
   */
  @Override
  public void shutdown() {
  }

  @Override
  public String getListenerName() {
    return "adcolony";
  }

  @Override
  public String getListenerVersion() {
    // Must match the EVENT_KEY_IV value that addCommonFields writes, which is the same literal.
    return "3.3.1";
  }

  @Override
  public String getSdkVersion() {
    return AdColony.getSDKVersion();
  }

  @Override
  public String getMinAgentVersion() {
    return "2.6.0";
  }

  @Override
  public String getMinSdkVersion() {
    // This and getMaxSdkVersion give the supported AdColony SDK version bounds, 3.0.0 to 3.3.4.
    return "3.0.0";
  }

  @Override
  public String getMaxSdkVersion() {
    return "3.3.4";
  }

  /**
   * On a JSONException the error is logged and the object is returned with whatever keys were
   * already put.
   */
  private static JSONObject buildActivityInfo() {
    JSONObject actInfo = new JSONObject();
    try {
      actInfo.put("activity_class", AdColonyInterstitialActivity.class.getName());
      actInfo.put("integration_id", "adcolony");
      actInfo.put("javascript", trackingScript);
    }
    catch (JSONException e) {
      LogUtils.LogError("AdColonyIntegration", "Cannot build the activity info: " + e +
                                                                     " - " + e.getLocalizedMessage());
    }
    return actInfo;
  }

  /**
   * Reads the first AdColonyInterstitial-typed field declared by AdColonyInterstitialActivity from
   * the given activity. Any failure, including a missing field, is reported to the integration
   * error channel and yields null.
   */
  static AdColonyInterstitial findInterstitial(Activity act) {
    AdColonyInterstitial interstitial = null;
    try {
      Field interstitialField = IntegrationUtils.getFirstFieldOfType(AdColonyInterstitialActivity.class, AdColonyInterstitial.class);
      interstitial = (AdColonyInterstitial) interstitialField.get(act);
    }
    catch (Exception e) {
      IntegrationUtils.sendErrorForIntegration(
          "AdColonyIntegration",
          "Cannot find the interstitial",
          "AdColony", e
      );
    }
    return interstitial;
  }
  // endregion

  // region event handling
  final void handleWebViewAttached(JSONObject eventData, WebView wv) {
    if (extraData != null) // if we've already handled the data
      return;

    // look for ad data on the WebView
    JSONObject foundData = findAdData(wv);

    // copy values to ad data
    IntegrationUtils.copyJSONEntries(eventData, foundData);

    // check if we've reached minimum data requirements to send an impression
    boolean hasUrl = eventData.has(LocalEventConsts.EVENT_KEY_FINAL_URL) || eventData.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
    // Either an advertiser id or a promo block from buildImpressionData is enough. For example,
    // data with only product_id and app_name passes without any URL.
    boolean hasAdvertiser = eventData.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID) || eventData.has("promo");
    // extraData is copied before addCommonFields runs, so the stored copy holds no common fields;
    // they are added again whenever extraData is merged into a later event.
    if (hasUrl || hasAdvertiser) {
      // we have a minimum set of data for an impression, time to send it!
      extraData = IntegrationUtils.copyJSONObject(eventData, true);

      LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, addCommonFields(eventData));
    }
  }

  /**
   * Searches the WebView for a JSON object through getObjectField, limited to classes whose names
   * start with "com.adcolony." and given a limit argument of 2. It then reads the object's "info"
   * member and converts it.
   */
  private JSONObject findAdData(WebView wv) {
    try {
      // find a JSON object held by the WebView
      IntegrationUtils.ObjectField adConfig = IntegrationUtils.getObjectField(wv, new AdInfoFieldChecker(this), new AdInfoFieldGetter(this),
          Arrays.asList("com.adcolony."), 2);
      JSONObject configValue = null;
      if (adConfig != null) {
        configValue = (JSONObject) adConfig.getValue();
      }
      if (configValue != null) {
        configValue = configValue.optJSONObject("info");
      }
      // buildImpressionData returns an empty object for a null source, so a WebView without the
      // config ends up returning null below.
      JSONObject configData = buildImpressionData(configValue);

      // merge a nested object, if present
      if (configValue != null && configValue.has("end_card")) {
        JSONObject nestedData = configValue.optJSONObject("end_card");
        // Values from the "end_card" member are merged into the data built from "info".
        IntegrationUtils.copyJSONEntries(configData, buildImpressionData(nestedData));
      }

      // Returns null when nothing usable was found, and also when any step throws, after reporting
      // the error.
      if (configData.length() > 0)
        return configData;
    }
    catch (Exception e) {
      IntegrationUtils.sendErrorForIntegration(
          "AdColonyIntegration",
          "Cannot read the ad data",
          "AdColony", e
      );
    }
    return null;
  }

  /**
   * Maps AdColony info keys to event keys. With org.json, put with a null value removes or omits
   * the key, so each missing source field simply leaves its target key out.
   */
  private static JSONObject buildImpressionData(JSONObject source) throws JSONException {
    final String missingJsonValue = null;
    JSONObject impressionData = new JSONObject();
    if (source != null) {
      // resolve advertiser from the package name
      String advertiserId = source.optString("product_id");
      if (!TextUtils.isEmpty(advertiserId)) {
        impressionData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, advertiserId);
        // product_id is tagged with the package-name advertiser-id type.
        impressionData.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
      }

      // copy fields
      impressionData.put("cmp_id", source.optString("ad_campaign_uuid", missingJsonValue));
      impressionData.put("crt_id", source.optString("ad_creative_uuid", missingJsonValue));
      impressionData.put("title", source.optString("campaign_name", missingJsonValue));

      // copy nested fields
      JSONObject details = new JSONObject();
      details.put("cta", source.optString("cta", missingJsonValue));
      details.put("name", source.optString("app_name", missingJsonValue));

      // attach data
      if (details.length() > 0) {
        // promo is attached only if cta or app_name was present. With neither, details stays empty
        // and no promo key appears, which also keeps hasAdvertiser false for such data.
        impressionData.put("promo", details);
      }
    }
    return impressionData;
  }

  /**
   * Scans the view's HashMap fields for TextureViews, takes each one's MediaPlayer and wraps its
   * completion and seek-complete listeners. Returns true if at least one player was reached. On an
   * exception the error is reported and the result reflects only the players handled before it.
   */
  private boolean hookMediaPlayers(final View view) {
    boolean hooked = false;
    try {
      // fish for TextureViews
      Field[] fields = IntegrationUtils.getFields(view);
      for (Field field : fields) {
        if (field.getType().equals(HashMap.class)) {
          field.setAccessible(true);
          HashMap map = (HashMap) field.get(view);
          if (map.size() > 0) {
            // HashMap iteration order is unspecified, so which TextureViews come before the first
            // other value depends on hashing.
            for (Object o : map.values()) {
              // stop at the first value that is not a TextureView
              if (!(o instanceof TextureView)) {
                break;
              }
              TextureView textureView = (TextureView) o;

              // get the MediaPlayer instance
              Field mpField = IntegrationUtils.getFirstFieldOfType(textureView, MediaPlayer.class);
              if (mpField != null) {
                mpField.setAccessible(true);
                MediaPlayer mediaPlayer = (MediaPlayer) mpField.get(textureView);

                // onCompletion
                // wrap the existing completion listener so it still gets called
                Field listenerField = MediaPlayer.class.getDeclaredField("mOnCompletionListener");
                listenerField.setAccessible(true);
                final MediaPlayer.OnCompletionListener existingListener = (MediaPlayer.OnCompletionListener) listenerField.get(mediaPlayer);
                if (existingListener != null) {
                  // Wrapping happens only when a completion listener exists, and never twice, so
                  // repeated hooking does not stack wrappers.
                  if (!(existingListener instanceof CompletionListenerWrapper)) {
                    mediaPlayer.setOnCompletionListener(new CompletionListenerWrapper(existingListener));
                  }
                }

                // on seek completed
                listenerField = MediaPlayer.class.getDeclaredField("mOnSeekCompleteListener");
                listenerField.setAccessible(true);
                final MediaPlayer.OnSeekCompleteListener existingSeekCompleteListener = (MediaPlayer.OnSeekCompleteListener) listenerField.get(mediaPlayer);
                // Unlike completion, the seek listener is wrapped even when none is set; the
                // wrapper tolerates a null delegate.
                if (!(existingSeekCompleteListener instanceof SeekCompleteListenerWrapper)) {
                  mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListenerWrapper(existingSeekCompleteListener));
                }
                hooked = true;
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      IntegrationUtils.sendErrorForIntegration(
          "AdColonyIntegration",
          "Cannot hook the media players",
          "AdColony", e
      );
    }
    return hooked;
  }
  // endregion

  // region common fields
  final JSONObject addCommonFields(JSONObject eventData) {
    try {
      // commonFields
      eventData.put("wrapper", AdColony.getAppOptions().getOption("plugin"));
      eventData.put("zone_id", zoneId);
      eventData.put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType != null ? adType.getValue() : null);
      eventData.put(LocalEventConsts.EVENT_KEY_INTEGRATION, "adcolony");
      eventData.put(LocalEventConsts.EVENT_KEY_IV, "3.3.1");
      eventData.put(LocalEventConsts.EVENT_KEY_SIV, AdColony.getSDKVersion());
    }
    catch (JSONException e) {
      LogUtils.LogError("AdColonyIntegration",
          "Cannot add common fields: " + e.getLocalizedMessage());
    }
    return eventData;
  }
  // endregion

  // region accessors
  static JSONObject getClickData(AdColonyIntegration integration) {
    return integration.clickData;
  }

  static boolean markInterstitialOpen(AdColonyIntegration integration) {
    integration.interstitialOpen = true;
    return true;
  }

  static JSONObject getAdData(AdColonyIntegration integration) {
    return integration.adData;
  }

  static JSONObject getExtraData(AdColonyIntegration integration) {
    return integration.extraData;
  }

  static void onAdDisplayedExtra(AdColonyIntegration integration, JSONObject eventData, WebView wv) {
    integration.handleWebViewAttached(eventData, wv);
  }

  static JSONObject withCommonFields(AdColonyIntegration integration, JSONObject eventData) {
    return integration.addCommonFields(eventData);
  }

  static boolean tryHookMediaPlayers(AdColonyIntegration integration, View view) {
    return integration.hookMediaPlayers(view);
  }

  // ad displayed: wrap the listeners, resolve zone and ad type, post the display event
  static void onAdDisplayed(AdColonyIntegration integration, JSONObject eventData, Activity activity) {
    AdColonyInterstitial interstitial = findInterstitial(activity);
    if (interstitial != null) {
      try {
        // Wraps the current listener, whatever it is, so each callback still reaches it.
        interstitial.setListener(integration.new InterstitialListenerWrapper(interstitial.getListener()));
      }
      catch (Exception e) {
        IntegrationUtils.sendErrorForIntegration(
            "AdColonyIntegration",
            "Cannot wrap the interstitial listener",
            "AdColony", e
        );
      }
    }
    synchronized (integration) {
      integration.interstitialOpen = false;
      integration.clickData = null;
    }
    integration.adData = IntegrationUtils.copyJSONObject(eventData);
    // The timestamp is dropped so that copies of adData used for later events do not carry the
    // display event's time.
    integration.adData.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
    try {
      Field interstitialField = IntegrationUtils.getFirstFieldOfType(activity, AdColonyInterstitial.class);
      interstitialField.setAccessible(true);
      integration.zoneId = ((AdColonyInterstitial) interstitialField.get(activity)).getZoneID();
      // A rewarded zone gives REWARDED_VIDEO and any other zone gives INTERSTITIAL. If this block
      // throws, zoneId and adType keep their previous values.
      if (AdColony.getZone(integration.zoneId).isRewarded()) {
        integration.adType = Advertising.AdType.REWARDED_VIDEO;
      }
      else {
        integration.adType = Advertising.AdType.INTERSTITIAL;
      }
    }
    catch (Exception e) {
      IntegrationUtils.sendErrorForIntegration(
          "AdColonyIntegration",
          "Cannot read the zone",
          "AdColony", e
      );
    }
    integration.extraData = null;
    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, integration.addCommonFields(eventData));
    if (integration.adType == Advertising.AdType.REWARDED_VIDEO) {
      AdColonyRewardListener rewardListener = AdColony.getRewardListener();
      // The reward listener is global to the SDK, so it is wrapped only once.
      if (!(rewardListener instanceof RewardListenerWrapper)) {
        AdColony.setRewardListener(integration.new RewardListenerWrapper(rewardListener));
      }
    }
    ViewGroup group = activity.findViewById(android.R.id.content);
    if (group != null) {
      for (int i = 0; i < group.getChildCount(); i++) {
        View childAt = group.getChildAt(i);
        if (childAt.getClass().getName().startsWith("com.adcolony.sdk")) {
          // new Handler() binds to the calling thread's Looper. Hooking is deferred with post so
          // it runs after the current message, once per AdColony child view of the content root.
          Handler handler = new Handler();
          handler.post(new MediaPlayerHookTask(integration, childAt, handler));
        }
      }
    }
  }

  static void onWebViewAttached(AdColonyIntegration integration, JSONObject eventData, WebView wv) {
    integration.handleWebViewAttached(eventData, wv);
  }

  // ad clicked: resolve the click url and store the click data
  static void onAdClicked(AdColonyIntegration integration, JSONObject eventData) {
    String clickUrl = null;
    String clickType = null;
    try {
      JSONObject clickInfo = (JSONObject) eventData.remove("click");
      clickType = clickInfo.optString("m_type");
      // Store and app-launch clicks use product_id, or handle when product_id is absent; telephone
      // clicks use phone_number.
      if (clickType.equals("System.open_store") || clickType.equals("System.launch_app")) {
        if (clickInfo.has("product_id")) {
          clickUrl = clickInfo.getString("product_id");
        }
        else {
          clickUrl = clickInfo.optString("handle");
        }
      }
      else if (clickType.equals("System.telephone")) {
        clickUrl = clickInfo.optString("phone_number");
      }
      else if (clickType.equals("System.open_browser")) {
        String url = clickInfo.optString("url");
        if (url.startsWith("browser")) {
          url = url.replaceFirst("browser", "http");
        }
        if (url.startsWith("safari")) {
          url = url.replaceFirst("safari", "http");
        }
        clickUrl = url;
      }
    }
    catch (Exception ignored) {}
    try {
      eventData.put("click_via", clickType);
      eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrl);
    }
    catch (Exception ignored) {}
    // Shares the lock with the click handler in InterstitialListenerWrapper. clickData is always
    // replaced, but click-extra is posted only after that handler has marked the interstitial open
    // for this ad.
    synchronized (integration) {
      integration.clickData = IntegrationUtils.copyJSONObject(eventData, true);
      if (integration.interstitialOpen) {
        LocalEventManager.post(LocalEventConsts.EVENT_CLICK_EXTRA, integration.addCommonFields(eventData));
      }
    }
  }

  // ad closed
  static void onAdClosed(AdColonyIntegration integration, JSONObject eventData) {
    // The close event gets the stored WebView impression data, if any, before the common fields.
    if (integration.extraData != null) {
      IntegrationUtils.copyJSONEntries(eventData, integration.extraData);
    }
    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, integration.addCommonFields(eventData));
  }

  // video started
  static void onVideoStarted(AdColonyIntegration integration) {
    integration.videoSkipped = false;
    LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_STARTED, integration.addCommonFields(IntegrationUtils.copyJSONObject(integration.adData)));
  }

  // video skipped
  static void onVideoSkipped(AdColonyIntegration integration) {
    integration.videoSkipped = true;
    LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_SKIPPED, integration.addCommonFields(IntegrationUtils.copyJSONObject(integration.adData)));
  }

  // video completed, unless it was skipped
  static void onVideoCompleted(AdColonyIntegration integration) {
    // Completion is suppressed after a skip. Otherwise adData is merged with any extraData, in the
    // same way the click event is built.
    if (!integration.videoSkipped) {
      JSONObject finalData = IntegrationUtils.copyJSONObject(integration.adData);
      if (integration.extraData != null) {
        IntegrationUtils.copyJSONEntries(finalData, integration.extraData);
      }
      LocalEventManager.post(LocalEventConsts.EVENT_VIDEO_COMPLETED, integration.addCommonFields(finalData));
    }
  }
  // endregion

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T)t;
  }

  private static long cipherKey;
  private static char[] cipherChars;

  static String decodeString(int start, char m, int offset) {
    char[] chars = new char[offset];
    for (int i = 0; i < offset; i++) {
      chars[i] = (char) (cipherChars[start + i] ^ i * cipherKey ^ m);
    }
    return new String(chars);
  }

  // region inner classes
  /** Completion listener wrapper that lets the AdColony listener still work. */
  final class CompletionListenerWrapper implements MediaPlayer.OnCompletionListener {
    private static long mixKey = -5103000930806024382L;
    private MediaPlayer.OnCompletionListener delegate;

    CompletionListenerWrapper(MediaPlayer.OnCompletionListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
      try {
        onVideoCompleted(AdColonyIntegration.this);
      }
      catch (Exception e) {
        IntegrationUtils.sendErrorForIntegration(
            "CompletionListenerWrapper",
            "Cannot report the video completion",
            "AdColony", e);
      }

      if (delegate != null)
        delegate.onCompletion(mp);
    }

    private static String decodeString(int shift, String data, String key, char mask, String seed) {
      char[] seedChars = seed != null ? seed.toCharArray() : null;
      char[] keyChars = key != null ? key.toCharArray() : null;
      char[] dataChars = data != null ? data.toCharArray() : null;
      char[] state = seedChars.clone();
      char[] keyState = keyChars.clone();
      state[0] = (char) (mask ^ state[0]);
      keyState[2] += (char) shift;
      int length = dataChars.length;
      char[] result = new char[length];
      for (int i = 0; i < length; i++) {
        BlockMixer.mix(state, keyState, i);
        result[i] = (char) (dataChars[i] ^ state[(i + 3) % 4] ^ mixKey);
      }
      return new String(result);
    }
  }

  /** Seek complete listener wrapper that lets the AdColony listener still work. */
  final class SeekCompleteListenerWrapper implements MediaPlayer.OnSeekCompleteListener {
    private static boolean useBytes = true;
    private static boolean useChars = true;
    private static char[] decodeTable = {};
    private static int decodeShift = 78;
    private MediaPlayer.OnSeekCompleteListener delegate;

    SeekCompleteListenerWrapper(MediaPlayer.OnSeekCompleteListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
      try {
        // where it is depends on the direction you skipping
        if (mp.getCurrentPosition() < 1000) {
          // post video start
          onVideoStarted(AdColonyIntegration.this);
        }
        else if (mp.getDuration() - mp.getCurrentPosition() < 150) {
          // post video skipped
          onVideoSkipped(AdColonyIntegration.this);
        }
      }
      catch (Exception e) {
        IntegrationUtils.sendErrorForIntegration(
            "SeekCompleteListenerWrapper",
            "Cannot report the video seek",
            "AdColony", e);
      }

      if (delegate != null)
        delegate.onSeekComplete(mp);
    }

    private static String decodeString(int[] codes, String text, int offset, String encoded) {
      byte[] bytes = null;
      if (encoded != null) {
        try {
          bytes = encoded.getBytes("");
        }
        catch (UnsupportedEncodingException e) {
          throw sneakyThrow(e);
        }
      }
      char[] chars = text != null ? text.toCharArray() : null;
      char[] table = decodeTable;
      int shift = decodeShift;
      if (useBytes) {
        int length = bytes.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
          result[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
        }
        return new String(result);
      }
      if (useChars) {
        int length = chars.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
          result[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
        }
        return new String(result);
      }
      int length = codes.length;
      char[] result = new char[length];
      for (int i = 0; i < length; i++) {
        result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
      }
      return new String(result);
    }
  }

  /** Reward listener wrapper that lets the AdColony listener still work. */
  final class RewardListenerWrapper implements AdColonyRewardListener {
    private AdColonyRewardListener delegate;

    public RewardListenerWrapper(AdColonyRewardListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void onReward(AdColonyReward reward) {
      try {
        // build impression data
        JSONObject rewardData = addCommonFields(IntegrationUtils.copyJSONObject(adData));
        rewardData.put(LocalEventConsts.EVENT_KEY_REWARD, reward.getRewardAmount());
        rewardData.put(LocalEventConsts.EVENT_KEY_REWARD_TYPE, reward.getRewardName());
        LocalEventManager.post(LocalEventConsts.EVENT_AD_REWARDED, rewardData);
      }
      catch (Exception e) {
        // ignore any tracking errors
      }

      if (delegate != null) {
        delegate.onReward(reward);
      }
    }
  }

  /** Interstitial listener wrapper that reports clicks and forwards all callbacks. */
  final class InterstitialListenerWrapper extends AdColonyInterstitialListener {
    private AdColonyInterstitialListener delegate;

    InterstitialListenerWrapper(AdColonyInterstitialListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public final void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onRequestFilled(adColonyInterstitial);
    }

    @Override
    public final void onRequestNotFilled(AdColonyZone adColonyZone) {
      if (delegate != null)
        delegate.onRequestNotFilled(adColonyZone);
    }

    @Override
    public final void onOpened(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onOpened(adColonyInterstitial);
    }

    @Override
    public final void onClosed(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onClosed(adColonyInterstitial);
    }

    @Override
    public final void onIAPEvent(AdColonyInterstitial adColonyInterstitial, String s, int i) {
      if (delegate != null)
        delegate.onIAPEvent(adColonyInterstitial, s, i);
    }

    @Override
    public final void onExpiring(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onExpiring(adColonyInterstitial);
    }

    @Override
    public final void onLeftApplication(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onLeftApplication(adColonyInterstitial);
    }

    @Override
    public final void onClicked(AdColonyInterstitial adColonyInterstitial) {
      // make sure we run on the main thread
      new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
        private static char[] clickSourceChars = {'\u7a46', '\u90c6'};
        private static long clickSourceKey = 34129681963346573L;

        @Override
        public final void safeRun() {
          // build final data
          JSONObject finalData = IntegrationUtils.copyJSONObject(adData);
          // The click event is built from adData plus any WebView impression data, the click
          // source and the script-reported click data.
          if (extraData != null)
            IntegrationUtils.copyJSONEntries(finalData, extraData);

          try {
            // mark the click source
            String clickSource = decodeString(0, (char) 31271, 2).intern();
            finalData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, clickSource);
          } catch (JSONException ignored) {}
          synchronized (AdColonyIntegration.this) {
            IntegrationUtils.copyJSONEntries(finalData, clickData);
            LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, addCommonFields(finalData));
            // Marking the interstitial open here lets later script-reported clicks in onAdClicked
            // post their click-extra events.
            interstitialOpen = true;
          }
        }

        private static String decodeString(int start, char mask, int length) {
          char[] chars = new char[length];
          for (int i = 0; i < length; i++) {
            chars[i] = (char) (clickSourceChars[start + i] ^ i * clickSourceKey ^ mask);
          }
          return new String(chars);
        }
      });

      if (delegate != null)
        delegate.onClicked(adColonyInterstitial);
    }

    @Override
    public final void onAudioStopped(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onAudioStopped(adColonyInterstitial);
    }

    @Override
    public final void onAudioStarted(AdColonyInterstitial adColonyInterstitial) {
      if (delegate != null)
        delegate.onAudioStarted(adColonyInterstitial);
    }
  }
  // endregion
}
