/*
 * Finds views of a class named at construction inside views that FrameViewTracker reports as
 * added. Each new match starts tracking and is reported as a displayed ad, along with its WebView
 * when one can be found. Matches are kept in a weak map so each is reported once, and removing one
 * reports the ad as closed. If no WebView exists yet, a WebViewLayoutListener retries the search
 * on later layouts. configure sets the WebView tag filter and the class-matching mode; until it
 * runs, tag is null and subclasses also match.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Watcher used to find {@link android.webkit.WebView} instances nested into views
 * of a stated type
 */
public final class WebViewWatcher extends ActivityTracker {

    private static long serialSeed = 2180467849185358384L;

    /**
     * Tag passed to ViewTracker.findViews to narrow which WebViews count; it is null until
     * configure runs.
     */
    private String tag;

    /**
     * Stays null if the class name cannot be resolved. In that case the constructor returns before
     * registering any listener, so the matching code never runs.
     */
    private Class viewClass;

    /**
     * When true, only views whose runtime class is exactly viewClass match; when false, subclasses
     * match too.
     */
    private boolean exactClass;

    /**
     * Views already reported as displayed. The weak keys let a view that the app drops be
     * collected without an explicit removal, and isAdOver reads this map.
     */
    private WeakHashMap<View, Boolean> attachedViews = new WeakHashMap<>();

    public WebViewWatcher(String className, String label) {
        super(label);
        try {
            viewClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.LogDebug("WebViewWatcher",
                    new StringBuilder()
                    .append("Cannot find the watched class ").append(className).append(": ").append(e.getLocalizedMessage())
                    .toString());
            return;
        }

        // Watch view attachment / detachment
        FrameViewTracker frameViewTracker = FrameViewTracker.getInstance();
        // A named reference to this watcher, used inside the anonymous listener.
        final WebViewWatcher watcher = this;
        FrameViewTracker.ViewListener viewListener = new FrameViewTracker.ViewListener() {

            @Override
            public final void onViewAdded(View view) {
                View targetView = findViewOfClass(view, watcher.viewClass);
                // Skips a match that is still recorded, so a view reported once is not reported
                // again when another add event reaches it.
                if (targetView == null || watcher.attachedViews.containsKey(targetView))
                    return;
                watcher.attachedViews.put(targetView, true);

                // Tracking and the view's hash are recorded before any WebView search, so they are
                // set for every reported view, including views reported without a WebView.
                watcher.beginTracking();
                watcher.trackHash(Integer.toHexString(targetView.hashCode()));

                // With no script, no wait for a WebView and no page listening, the WebView does
                // not matter, so the ad is reported at once without a search.
                if (!watcher.hasScript() && !watcher.waitsForWebView() && !watcher.listensToPage()) {
                    watcher.onAdDisplayed(null, targetView);
                    return;
                }

                WebView webView = watcher.findWebView(targetView);
                if (webView == null) {
                    // WebView not found yet, but it could be added later
                    targetView.addOnLayoutChangeListener(new WebViewLayoutListener(watcher, targetView));

                    // The ad is still reported now, with a null WebView; the layout listener only
                    // adds tracking of the WebView later.
                    watcher.onAdDisplayed(null, targetView);
                } else {
                    watcher.trackWebView(webView);

                    watcher.onAdDisplayed(webView, targetView);
                }
            }

            @Override
            public final void onViewRemoved(View view) {
                // The removed view is searched for the watched class. Only a match still present
                // in attachedViews leads to onAdClosed, so views that were never reported or are
                // already closed are ignored.
                View attachedView = findViewOfClass(view, watcher.viewClass);
                if (attachedView != null && watcher.attachedViews.remove(attachedView) != null) {
                    watcher.onAdClosed(watcher.getWebView(), view);
                }
            }
        };
        // The listener is registered on the main thread
        new Handler(Looper.getMainLooper()).post(new FrameViewTracker.AddListenerTask(frameViewTracker, viewListener));
    }

    /**
     * Passes the script and the listen and wait flags to configureBase, and keeps the tag and
     * class-matching mode that findWebView and findViewOfClass use.
     */
    final void configure(
            String script,
            boolean listen,
            boolean tracking,
            List<String> children,
            String tag,
            boolean deep,
            boolean waitForWebView,
            List<String> skips,
            boolean exactClass
    ) {
        super.configureBase(script, listen, waitForWebView);
        this.tag = tag;
        this.exactClass = exactClass;
    }

    // region Implementation

    /**
     * Look for something of a certain type amidst a view's inner structure
     * @param root the root view
     * @param viewClass the type of target view to look for
     * @return the instance found, or null if there is none
     */
    private View findViewOfClass(View root, Class viewClass) {
        // Only ViewGroups have children to search. A root that is itself of the target class is
        // not matched; only its descendants are.
        if (!(root instanceof ViewGroup)) return null;

        ViewGroup rootGroup = (ViewGroup) root;
        int index = 0;
        // Depth-first pre-order: each child is tested before its descendants and before later
        // siblings. For children A, which holds a match X, and B, which itself matches, the result
        // is X.
        boolean keepSearching = index < rootGroup.getChildCount();
        while (keepSearching) {
            View child = rootGroup.getChildAt(index);
            Class childClass = child.getClass();
            if (exactClass ? childClass == viewClass : viewClass.isAssignableFrom(childClass)) {
                return child;
            } else {
                // Check children
                View desiredView = findViewOfClass(child, viewClass);
                if (desiredView != null) return desiredView;

                index++;
            }
            keepSearching = index < rootGroup.getChildCount();
        }

        return null;
    }

    WebView findWebView(View root) {
        List webViews = ViewTracker.findViews(root, WebView.class, -1, tag, true, false, null);
        // The first WebView that ViewTracker.findViews returns under root is used; a null or empty
        // result means none was found.
        if (webViews == null || webViews.size() <= 0) {
            return null;
        }
        return (WebView) webViews.get(0);
    }

    // endregion Implementation

    // region ActivityTracker Implementation

    @Override
    protected final boolean isDetectionEnabled() {
        // Always reports detection as disabled to the base tracker; this watcher finds its views
        // through the frame listener registered in the constructor.
        return false;
    }

    @Override
    protected final String mapClassName(String name) {
        return normalizeClassName(name);
    }

    @Override
    protected final void onWebViewAttached(WebView webView) {
        // The base tracker's attach handling runs only when a script is configured; without one,
        // an attached WebView is left alone.
        if (hasScript()) super.onWebViewAttached(webView);
    }

    @Override
    protected final void onJsonReady(JSONObject json, WebView webView) {
        // Received JSON is ignored by this watcher
    }

    @Override
    protected final boolean isAdOver() {
        // The ad counts as over once no reported view remains, whether it was closed through
        // onViewRemoved or dropped from the weak map after collection.
        return attachedViews.isEmpty();
    }

    // endregion ActivityTracker Implementation

    private static String decodeLiteral(String encoded) {
        char[] chars = encoded.toCharArray();
        char key = chars[0];
        char[] target = new char[chars.length - 1];
        for (int index = 1; index < chars.length; index++) {
            target[index - 1] = (char) (chars[index] ^ (key * index) ^ serialSeed);
        }
        return new String(target);
    }

}
