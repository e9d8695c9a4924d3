// Stand-in for Facebook Audience Network's SDK class com.facebook.ads.AdError: only what Traceback uses, the type
// that AdListener.onError passes on.
package com.facebook.ads;

public class AdError {
}
