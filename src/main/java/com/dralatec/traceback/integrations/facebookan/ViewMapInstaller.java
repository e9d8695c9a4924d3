/*
 * Runs on the main thread after NativeAdTracker posts it, and swaps the SDK's static view map for
 * a ViewMapWrapper. The wrapper starts from the map's current entries, so every later registration
 * goes through it. The tracker field is how the wrapper reaches the NativeAdTracker that started
 * the hooking.
 */
package com.dralatec.traceback.integrations.facebookan;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

final class ViewMapInstaller
  extends SafeRunnable
{
  private static char[] table = new char[0];
  private static char key = '\005';
  final NativeAdTracker tracker;
  
  ViewMapInstaller(NativeAdTracker tracker)
  {
    this.tracker = tracker;
  }
  
  // Replaces the SDK's static view map with a ViewMapWrapper.
  @Override
  public final void safeRun()
  {
    try
    {
      // mapField is static, so get and set take null as the instance. The WeakHashMap copy
      // constructor copies the current entries into the wrapper, so views already registered stay
      // in the map. If the field holds null, that constructor throws NullPointerException; the
      // catch reports it and leaves the field unchanged.
      Field mapField = NativeAdTracker.findMapField();
      if (mapField != null)
      {
        mapField.setAccessible(true);
        WeakHashMap map = (WeakHashMap)mapField.get(null);
        mapField.set(null, new ViewMapWrapper(this, map));
      }
    }
    catch (Exception exception)
    {
      IntegrationUtils.sendErrorForIntegration("ViewMapInstaller",
          "Cannot install the view map", "facebook", exception);
    }
  }

     /**
      * Produces length characters from text, working in pairs. An odd final character, and any
      * pair of equal characters, are only shifted down by shift. Every other pair is split with
      * IntMath into row and column parts against key. The output then comes from lookup, chosen by
      * whether the two characters share a column, share a row, or neither; in the last case their
      * columns are crossed.
      */
     private static String decodeString(String text, byte shift, int length)
  {
    char[] chars = (char[])(text != null ? text.toCharArray() : text);
  
    char[] lookup = table;
    char c = key;
    char[] result = new char[length];
    if (length % 2 != 0)
    {
      length--;
      result[length] = ((char) (chars[length] - shift));
    }
    if (length > 1)
    {
    for (int i = 0; i < length; i += 2)
    {
    char first = chars[i];
    char second = chars[(i + 1)];
    if (first == second)
    {
      result[i] = ((char) (first - shift));
      result[(i + 1)] = ((char) (second - shift));
    }
    else
    {
      int firstRow = IntMath.divide(first, c);
      int firstColumn = IntMath.remainder(first, c);
      int secondRow = IntMath.divide(second, c);
      int secondColumn = IntMath.remainder(second, c);
      if (firstColumn == secondColumn)
      {
        int wrappedFirstRow = IntMath.wrapIndex(firstRow, c);
        int wrappedSecondRow = IntMath.wrapIndex(secondRow, c);
        int firstIndex = IntMath.combine(wrappedFirstRow, firstColumn, c);
        int secondIndex = IntMath.combine(wrappedSecondRow, secondColumn, c);
        result[i] = lookup[firstIndex];
        result[(i + 1)] = lookup[secondIndex];
      }
    else
      {
      if (firstRow == secondRow)
      {
        int wrappedFirstColumn = IntMath.wrapIndex(firstColumn, c);
        int wrappedSecondColumn = IntMath.wrapIndex(secondColumn, c);
        int firstIndex = IntMath.combine(firstRow, wrappedFirstColumn, c);
        int secondIndex = IntMath.combine(secondRow, wrappedSecondColumn, c);
        result[i] = lookup[firstIndex];
        result[(i + 1)] = lookup[secondIndex];
      }
      else
      {
        int firstIndex = IntMath.combine(firstRow, secondColumn, c);
        int secondIndex = IntMath.combine(secondRow, firstColumn, c);
        result[i] = lookup[firstIndex];
        result[(i + 1)] = lookup[secondIndex];
      }
   }
  }
  }
  }
  return new String(result);
  }
}
