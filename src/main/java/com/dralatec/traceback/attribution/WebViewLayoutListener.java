/*
 * Waits for a WebView to appear inside a watched view that had none when it was first found, by
 * searching that view again after each of its layout passes. The owning WebViewWatcher adds this
 * listener when its first findWebView call returns null. On each layout the listener asks the same
 * watcher to repeat the search, and once a WebView is found it detaches itself and hands the
 * WebView to trackWebView.
 */
package com.dralatec.traceback.attribution;

import android.view.View;
import android.webkit.WebView;

import java.nio.charset.Charset;

final class WebViewLayoutListener implements View.OnLayoutChangeListener {

    /**
     * The view this listener was added to; it is both the root of each search and the view the
     * listener removes itself from.
     */
    private View target;

    /**
     * Supplies the search rules, such as the tag filter, and receives the WebView once it is
     * found.
     */
    private WebViewWatcher owner;

    WebViewLayoutListener(WebViewWatcher viewWatcher, View target) {
        owner = viewWatcher;
        this.target = target;
    }

    /**
     * The position arguments are ignored. Any layout of target only signals that its children may
     * have changed, so the whole subtree is searched again.
     */
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            // Stop listening once the WebView shows up
            WebView webView = owner.findWebView(target);
            if (webView != null) {
                // Removing first means no later layout reaches this listener, so the WebView is
                // handed over at most once, even if trackWebView throws.
                target.removeOnLayoutChangeListener(this);
                owner.trackWebView(webView);
            }
        } catch (Throwable e) {
            // Errors are kept out of the view system's layout call. If the search itself failed,
            // the listener is still registered and the next layout tries again.
            TraceLogger.logError("WebViewLayoutListener", "Cannot look for the web view", e, false);
        }
    }

    private static char[] charTable = new char[]{};

    private static String unpackString(int[] accessor, String data, boolean swap) {
        byte[] encrypted = (data != null) ? data.getBytes(Charset.forName("ISO-8859-1")) : null;
        int offset = accessor[0];
        int length = accessor[1];
        int advance = accessor[2];
        int rotation = accessor[3];
        char[] buffer = new char[length];
        System.arraycopy(
                charTable, offset,
                buffer, 0,
                length
        );

        if (encrypted != null) {
            char [] riff = new char[length];
            char rotor = 0;
            for (int index = 0; index < length; index++) {
                char source = buffer[index];
                if (encrypted[index] == 1) source = (char) ((source << 1) + 1 - rotor);
                else source = (char) ((source << 1) - rotor);
                riff[index] = source;
                rotor = riff[index];
            }
            buffer = riff;
        }

        if (rotation > 0) {
            char[] riff = new char[length];
            System.arraycopy(buffer, 0, riff, 0, length);
            System.arraycopy(
                    riff, 0,
                    buffer, length - rotation,
                    rotation
            );
            System.arraycopy(
                    riff, rotation,
                    buffer, 0,
                    length - rotation
            );
        }

        if (swap) {
            char[] riff = new char[length];
            for (int index = 0; index < length; index++)
                riff[index] = buffer[length - index - 1];
            buffer = riff;
        }

        if (advance > 0) {
            for (int index = 0; index < length; index++) {
                buffer[index] -= accessor[2];
            }
        }

        return new String(buffer);
    }
}
