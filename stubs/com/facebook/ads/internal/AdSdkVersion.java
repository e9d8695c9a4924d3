// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.internal.AdSdkVersion (older SDKs):
// only what Traceback reads, the build's version.
package com.facebook.ads.internal;

public class AdSdkVersion {
    public static final String BUILD = "4.28.1";
}
