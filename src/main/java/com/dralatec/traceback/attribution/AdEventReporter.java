/*
 * Turns ad display, click and close callbacks into local events posted through LocalEventManager
 * with JSON payloads. buildAdPayload supplies the ad hash, the type and a fixed integration value.
 * buildAdPayloadWithId adds the advertiser id and its type, and a display event posts both payload
 * shapes. A private decode helper builds strings from byte, char or int inputs through a shared
 * table.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LocalEventManager;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class AdEventReporter {
  private static char[] alphabet = {};
  /**
   * Checked before useChars, so while it is true decode reads only byteText.
   */
  private static boolean useBytes = true;
  private static boolean useChars = true;
  private static int charShift = 20;

  public static void onAdDisplayed(Object ad, Advertising.AdType adType, String advertiserId) {
    // A display event posts the base payload first, then a second event whose payload also carries
    // the advertiser fields.
    LocalEventManager.post(LocalEventConsts.EVENT_AD_DISPLAYED, buildAdPayload(ad, adType));
    LocalEventManager.post(LocalEventConsts.EVENT_IMP_EXTRA, buildAdPayloadWithId(ad, adType, advertiserId));
  }
  
  public static void onAdClicked(Object ad, Advertising.AdType adType, String advertiserId) {
    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLICKED, buildAdPayloadWithId(ad, adType, advertiserId), new Object[0]);
  }
  
  public static void onAdClosed(Object ad, Advertising.AdType adType, String advertiserId) {
    LocalEventManager.post(LocalEventConsts.EVENT_AD_CLOSED, buildAdPayloadWithId(ad, adType, advertiserId), new Object[0]);
  }
  
  private static JSONObject buildAdPayload(Object ad, Advertising.AdType adType) {
    JSONObject data = new JSONObject();
    try {
      // ad must be non-null because its hashCode is read; a hashCode of 255 is stored as "ff".
      data.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
      Integer value = null;
      // JSONObject.put removes the key when given a null value, so a null adType leaves no ad type
      // entry.
      if (adType == null) {
        value = null;
      } else {
        value = adType.getValue();
      }
      data.put(LocalEventConsts.EVENT_KEY_AD_TYPE, value);
      data.put(LocalEventConsts.EVENT_KEY_INTEGRATION, "direct");
    } catch (JSONException jse) {
      LogUtils.LogError("AdEventReporter", "Cannot build the ad data", jse);
    }
    return data;
  }
  
  private static JSONObject buildAdPayloadWithId(Object ad, Advertising.AdType adType, String advertiserId) {
    JSONObject data = buildAdPayload(ad, adType);
    try {
      data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, advertiserId);
      // The id type is always reported as a package name, whatever advertiserId holds.
      data.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
    } catch (JSONException jse) {
      LogUtils.LogError("AdEventReporter", "Cannot build the ad data", jse);
    }
    return data;
  }

  // Decodes an obfuscated string constant from bytes, chars or codes, read back to front through the alphabet table.
  private static String decode(String text, int[] codes, String byteText, int offset) {
    try {
      byte[] bytes = byteText != null ? byteText.getBytes("") : null;
      char[] chars = text != null ? text.toCharArray() : null;
      char[] alpha = alphabet;
      int shift = charShift;
      if (useBytes) {
        int length = bytes.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
          // Input is read back to front, so for three bytes result[0] comes from bytes[2]; each
          // byte plus offset indexes alpha, and shift is then subtracted.
          result[index] = (char) (alpha[bytes[length - 1 - index] + offset] - shift);
        }
        return new String(result);
      }
      if (useChars) {
        int length = chars.length;
        char[] result = new char[length];
        for (int index = 0; index < length; index++) {
          // The char and codes paths subtract offset rather than add it.
          result[index] = (char) (alpha[chars[length - 1 - index] - offset] - shift);
        }
        return new String(result);
      }
      int length = codes.length;
      char[] result = new char[length];
      for (int index = 0; index < length; index++) {
        result[index] = (char) (alpha[codes[length - 1 - index] - offset] - shift);
      }
      return new String(result);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T lets a checked exception escape undeclared, and returning RuntimeException
    // lets callers write throw rethrow(...).
    throw (T) thrown;
  }

}
