package com.dralatec.traceback;

import android.webkit.WebChromeClient;

/**
 * A chrome client that the SDK put around a page's own client, to which it forwards every callback.
 */
public interface WebChromeClientWrapper {

    /**
     * The client that every callback is forwarded to.
     */
    WebChromeClient getWrappedWebChromeClient();
}
