package com.dralatec.traceback.attribution;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the trackers that find an ad's WebView in an activity or a view: it wraps the WebView's
 * chrome client, loads the integration's script and posts the integration's events.
 * The page talks back with console messages "label:data:{json}" (data found) and "label:click:{json}".
 */
public abstract class ActivityTracker {

    private static final String TAG = "ActivityTracker";

    private static final String[] LIFECYCLE_EVENTS = {
            LocalEventConsts.EVENT_ACTIVITY_CREATED, LocalEventConsts.EVENT_ACTIVITY_STARTED,
            LocalEventConsts.EVENT_ACTIVITY_RESUMED, LocalEventConsts.EVENT_ACTIVITY_PAUSED,
            LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, LocalEventConsts.EVENT_ACTIVITY_STOPPED};

    // the integration's name: it ends the event names and starts the page's messages
    private final String label;
    private String script;
    private boolean listen;
    private boolean waitForWebView;

    // the current display
    private String hash;
    private WebView webView;
    private Object container;
    private JSONObject pendingDisplay;

    ActivityTracker(String label) {
        this.label = label;
    }

    /** Tracks the ads that an integration shows in activities of a class (or of its subclasses too). */
    public static void trackActivity(String className, String integration, String script, boolean exactClass) {
        WebViewTracker tracker = new WebViewTracker(className, integration);
        // Each call makes a new tracker and registers it again, so tracking the same class twice
        // posts each event twice.
        tracker.configure(script, true, false, null, null, -1, false, null, exactClass, false, false, false);
        // One listener is registered for each lifecycle broadcast. LifecycleEvent sends each one
        // to the matching tracker method.
        for (String action : LIFECYCLE_EVENTS) {
            LocalEventManager.register(action, new LifecycleEvent(tracker, action));
        }
    }

    /** Tracks the ads that an integration shows in views of a class (or of its subclasses too). */
    public static void watchViews(String className, String integration, String script, boolean exactClass) {
        new WebViewWatcher(className, integration).configure(script, true, false, null, null, false, true, null, exactClass);
    }

    final void configureBase(String script, boolean listen, boolean waitForWebView) {
        this.script = script;
        this.listen = listen;
        this.waitForWebView = waitForWebView;
    }

    // whether there is a script to load into the WebView
    final boolean hasScript() {
        return script != null;
    }

    // whether the page's messages are listened to
    final boolean listensToPage() {
        return listen;
    }

    // whether the display is posted only once its WebView is found
    final boolean waitsForWebView() {
        return waitForWebView;
    }

    /**
     * This clears what belongs to the previous display before a new one is tracked.
     */
    final void beginTracking() {
        hash = null;
        webView = null;
        container = null;
        pendingDisplay = null;
    }

    final void trackHash(String hash) {
        this.hash = hash;
    }

    // whether a WebView is tracked for the current display
    final boolean hasWebView() {
        return webView != null;
    }

    final WebView getWebView() {
        return webView;
    }

    /** Wraps the WebView's chrome client, loads the script and posts a display that waited for it. */
    final void trackWebView(final WebView webView) {
        this.webView = webView;
        if (listensToPage()) {
            WebChromeClient client = webView.getWebChromeClient();
            // A client already wrapped for this label is kept, so repeated calls don't stack
            // wrappers. A wrapper with another label is wrapped again, so each integration gets
            // the messages.
            if (!(client instanceof WrappedWebChromeClient) || !label.equals(((WrappedWebChromeClient) client).getLabel())) {
                webView.setWebChromeClient(new WrappedWebChromeClient(client, label) {
                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        onPageMessage(webView, consoleMessage.message());
                        // The message is forwarded after it is read, so the wrapped client still
                        // receives it.
                        return super.onConsoleMessage(consoleMessage);
                    }
                });
            }
        }
        onWebViewAttached(webView);
        // A display that waited is posted only after the script has been loaded.
        if (pendingDisplay != null) {
            postDisplay(pendingDisplay, webView, container);
        }
    }

    // loads the script
    protected void onWebViewAttached(WebView webView) {
        webView.evaluateJavascript(script, null);
    }

    protected void onAdDisplayed(WebView webView, Object container) {
        postDisplay(new JSONObject(), webView, container);
    }

    /** Posts the display, or keeps it until the WebView is found. */
    final void postDisplay(JSONObject json, WebView webView, Object container) {
        // The container is kept even while waiting. Page messages and the delayed display use it.
        this.container = container;
        // Without a WebView and without waiting, the display is posted with a null WebView, and
        // the tracked WebView is left as it was.
        if (webView == null && waitsForWebView()) {
            pendingDisplay = json;
            return;
        }
        pendingDisplay = null;
        if (webView != null) {
            this.webView = webView;
        }
        // The container must not be null here.
        LogUtils.LogDebug(TAG, "Ad displayed in " + mapClassName(container.getClass().getName()));
        post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json, webView, container);
    }

    // the ad closed
    protected void onAdClosed(WebView webView, Object container) {
        post(LocalEventConsts.EVENT_INTG_AD_CLOSED, new JSONObject(), webView, container);
    }

    private void onPageMessage(WebView webView, String message) {
        String prefix = label + ':';
        // Once the ad is over, messages are dropped. Messages with another label, or with no
        // recognised kind, are ignored.
        if (message == null || !message.startsWith(prefix) || isAdOver()) {
            return;
        }
        // For the label "ab", "ab:data:{\"x\":1}" gives the body "data:{\"x\":1}" and the JSON
        // {"x":1}. The 6 and 5 below are the lengths of "click:" and "data:".
        String body = message.substring(prefix.length());
        try {
            if (body.startsWith("click:")) {
                // The container comes from the tracker, never from the page.
                post(LocalEventConsts.EVENT_INTG_AD_CLICKED, new JSONObject(body.substring(6)), webView, container);
            } else if (body.startsWith("data:")) {
                JSONObject json = new JSONObject(body.substring(5));
                if (isDetectionEnabled()) {
                    onJsonReady(json, webView);
                    return;
                }
                // Each of the two events gets its own object, because post writes the hash into
                // the object it is given.
                post(LocalEventConsts.EVENT_INTG_AD_DISPLAYED_EXTRA, IntegrationUtils.copyJSONObject(json), webView, container);
                post(LocalEventConsts.EVENT_INTG_WEBVIEW_ATTACHED, json, webView, container);
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and the message is dropped.
            LogUtils.LogError(TAG, "Bad page message: " + message, e);
        }
    }

    private void post(String event, JSONObject json, WebView webView, Object container) {
        try {
            // This writes into the caller's object. A null hash removes the key, so no hash is
            // sent before trackHash is called.
            json.put(LocalEventConsts.EVENT_KEY_AD_HASH, hash);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Cannot add the ad hash", e);
        }
        // For example, "ad_displayed" posted by the label "ab" becomes "ad_displayed.ab".
        LocalEventManager.post(event + '.' + label, json, webView, container);
    }

    protected final String normalizeClassName(String className) {
        // The name is cut at the first '$': "a.B$C$1" gives "a.B".
        int inner = className.indexOf('$');
        return inner < 0 ? className : className.substring(0, inner);
    }

    protected abstract String mapClassName(String className);

    // whether the ad is over
    protected abstract boolean isAdOver();

    // whether the page's data goes to onJsonReady instead of the integration
    protected abstract boolean isDetectionEnabled();

    protected abstract void onJsonReady(JSONObject json, WebView webView);

    /** Hands one lifecycle broadcast of AppLifecycleTracker to a WebViewTracker. */
    private static final class LifecycleEvent extends LocalEvent {
        private final WebViewTracker tracker;
        private final String action;

        LifecycleEvent(WebViewTracker tracker, String action) {
            this.tracker = tracker;
            this.action = action;
        }

        @Override
        public void onEvent(JSONObject json, Object... params) {
            // The second parameter can be absent or null, because not every broadcast carries a
            // bundle.
            Activity activity = (Activity) getParam(0, params);
            Bundle bundle = (Bundle) getParam(1, params);
            if (action.equals(LocalEventConsts.EVENT_ACTIVITY_CREATED)) {
                tracker.restoreState(activity, bundle);
            } else if (action.equals(LocalEventConsts.EVENT_ACTIVITY_STARTED)) {
                tracker.onStart(activity);
            } else if (action.equals(LocalEventConsts.EVENT_ACTIVITY_RESUMED)) {
                tracker.handleResume(activity);
            } else if (action.equals(LocalEventConsts.EVENT_ACTIVITY_PAUSED)) {
                tracker.onPause(activity);
            } else if (action.equals(LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE)) {
                tracker.saveState(activity, bundle);
            } else {
                tracker.onStop(activity);
            }
        }
    }
}
