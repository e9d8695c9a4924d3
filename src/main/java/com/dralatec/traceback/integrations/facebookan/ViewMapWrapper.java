/*
 * Stands in for the SDK's view map, inspecting each put before storing it as usual. The value must
 * be a WeakReference. Its referent is searched, within the ad packages, for a field holding a
 * NativeAdBase. When wrapListener reports a fresh wrap, a ListenerWrapTask for the same ad is
 * posted to the current thread's Handler.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.IntegrationUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class ViewMapWrapper
  extends WeakHashMap
{
  private ViewMapInstaller owner;
  
  ViewMapWrapper(ViewMapInstaller installer, Map map)
  {
    super(map);
    owner = installer;
  }
  
  // Wraps the listener of each native ad that gets registered with a view.
  @Override
  public final Object put(Object key, Object value)
  {
    if (value != null)
    {
      // A non-null value that is not a WeakReference throws ClassCastException here, before
      // super.put is reached.
      WeakReference reference = (WeakReference)value;
      Object referent = reference.get();
      if (referent != null)
      {
        NativeAdTracker tracker = owner.tracker;
        IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(referent, new NativeAdFieldChecker(tracker), new NativeAdFieldGetter(tracker), tracker.getAdPackages(), 3);
        
        NativeAdBase nativeAd = null;
        if (objectField != null) {
          nativeAd = (NativeAdBase)objectField.getValue();
        }
        if ((nativeAd != null) && 
          (tracker.wrapListener(nativeAd))) {
          // The posted task calls wrapListener again later. Since the listener is then already a
          // ListenerWrapper, that call returns false unless the listener field has been replaced
          // in the meantime.
          new Handler().post(new ListenerWrapTask(tracker, nativeAd));
        }
      }
    }
    // The entry is stored whether or not an ad was found or wrapped.
    return super.put(key, value);
  }
}
