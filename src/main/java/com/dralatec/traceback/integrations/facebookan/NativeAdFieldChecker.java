/*
 * Field filter for the reflective search for a native ad: it accepts a field only when the field
 * has a type and its current value is a non-null NativeAdBase instance.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.facebook.ads.NativeAdBase;
import com.dralatec.traceback.IntegrationUtils;

final class NativeAdFieldChecker
  implements IntegrationUtils.ObjectFieldChecker
{
  private NativeAdTracker owner;
  
  NativeAdFieldChecker(NativeAdTracker tracker)
  {
    owner = tracker;
  }
  
  @Override
  public final boolean check(IntegrationUtils.ObjectField field)
  {
    return (field.getField().getType() != null) && (field.getValue() != null) && ((field.getValue() instanceof NativeAdBase));
  }
}
