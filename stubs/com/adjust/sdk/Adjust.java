// Stand-in for Adjust's SDK class com.adjust.sdk.Adjust: only what Traceback uses (the class itself, whose
// presence tells Traceback that the app has the Adjust SDK; getAttribution, getAdid), and
// deliverAttribution: Adjust's servers send the attribution; here the app or a test gives it.
package com.adjust.sdk;

public final class Adjust {
    private static AdjustAttribution attribution;

    private Adjust() {
    }

    // The attribution given so far, or null.
    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    // The Adjust device id, which comes with the attribution; null before it.
    public static String getAdid() {
        return attribution != null ? attribution.adid : null;
    }

    public static void deliverAttribution(AdjustAttribution newAttribution) {
        attribution = newAttribution;
    }
}
