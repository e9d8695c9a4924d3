/*
 * Runnable that, when run, asks a NativeAdTracker to wrap the listener of the one native ad it was
 * built with.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.SafeRunnable;

final class ListenerWrapTask
  extends SafeRunnable
{
  private NativeAdTracker owner;
  private NativeAdBase nativeAd;
  
  ListenerWrapTask(NativeAdTracker tracker, NativeAdBase nativeAd)
  {
    owner = tracker;
    this.nativeAd = nativeAd;
  }
  
  @Override
  public final void safeRun()
  {
    owner.wrapListener(nativeAd);
  }
}
