/*
 * Reports displays and clicks of banner ads whose AdView holds a WebView, driven by events the
 * injected page script sends back through LocalEventManager. The constructor registers the
 * view-matching info and two handlers. The display handler wraps the AdView's listener by
 * reflection, resets that web view's click state and posts EVENT_AD_DISPLAYED. The click handler
 * stores the clicked URL and posts EVENT_AD_CLICKED for ad URLs, while ListenerWrapper posts
 * clicks the SDK saw but the page did not report. Per-view state sits in three maps keyed by the
 * web view's hex hash code, beside the inherited eventCache keyed by ad hash.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks displays and clicks of Facebook banner ads ({@link AdView}) rendered in web views.
 */
final class FacebookBannerIntegration extends FacebookAdsIntegration {
	private static long xorKey2 = 1749928552695449834L;
	private static char[] charTable = {};
	private static long clickXorKey = -7807419997214828804L;
	private static char[] clickCharTable = {};

	/**
	 * Last display payload per web view hash, minus its timestamp; onAdClicked copies it to build
	 * a click the page never reported.
	 */
	Map<String, JSONObject> pendingAdData = new HashMap<>();
	/**
	 * Last non-empty click URL the page reported per web view hash; cleared on each display and
	 * after a market-link click.
	 */
	Map<String, String> clickUrls = new HashMap<>();
	/**
	 * Hashes of web views whose click was already posted from the page, so the listener path does
	 * not post it a second time.
	 */
	Set<String> clickedViews = new HashSet<>();

	FacebookBannerIntegration() {
        IntegrationUtils.setupViewListeners(buildIntegrationInfo());

        // the display is reported once the page's script has sent the ad's data (its URLs)
        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA + "." + "fb_an_banner_ads", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... optionalParams) {
                // The first optional parameter must be the WebView the script ran in; its hash
                // keys all three maps.
                WebView view = (WebView)getParam(0, optionalParams);
                try {
                    AdView adView = findAdView(view);
                    if (adView != null) {
                        Field field = IntegrationUtils.getFirstFieldOfType(adView, AdListener.class);
                        field.setAccessible(true);
                        AdListener adListener = (AdListener)field.get(adView);
                        // Repeated display events for the same view would otherwise stack
                        // wrappers, each posting its own click.
                        if (!(adListener instanceof ListenerWrapper)) {
                            adView.setAdListener(new ListenerWrapper(adListener, view));
                        }
                    }
                } catch (Exception e) {
                    // Wrapping is best effort: any failure is reported and the display is still
                    // recorded and posted below.
                    IntegrationUtils.sendErrorForIntegration("FacebookBannerIntegration", "Cannot wrap the banner's listener: " + e.getLocalizedMessage(), "facebook", e);
                }
                // Example: a hash code of 255 gives the key "ff".
                String wvHash = Integer.toHexString(view.hashCode());
                JSONObject copy = IntegrationUtils.copyJSONObject(payload);
                copy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                pendingAdData.put(wvHash, copy);
                // A new ad in this view clears the old ad's click state, so an earlier click
                // neither suppresses nor misattributes the next one.
                clickUrls.remove(wvHash);
                clickedViews.remove(wvHash);
                // The ad hash's cache entry is replaced only when this payload carries a final
                // URL, destination URL or advertiser ID, checked in that order; otherwise it stays
                // cleared. optString yields "" for a missing hash, so such payloads share the ""
                // entry.
                eventCache.remove(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH));
                if (payload.has(LocalEventConsts.EVENT_KEY_FINAL_URL)) {
                    JSONObject eventCopy = IntegrationUtils.copyJSONObject(payload);
                    eventCopy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    eventCache.put(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH), eventCopy);
                } else if (payload.has(LocalEventConsts.EVENT_KEY_DESTINATION_URL)) {
                    JSONObject eventCopy = IntegrationUtils.copyJSONObject(payload);
                    eventCopy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    eventCache.put(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH), eventCopy);
                } else if (payload.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
                    JSONObject eventCopy = IntegrationUtils.copyJSONObject(payload);
                    eventCopy.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
                    eventCache.put(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH), eventCopy);
                }
                // When a cached entry exists, its fields are combined with the payload before
                // posting.
                if (eventCache.get(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                    IntegrationUtils.copyJSONEntries(payload, eventCache.get(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                }
                // The placement ID comes from the enclosing AdView, or "unset" when there is none.
                LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED,
                        addAdDetails(payload, Advertising.AdType.BANNER, getPlacementId(view)));
            }
        });

        LocalEventManager.register(LocalEventConsts.EVENT_INTG_AD_CLICKED + "." + "fb_an_banner_ads", new LocalEvent() {
            @Override
            public void onEvent(JSONObject payload, Object... optionalParams) {
                WebView view = (WebView)getParam(0, optionalParams);
                // optString gives "" when the payload has no click URL.
                String url = payload.optString(LocalEventConsts.EVENT_KEY_CLICK_URL);
                String wvHash = Integer.toHexString(view.hashCode());
                // An empty URL is not stored, so a previously stored URL for this view is kept.
                if (!TextUtils.isEmpty(url)) {
                    clickUrls.put(wvHash, url);
                }
                // Only ad URLs, as judged by isAdUrl, are posted and mark the view as clicked.
                if (isAdUrl(url)) {
                    if (eventCache.get(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
                        IntegrationUtils.copyJSONEntries(payload, eventCache.get(payload.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
                    }
                    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
                            addAdDetails(payload, Advertising.AdType.BANNER, getPlacementId(view)));
                    // Marking the view makes ListenerWrapper skip its own report of this click.
                    clickedViews.add(wvHash);
                }
            }
        });
    }

	private static JSONObject buildIntegrationInfo() {
		JSONObject integration = new JSONObject();
		try {
			integration.put("view_class_name", AdView.class.getName());
			integration.put("integration_id", "fb_an_banner_ads");
			// The script's %LABEL% placeholder is filled with the integration ID.
			integration.put("javascript", trackingScript.replace("%LABEL%", "fb_an_banner_ads"));
			integration.put("exact_class_only", true);
		} catch (JSONException e) {
			// After a JSONException the partly filled object is still returned.
			LogUtils.LogError("FacebookBannerIntegration", new StringBuilder().append("Failed to build banner info: ").append(e).append(" - ").append(e.getLocalizedMessage()).toString());
		}
		return integration;
	}

	private String getPlacementId(WebView view) {
		AdView adView = findAdView(view);
		if (adView == null) {
			return "unset";
		}
		try {
            // If the method is absent at run time, the NoSuchMethodError falls back to
            // extractPlacementId.
            return adView.getPlacementId();
        } catch (NoSuchMethodError e) {
            // older SDKs have no getPlacementId()
            return extractPlacementId(adView);
        }
    }

	/**
	 * Walks up the parent chain from the web view and returns the first AdView found, or null when
	 * the top is reached without one.
	 */
	private static AdView findAdView(WebView view) {
		View current = view;
		while (current != null && !(current instanceof AdView)) {
			current = (View) current.getParent();
		}

		return (current instanceof AdView) ? (AdView) current : null;
	}

	/**
	 * Each output char is the table char at offset plus index, XORed with index times xorKey2 and
	 * with the call's key.
	 */
	private static String decodeString3(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			chars[index] = (char) (int) (charTable[offset + index] ^ index * xorKey2 ^ key);
		}
		return new String(chars);
	}

	/**
	 * Same scheme as decodeString3, over clickCharTable and clickXorKey.
	 */
	private static String decodeClickString(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			chars[index] = (char) (int) (clickCharTable[offset + index] ^ index * clickXorKey ^ key);
		}
		return new String(chars);
	}

	final class ListenerWrapper implements AdListener {
		/**
		 * Null when the AdView had no listener before wrapping; each callback forwards only when
		 * it is set.
		 */
		private AdListener delegate;
		/**
		 * Held weakly so the wrapper does not keep the web view alive after the page is gone.
		 */
		WeakReference<WebView> webViewRef;

		public ListenerWrapper(AdListener del, WebView view) {
			delegate = del;
			webViewRef = new WeakReference<>(view);
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			if (delegate != null) {
				delegate.onError(ad, adError);
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			if (delegate != null) {
				delegate.onAdLoaded(ad);
			}
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			if (delegate != null) {
				delegate.onLoggingImpression(ad);
			}
		}

		@Override
		public void onAdClicked(final Ad ad) {
			// Posted to the main looper, so it runs after the delegate call below has returned.
			new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
				@Override
				public void safeRun() {
					try {
						WebView view = webViewRef.get();
						// Once the web view has been collected, no click can be tied to it and
						// nothing is posted.
						if (view == null) {
							return;
						}
						String wvHash = Integer.toHexString(view.hashCode());
						// the click was already reported from the web view
						if (clickedViews.contains(wvHash)) {
							return;
						}
						// When the view's last stored click URL is a market link per isMarketLink,
						// no click is posted and that URL is dropped.
						if (isMarketLink(clickUrls.get(wvHash))) {
							clickUrls.remove(wvHash);
							return;
						}
						// Works on a copy so the stored display payload stays unchanged for later
						// clicks.
						JSONObject eventData = IntegrationUtils.copyJSONObject(pendingAdData.get(wvHash));
						try {
							eventData.put(LocalEventConsts.EVENT_KEY_CLICK_SOURCE, "al");
							// If no click URL was stored, putting null removes the key from the
							// event data.
							eventData.put(LocalEventConsts.EVENT_KEY_CLICK_URL, clickUrls.get(wvHash));
						} catch (JSONException e) {
							// the click is still reported without these keys
						}
						if (eventCache.get(eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH)) != null) {
							IntegrationUtils.copyJSONEntries(eventData, eventCache.get(eventData.optString(LocalEventConsts.EVENT_KEY_AD_HASH)));
						}
						LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED,
								addAdDetails(eventData, Advertising.AdType.BANNER, getPlacementId(view)));
					} catch (Exception e) {
						IntegrationUtils.sendErrorForIntegration("FacebookBannerIntegration", "Cannot report the banner's click: " + e.getLocalizedMessage(), "facebook", e);
					}
				}
            });
            // The original listener is called at once, without waiting for the posted report.
            if (delegate != null) {
                delegate.onAdClicked(ad);
            }
        }
    }
}
