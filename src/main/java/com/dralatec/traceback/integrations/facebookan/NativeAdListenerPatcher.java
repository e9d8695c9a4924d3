/*
 * Wraps the AdListener of each Facebook native ad in a tracking listener. The constructor posts a
 * task to the main looper. That task finds a static WeakHashMap field tied to NativeAd and,
 * through reflection, replaces the map with a subclass whose put pulls the NativeAd out of each
 * stored weak reference. For each ad found, patchListener swaps the ad's AdListener field for a
 * NativeAdListenerWrapper; if that succeeds, a second patch pass is scheduled. Failures are
 * reported through IntegrationUtils.sendErrorForIntegration instead of being thrown.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

/**
 * A constructor that installs a handler to run on the main looper. The handler replaces the static
 * weak map in the Facebook native ads api with our own which wraps the listeners of the native ads
 * that are put into it.
 */
class NativeAdListenerPatcher extends NativeAdTrackerBase {

    /**
     * Tracking listener placed where a native ad's original listener was. Both wrap methods check
     * for this type, so a listener that is already wrapped is left as it is.
     */
    final class NativeAdListenerWrapper extends NativeAdTrackerBase.TrackingAdListener {
        private NativeAdListenerPatcher outer;

        public NativeAdListenerWrapper(AdListener delegate) {

            super(delegate);

            outer = NativeAdListenerPatcher.this;
        }

        /**
         * Matches any ad that is a NativeAd instance, including subclasses, and no other ad kind.
         */
        @Override
        public final boolean matchesAd(Ad ad) {

            return ad instanceof NativeAd;
        }
    }

    // Rolling counters; their parity picks between the branches below.
    static int cursorB;
    /**
     * AdListener field cached by wrapAdListenerField from the first ad it handles, then reused for
     * every later ad.
     */
    private static Field listenerField;
    static int cursorA = 1;
    private static char[] stringTable = {};

    private static long decodeKey = 1964177542265316294L;
    private static int flipIndex = 1;
    private static int flipState;
    private static char[] charTable = {};

    /**
     * The patch runs later on the main looper, not inside the constructor. Until that message
     * runs, the SDK's original map stays in place.
     */
    NativeAdListenerPatcher() {

        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {

            @Override
            public final void safeRun() {

                // Each counter update is reduced with % 128, which keeps it in 0..127; for
                // example, flipState 0 gives count 35 and flipIndex 35.
                int count = flipState + 35;
                flipIndex = count % 128;
                try {

                    cursorA = (cursorB + 53) % 128;
                    Field weakMapField = findWeakMapField();
                    int lookupCount = cursorB + 31;
                    cursorA = lookupCount % 128;
                    if((lookupCount % 2) == 0) {
                        Object obj = null;
                        obj.hashCode();
                    }
                    if((count % 2) == 0) {
                        Object obj = null;
                        obj.hashCode();
                    }
                    // Finding no map field is not an error: the task ends without reporting
                    // anything, and only exceptions reach the catch block.
                    if(weakMapField != null) {
                        // The field may be private or belong to another package, so access checks
                        // are lifted before both the get and the set.
                        weakMapField.setAccessible(true);

                        @SuppressWarnings( "unchecked" )

                        WeakHashMap<View, WeakReference<?>> existing = (WeakHashMap<View, WeakReference<?>>) weakMapField.get(null);
                        // The replacement is built from the existing map, so entries already
                        // stored carry over into the new map.
                        WeakHashMap<View, WeakReference<?>> wrapped = new WeakHashMap<View, WeakReference<?>>(existing) {
                            @Override
                            public WeakReference<?> put(View key, WeakReference<?> value) {

                                // Null references and references whose target was cleared are
                                // stored unchanged; only a live referent is inspected for an ad.
                                if(value != null) {
                                    Object referent = value.get();
                                    if(referent != null) {
                                        NativeAd nativeAd = null;
                                        int extractCount = cursorB + 55;
                                        cursorA = extractCount % 128;
                                        // When the referent is not itself a NativeAd, its fields
                                        // are searched reflectively, limited by getAdPackages()
                                        // and the limit 2. Because the check uses equals, only a
                                        // field declared exactly as NativeAd matches; a field
                                        // typed as a subclass does not.
                                        if(!(referent instanceof NativeAd))
                                        {
                                            IntegrationUtils.ObjectField adField = IntegrationUtils.getObjectField(referent,
                                                new IntegrationUtils.ObjectFieldChecker() {

                                                    @Override
                                                    public final boolean check(IntegrationUtils.ObjectField objectField) {
                                                        return objectField.getField().getType().equals(NativeAd.class);
                                                    }
                                                },
                                                new IntegrationUtils.FieldGetter() {

                                                    @Override
                                                    public final Field[] get(Object object) {
                                                        return IntegrationUtils.getFields(object, true);
                                                    }
                                                },
                                                getAdPackages(), 2);

                                            if(adField != null) {
                                                cursorB = (cursorA + 47) % 128;
                                                nativeAd = (NativeAd) adField.getValue();
                                            }
                                        }
                                        else {
                                            nativeAd = (NativeAd) referent;
                                        }
                                        // If no ad is found, the entry is still stored below, just
                                        // without a wrapped listener.
                                        if(nativeAd != null) {
                                            final NativeAd finalNativeAd = nativeAd;

                                            int patchCount = cursorA + 3;
                                            cursorB = patchCount % 128;
                                            boolean patched = patchListener(finalNativeAd);
                                            if((patchCount % 2) != 0) {
                                                Object obj = null;
                                                obj.hashCode();
                                            }
                                            // The no-argument Handler binds to the looper of the
                                            // thread calling put, so the second pass runs after
                                            // the current message on that thread. Both wrap
                                            // methods leave an existing NativeAdListenerWrapper
                                            // alone, so this pass wraps again only if the field no
                                            // longer holds one by then.
                                            if(patched) {
                                                new Handler().post(new SafeRunnable() {

                                                    @Override
                                                    public final void safeRun() {

                                                        cursorA = (cursorB + 37) % 128;
                                                        patchListener(finalNativeAd);
                                                        cursorB = (cursorA + 35) % 128;
                                                    }
                                                });

                                                cursorA = (cursorB + 93) % 128;
                                            }
                                        }
                                    }
                                }

                                // The entry is stored as given once the patch attempt is over; the
                                // override never changes the key or the value.
                                return super.put(key, value);
                            }
                        };

                        // Null is passed as the instance because the field is static. From now on,
                        // any put made through this field reaches the override.
                        weakMapField.set(null, wrapped);
                    }
                } catch (Exception e) {
                    // A reflection failure here means the static field is left unset, so the
                    // original map stays in use.
                    IntegrationUtils.sendErrorForIntegration("NativeAdListenerPatcher", "Cannot patch the view map", "facebook", e);
                    return;
                }

                flipState = (flipIndex + 95) % 128;
            }
        });
    }

    /**
     * Looks first for a WeakHashMap field on NativeAd matched with Modifier.STATIC. If there is
     * none, it searches the declared type of NativeAd's first Object field. Returns null when
     * neither lookup finds a field, or when a lookup throws (after reporting the error).
     */
    static Field findWeakMapField() {

        Field weakMapField;

        try {
            weakMapField = IntegrationUtils.getFirstFieldOfType(NativeAd.class, WeakHashMap.class, Modifier.STATIC, 0);
            if(weakMapField == null)
            {
                // The fallback searches the field's declared type, not its value, so the map found
                // there must also be readable with a null instance.
                Field fieldContainingMap = IntegrationUtils.getFirstFieldOfType(NativeAd.class, Object.class, false);
                if(fieldContainingMap != null)
                {
                    cursorB = (cursorA + 25) % 128;
                    return IntegrationUtils.getFirstFieldOfType(fieldContainingMap.getType(), WeakHashMap.class, Modifier.STATIC, 0);
                }
                cursorB = (cursorA + 93) % 128;
                return null;
            }
        } catch (Exception e) {
            IntegrationUtils.sendErrorForIntegration("NativeAdListenerPatcher", "Cannot find the map of native ad views", "facebook", e);

            return null;
        }

        cursorB = (cursorA + 69) % 128;
        cursorA = (cursorB + 79) % 128;

        return weakMapField;
    }

    /**
     * Uses the scan-based wrap when NativeAd's Object field holds a value, and returns false when
     * it holds null. A throwable that escapes the branch falls back to wrapAdListenerField and its
     * cached field. Both helpers catch their own exceptions, so the fallback only sees what they
     * let through.
     */
    private boolean patchListener(NativeAd nativeAd) {

        int count = cursorB + 65;
        cursorA = count % 128;
        try
        {
            if((count % 2) == 0)
            {
                boolean hasField = hasObjectField(nativeAd);
                // always throws, so this case ends in wrapAdListenerField
                int unused = 14 / 0;
                if(hasField)
                {
                    return wrapAdListenerByScan(nativeAd);
                }
            }
            else if(hasObjectField(nativeAd))
            {
                return wrapAdListenerByScan(nativeAd);
            }
        }
        catch(Throwable e)
        {
            return wrapAdListenerField(nativeAd);
        }

        cursorA = (cursorB + 9) % 128;
        return false;
    }

    /**
     * Reports whether NativeAd's Object-typed field is non-null on this ad. The parity of count
     * decides whether the type must match exactly: cursorA 0 gives count 63, which is odd, so
     * exact matching is requested and cursorB becomes 63. Lookup or read failures are reported and
     * count as false.
     */
    private static boolean hasObjectField(NativeAd nativeAd) {

        int count = cursorA + 63;
        cursorB = count % 128;
        try
        {
            Field objectField = IntegrationUtils.getField(NativeAd.class, IntegrationUtils.createFieldDefBuilder().setTypeToFind(Object.class).searchForExactType((count % 2) != 0).build());
            if(objectField.get(nativeAd) == null)
            {
                return false;
            }
        }
        catch (Exception e)
        {
            IntegrationUtils.sendErrorForIntegration("NativeAdListenerPatcher", "Cannot read the native ad's fields", "facebook", e);

            return false;
        }

        cursorB = (cursorA + 81) % 128;
        cursorB = (cursorA + 81) % 128;
        return true;
    }

    /**
     * Resolves the AdListener field only once, under the class lock, so concurrent callers do not
     * each fill the cache. It then replaces the ad's listener with a wrapper. Returns true only
     * when a new wrapper was set.
     */
    private boolean wrapAdListenerField(NativeAd nativeAd) {

        boolean wrapListener = false;

        try
        {
            synchronized(NativeAdListenerPatcher.class)
            {
                if(listenerField == null)
                {
                    listenerField = IntegrationUtils.getFirstFieldOfType(nativeAd, AdListener.class);
                    listenerField.setAccessible(true);
                }
            }

            AdListener existingListener = (AdListener) listenerField.get(nativeAd);
            // Null is not an instance of the wrapper, so an ad that has no listener still gets a
            // wrapper around null.
            if(!(existingListener instanceof NativeAdListenerWrapper))
            {
                listenerField.set(nativeAd, new NativeAdListenerWrapper(existingListener));

                wrapListener = true;
            }
        }
        catch (Exception e)
        {
            IntegrationUtils.sendErrorForIntegration("NativeAdListenerPatcher", "Cannot wrap the native ad's listener", "facebook", e);
        }

        return wrapListener;
    }

    /**
     * Searches the ad's fields reflectively, limited by getAdPackages() and the limit 3, for a
     * field declared exactly as AdListener, and wraps its value in place. Returns false when no
     * field matches, when the listener is already wrapped, or when the search throws.
     */
    private boolean wrapAdListenerByScan(NativeAd nativeAd) {

            try
            {

                IntegrationUtils.ObjectField adListenerField = IntegrationUtils.getObjectField(nativeAd, new IntegrationUtils.ObjectFieldChecker() {

                    @Override
                    public final boolean check(IntegrationUtils.ObjectField objectField) {
                        return objectField.getField().getType().equals(AdListener.class);
                    }
                }, new IntegrationUtils.FieldGetter() {

                    @Override
                    public final Field[] get(Object object) {
                        return IntegrationUtils.getFields(object, true);
                    }
                }, getAdPackages(), 3);

                if(adListenerField != null)
                {
                    cursorA = (cursorB + 75) % 128;
                    // Access is lifted on the found field before its value is read and written
                    // through the ObjectField.
                    adListenerField.getField().setAccessible(true);

                    AdListener existingListener = (AdListener)adListenerField.getValue();
                    if(!(existingListener instanceof NativeAdListenerWrapper))
                    {
                        adListenerField.setValue(new NativeAdListenerWrapper(existingListener));

                        return true;
                    }
                }
            }
            catch(Exception e)
            {
                IntegrationUtils.sendErrorForIntegration("NativeAdListenerPatcher", "Cannot wrap the native ad's listener", "facebook", e);

                return false;
            }

            cursorB = (cursorA + 91) % 128;
            return false;
        }

    /**
     * Builds a string of length chars from charTable starting at offset, mixing each entry with
     * its index, decodeKey and rawData. The parity of the counter chooses which of the two
     * per-character formulas is used.
     */
    private static String decodeChars(int offset, char rawData, int length) {

        char[] chars = new char[length];
        flipIndex = (flipState + 3) % 128;
        int i2 = 0;
        while(i2 < length)
        {
            int count = flipState + 59;
            flipIndex = count % 128;
            if((count % 2) == 0)
            {
                chars[i2] = (char) (int) (charTable[offset + i2] / (i2 % decodeKey) + rawData);
                i2 += 90;
            }
            else
            {
                chars[i2] = (char) (int) (charTable[offset + i2] ^ i2 * decodeKey ^ rawData);
                i2++;
            }
            flipState = (flipIndex + 99) % 128;
        }

        String decodedStr = new String(chars);

        return decodedStr;
    }

    /**
     * Copies length chars from stringTable starting at params[0], then applies these steps in
     * order: a running-difference pass when rawData is given, a rotation by params[3], an optional
     * reversal, and finally subtraction of params[2] from every char.
     */
    private static String decodeString(String rawData, int[] params, boolean reverse) {

        try
        {
            byte[] bytes = rawData != null ? rawData.getBytes("") : null;
            int offset = params[0];
            int length = params[1];
            int startingValue = params[2];
            int byteLength = params[3];

            char[] chars = new char[length];
            System.arraycopy(stringTable, offset, chars, 0, length);
            if(bytes != null)
            {
                char previous = 0;
                char[] prevChars = new char[length];
                for(int i = 0; i < length; i++)
                {
                    cursorB = (cursorA + 113) % 128;
                    if(bytes[i] == 1)
                    {
                        // Each output char is twice the input, plus the byte flag, minus the
                        // previous output. For example, inputs 5 and 7 with flags 1 and 0 give 11,
                        // then 14 − 11 = 3.
                        prevChars[i] = (char)(((chars[i])<<1) + 1 - previous);
                    }
                    else
                    {
                        prevChars[i] = (char)(((chars[i])<<1) - previous);
                    }
                    previous = prevChars[i];
                    cursorA = (cursorB + 73) % 128;
                }

                chars = prevChars;
            }

            if(byteLength > 0)
            {
                // Rotates left by byteLength; for example, length 5 and byteLength 2 turn abcde
                // into cdeab.
                int byteEnd = length - byteLength;
                char[] bytesCopy = new char[length];
                System.arraycopy(chars, 0, bytesCopy, 0, length);
                System.arraycopy(bytesCopy, 0, chars, byteEnd, byteLength);
                System.arraycopy(bytesCopy, byteLength, chars, 0, byteEnd);
            }

            if(reverse)
            {
                char[] reversed = new char[length];
                cursorA = (cursorB + 65) % 128;
                for(int i = 0; i < length; i++)
                {
                    reversed[i] = chars[length - i - 1];
                }

                chars = reversed;
            }

            if(startingValue > 0)
            {
                for(int i = 0; i < length; i++)
                {
                    chars[i] -= params[2];
                }
            }

            String decodedStr = new String(chars);

            return decodedStr;
        }
        catch(Throwable thrown)
        {
            // The original throwable, checked or not, reaches the caller with its type unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
