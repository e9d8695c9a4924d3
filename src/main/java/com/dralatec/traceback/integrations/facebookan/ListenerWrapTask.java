package com.dralatec.traceback.integrations.facebookan;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.SafeRunnable;

final class ListenerWrapTask
  extends SafeRunnable
{
  private NativeAdTracker owner;
  private NativeAdBase base;
  
  ListenerWrapTask(NativeAdTracker tracker, NativeAdBase b)
  {
    owner = tracker;
    base = b;
  }
  
  @Override
  public final void safeRun()
  {
    owner.wrapListener(base);
  }
}
