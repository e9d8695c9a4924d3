// Stand-in for Kochava's SDK interface com.kochava.base.AttributionListener (older SDKs): only what Traceback calls.
package com.kochava.base;

public interface AttributionListener {
    void onAttributionReceived(String attribution);
}
