// Stand-in for Singular's SDK class net.singular.sdk.Singular: only what Traceback uses (the class itself,
// whose presence tells Traceback that the app has the Singular SDK, and the config it keeps), init, and
// deliverDeviceAttribution: Singular's servers send the attribution; here the app or a test gives it.
// Like the SDK, it tells the handler of the config it was started with.
package net.singular.sdk;

import android.content.Context;

import java.util.Map;

public final class Singular {
    // The config the app started Singular with; Traceback finds it by its type.
    private static SingularConfig config;

    private Singular() {
    }

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static void deliverDeviceAttribution(Map<String, Object> attribution) {
        SingularConfig current = config;
        if (current != null && current.deviceAttributionHandler != null) {
            current.deviceAttributionHandler.onDeviceAttributionInfoReceived(attribution);
        }
    }
}
