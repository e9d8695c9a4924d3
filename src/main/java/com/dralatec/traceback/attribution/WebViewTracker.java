/*
 * Follows one activity class through its lifecycle and reports when its screen is displayed and
 * closed, passing those transitions up to ActivityTracker. handleResume starts tracking, looks for
 * WebViews in the activity's view tree (at once, or after a later layout change) and calls
 * onAdDisplayed. onStart and onStop call onAdClosed when the matching activity is finishing. The
 * adShown flag is written to the instance-state Bundle in saveState and read back in restoreState,
 * so restoreState must run before the next handleResume for a recreated activity to be handled
 * correctly.
 */
package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewTracker extends ActivityTracker {

    /**
     * Stays null if the class lookup fails, and then isTrackedClass returns false, so no lifecycle
     * callback does anything.
     */
    private Class targetClass;
    /**
     * True from the first display until a close, and survives activity recreation through
     * savedStateKey.
     */
    private boolean adShown = false;
    private boolean adOver = false;
    /**
     * onStart does nothing until this is set, either by a resume or by restoring a shown state.
     */
    private boolean resumed = false;
    /**
     * Set by saveState and cleared on the next resume; while it is set, onStart does not treat
     * finishing as a close.
     */
    private boolean saved = false;
    /**
     * Lets handleResume report again after a restore even though adShown is already true; it is
     * reset at the end of that resume.
     */
    private boolean restored = false;

    String webViewTag;
    boolean searchAll;
    int maxDepth;
    private boolean exactMatch;

    private static final long decodeKey = -8975144312950681926L;
    private static final String savedStateKey;
    private static final char[] decodeTable = "".toCharArray();

    WebViewTracker(String className, String label) {
        super(label);
        try {
            targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError("WebViewTracker", "Cannot find the tracked class " + className + ": " + e.getLocalizedMessage());
        }
    }

    final void configure(String script, boolean listen, boolean lifecycleHook,
                         List<String> extraJsonProps, String webViewTag, int maxDepth,
                         boolean searchAll, List<String> excludeTypes, boolean exactMatch,
                         boolean skipDetached, boolean waitForWebView, boolean loadTrigger) {
        // Only script, listen and waitForWebView go to the base class; the WebView search settings
        // and the match mode are kept here.
        super.configureBase(script, listen, waitForWebView);
        this.webViewTag = webViewTag;
        this.maxDepth = maxDepth;
        this.searchAll = searchAll;
        this.exactMatch = exactMatch;
    }

    final void restoreState(Activity activity, Bundle bundle) {
        if (activity == null || !isTrackedClass(activity.getClass().getName())) return;
        adOver = false;
        resumed = false;
        if (bundle != null) {
            adShown = bundle.getBoolean(savedStateKey);
            // Restoring a shown state also counts as resumed, so onStart and onStop can report a
            // close before any new onResume.
            if (adShown) resumed = true;
            restored = true;
        } else {
            adShown = false;
        }
    }

    final void saveState(Activity activity, Bundle outState) {
        if (activity == null || !isTrackedClass(activity.getClass().getName())) return;
        if (outState != null) {
            outState.putBoolean(savedStateKey, adShown);
        }
        saved = true;
    }

    final void handleResume(Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            sendEvent("act_resumed", activity.getClass().getName());
            saved = false;
            resumed = true;
            // A second resume without a close in between is skipped unless the state was just
            // restored; in that case onAdDisplayed takes its repeated-display path.
            if (!adShown || restored) {
                if (!activity.isFinishing()) {
                    beginTracking();
                    trackHash(Integer.toHexString(activity.hashCode()));
                    // With no script, no page listening and no wait for a WebView, there is
                    // nothing to find, so the display is reported at once with a null WebView.
                    if (!hasScript() && !listensToPage() && !waitsForWebView()) {
                        onAdDisplayed(null, activity);
                        return;
                    }
                    List webViews = ViewTracker.findViews(activity, WebView.class, maxDepth, webViewTag, false, false, null);
                    // The layout listener is added when no WebView is found yet, or when the base
                    // class already holds one.
                    if (webViews == null || webViews.size() == 0 || hasWebView()) {
                        View root = activity.findViewById(android.R.id.content);
                        if (root != null) {
                            // Looks for web views again once the content layout changes.
                            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    List found = ViewTracker.findViews(activity, WebView.class, maxDepth, webViewTag, false, false, null);
                                    if (found != null && found.size() != 0) {
                                        // The listener removes itself, so it reports at most one
                                        // later display per registration.
                                        view.removeOnLayoutChangeListener(this);
                                        onAdDisplayed(selectWebView(found, searchAll), activity);
                                    }
                                }
                            });
                        }
                        // The display is still reported now with a null WebView; a WebView found
                        // later by the listener then goes through the repeated-display path.
                        if (webViews == null || webViews.size() == 0) {
                            onAdDisplayed(null, activity);
                            return;
                        }
                    }
                    onAdDisplayed(selectWebView(webViews, searchAll), activity);
                }
            }
            restored = false;
        }
    }

    /**
     * Passes every WebView to trackWebView and returns the first one, or null for a null list;
     * when returnFirst is set, the first view's hash is also tracked.
     */
    final WebView selectWebView(List<WebView> webViewList, boolean returnFirst) {
        if (webViewList == null) return null;
        WebView selectedWebView = null;
        for (Iterator<WebView> i = webViewList.iterator(); i.hasNext(); ) {
            WebView webView = i.next();
            if (selectedWebView == null) {
                selectedWebView = webView;
            }
            trackWebView(webView);
        }
        if (returnFirst) {
            trackHash(Integer.toHexString(selectedWebView.hashCode()));
        }
        return selectedWebView;
    }

    @Override
    protected final void onWebViewAttached(WebView webView) {
        // WebViews are attached in the base class only when a script is configured.
        if (hasScript()) {
            super.onWebViewAttached(webView);
        }
    }

    protected final void reportName(String className) {
        isTrackedClass(className);
    }

    protected final void onStart(Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            if (!this.resumed) return;
            // After saveState the activity may be stopping only for a configuration change, so
            // finishing is checked only when no save is pending.
            if (!saved) {
                if (activity.isFinishing()) {
                    WebView webView = getWebView();
                    adShown = false;
                    adOver = true;
                    super.onAdClosed(webView, activity);
                }
            }
        }
    }

    protected final void onStop(Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName())) {
            if (resumed && adShown) {
                if (activity.isFinishing()) {
                    WebView webView = getWebView();
                    adShown = false;
                    adOver = true;
                    super.onAdClosed(webView, activity);
                }
            }
        }
    }

    protected final void onPause(Activity activity) {
        if (activity != null && isTrackedClass(activity.getClass().getName()))
            sendEvent("act_paused", activity.getClass().getName());
    }

    /**
     * The event is still tracked if the put fails, in which case it carries an empty object.
     */
    private static void sendEvent(String eventName, String className) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("act_cls", className);
        } catch (JSONException e) {
            LogUtils.LogError("WebViewTracker", "Cannot build the activity event: " + e.getLocalizedMessage());
        }
        Core.getInstance().track(eventName, jsonObject);
    }

    /**
     * With exactMatch the class must be the target itself; otherwise any subclass matches, e.g. a
     * target BaseActivity matches a MainActivity extending it.
     */
    private boolean isTrackedClass(String className) {
        Class clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogError("WebViewTracker", "Cannot find the class of the activity " + className + ": " + e.getLocalizedMessage());
            return false;
        }
        if (targetClass == null) return false;
        if (exactMatch) {
            return targetClass.equals(clazz);

        }
        return targetClass.isAssignableFrom(clazz);
    }

    @Override
    protected final void onAdDisplayed(WebView webView, Object obj) {
        // Only the first display after a close is forwarded as a real display; later ones are
        // posted with the do-not-send flag set.
        if (!adShown) {
            adShown = true;
            adOver = false;
            super.onAdDisplayed(webView, obj);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT, true);
        } catch (JSONException e) {
            LogUtils.LogError("WebViewTracker", "Cannot flag the repeated display: " + e.getLocalizedMessage());
            // The repeated display is posted even if setting the flag fails.
            super.postDisplay(jsonObject, webView, obj);
            return;
        }
        super.postDisplay(jsonObject, webView, obj);
    }

    @Override
    protected final void onAdClosed(WebView webView, Object obj) {
        adShown = false;
        adOver = true;
        super.onAdClosed(webView, obj);
    }

    @Override
    protected final boolean isAdOver() {
        // Set by every close path and cleared by a first display.
        return adOver;
    }

    @Override
    protected final boolean isDetectionEnabled() {
        // Always returns false for this tracker.
        return false;
    }

    @Override
    protected final void onJsonReady(JSONObject jsonObject, WebView webView) {
        // Intentionally empty.
    }

    @Override
    protected final String mapClassName(String className) {
        return normalizeClassName(className);
    }

    // Decodes a string from decodeTable.
    private static String decodeString(int length, int offset, char mask) {
        char[] chars = new char[length];

        for (int i = 0; !(i >= length); ++i) {
            // Each output char is the table char at offset plus i, XORed with i times decodeKey,
            // then XORed with mask.
            chars[i] = (char) ((int) (decodeTable[offset + i] ^ (long) i * decodeKey) ^ mask);
        }

        return new String(chars);
    }

    static {
        // Bundle key under which saveState stores adShown and restoreState reads it.
        savedStateKey = "com.dralatec.traceback.shown";
    }
}
