/*
 * Supplies the fields to search on an object by delegating to IntegrationUtils.getFields with the
 * flag set to true.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;

import java.lang.reflect.Field;

final class NativeAdFieldGetter
  implements IntegrationUtils.FieldGetter
{
  private NativeAdTracker owner;
  
  NativeAdFieldGetter(NativeAdTracker tracker)
  {
    owner = tracker;
  }
  
  @Override
  public final Field[] get(Object object)
  {
    return IntegrationUtils.getFields(object, true);
  }
}
