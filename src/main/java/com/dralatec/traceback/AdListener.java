package com.dralatec.traceback;

/** Told by the SDK when a tracked ad is displayed or closed. */
public interface AdListener {
    /**
     * Each call names the integration that saw the ad and the ad's type.
     */
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
