// Stand-in for Kochava's SDK interface com.kochava.base.AttributionUpdateListener: only what Traceback calls.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
