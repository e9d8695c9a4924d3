// Stand-in for Kochava's SDK class com.kochava.base.Tracker: only what Traceback calls, configure, and
// deliverAttribution: Kochava's servers send the attribution; here the app or a test gives it.
// The tracker holds the listener it was configured with and tells it.
package com.kochava.base;

import android.content.Context;

import java.util.UUID;

public final class Tracker {
    // The configured tracker; Traceback finds it by its type.
    private static Tracker instance;

    private final String deviceId = "KA" + UUID.randomUUID().toString().replace("-", "");
    // Traceback finds the listener by its type.
    private AttributionUpdateListener attributionUpdateListener;
    private String attribution;

    private Tracker(Configuration configuration) {
        attributionUpdateListener = configuration.attributionUpdateListener;
    }

    public static void configure(Configuration configuration) {
        instance = new Tracker(configuration);
    }

    public static String getDeviceId() {
        return instance != null ? instance.deviceId : null;
    }

    // The attribution given so far, or null.
    public static String getAttribution() {
        return instance != null ? instance.attribution : null;
    }

    public static void deliverAttribution(String attribution) {
        Tracker tracker = instance;
        if (tracker == null) {
            return;
        }
        tracker.attribution = attribution;
        if (tracker.attributionUpdateListener != null) {
            tracker.attributionUpdateListener.onAttributionUpdated(attribution);
        }
    }

    public static final class Configuration {
        private AttributionUpdateListener attributionUpdateListener;

        public Configuration(Context context) {
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            attributionUpdateListener = listener;
            return this;
        }
    }
}
