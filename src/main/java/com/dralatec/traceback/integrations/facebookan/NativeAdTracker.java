/*
 * Hooks into the Facebook native ad SDK so that each native ad's listener is replaced by a
 * tracking wrapper. On construction it checks that NativeAdBase can be loaded, then posts a
 * ViewMapInstaller to the main thread, which swaps the SDK's static view map for a ViewMapWrapper.
 * That wrapper calls wrapListener whenever an ad is registered with a view. findMapField locates
 * that map by reflection, and wrapListener finds the ad's NativeAdListener field and replaces its
 * value with a ListenerWrapper unless it already holds one. ClassProvider subclasses decide how
 * the NativeAdBase class gets loaded.
 */
package com.dralatec.traceback.integrations.facebookan;

import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

final class NativeAdTracker extends NativeAdTrackerBase
{
    private static long decodeSeed = -3028193471959121214L;

    static abstract class ClassProvider
    {
        private static char[] table;
        private static boolean flag;
        private static boolean reverse;
        private static int offset;

        private ClassProvider()
        {
        }

        /**
         * Catches Throwable rather than Exception, because a missing class can surface as
         * NoClassDefFoundError as well as ClassNotFoundException; either one yields false and a
         * debug log line.
         */
        private boolean checkLoadable()
        {
            try
            {
                loadClass();
                LogUtils.LogDebug("NativeAdTracker",
                    "Facebook native ads found");
            }
            catch (Throwable e)
            {
                LogUtils.LogDebug("NativeAdTracker",
                    "Facebook native ads not found");
                return false;
            }
            return true;
        }
        
        /**
         * Builds a string by reading a source sequence in reverse, indexing table with each
         * element and subtracting offset. The bytes of encoded are the source when flag is set,
         * with shift added to each byte. Otherwise text is the source when reverse is set, and
         * codes when it is not, with shift subtracted in both cases.
         */
        private static String decodeText(String text, int shift, int[] codes, String encoded)
        {
            try
            {
                byte[] bytes = (byte[])(encoded != null ? encoded.getBytes("") : encoded);
                char[] chars = (char[])(text != null ? text.toCharArray() : text);
                
                char[] lookup = table;
                int i = offset;
                if (flag)
                {
                    char[] result = new char[bytes.length];
                    for (int l = 0; l < result.length; l++) {
                        result[l] = ((char) (lookup[(bytes[(result.length - 1 - l)] + shift)] - i));
                    }
                    return new String(result);
                }
                if (reverse)
                {
                    char[] result = new char[chars.length];
                    for (int j = 0; j < result.length; j++) {
                        result[j] = ((char) (lookup[(chars[(result.length - 1 - j)] - shift)] - i));
                    }
                    return new String(result);
                }
                
                char[] result = new char[codes.length];
                for (int k = 0; k < result.length; k++) {
                    result[k] = ((char) (lookup[(codes[(result.length - 1 - k)] - shift)] - i));
                }
                return new String(result);
            }
            catch (Throwable thrown)
            {
                throw rethrow(thrown);
            }
        }
        
        abstract Class loadClass()
        throws ClassNotFoundException;

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
        
        static
        {
            table = new char[0];
            
            flag = true;
            reverse = true;
            
            offset = 128;
        }
    }
    
    /**
     * Production builds refer to NativeAdBase.class directly, and other builds load it by name.
     * Either way the map is installed only if loading succeeded, so an app without the SDK skips
     * all hooking. Posting to the main looper runs the installation later, on the main thread,
     * rather than inside this constructor.
     */
    NativeAdTracker()
    {
        boolean isProduction = IntegrationUtils.isProductionBuild();
        ClassProvider provider = new NativeAdClassProvider();
        if (!isProduction) {
            provider = new DebugClassProvider();
        }
        if (provider.checkLoadable()) {
            new Handler(Looper.getMainLooper()).post(new ViewMapInstaller(this));
        }
    }
    
    /**
     * Two-step reflective lookup: the first Object-typed field of NativeAdBase gives a holder
     * type, and a WeakHashMap field is then searched in that type with Modifier.STATIC passed as a
     * filter. Returns null if nothing is found, or after reporting the exception if either step
     * throws.
     */
    static Field findMapField()
    {
        try
        {
            Field holderField = IntegrationUtils.getFirstFieldOfType(NativeAdBase.class, Object.class, false);
            if (holderField != null)
            {
                return IntegrationUtils.getFirstFieldOfType(holderField.getType(), WeakHashMap.class, Modifier.STATIC, 0);
            }
        }
        catch (Exception exception)
        {
            IntegrationUtils.sendErrorForIntegration("NativeAdTracker",
                "Cannot find the map of native ad views", "facebook", exception);
        }
        return null;
    }
    
    // Replaces the ad's listener with a ListenerWrapper; returns true if it was replaced now.
    final boolean wrapListener(NativeAdBase nativeAd)
    {
        try
        {
            // Searches the ad's fields, within the packages from getAdPackages, for one whose
            // declared type is exactly NativeAdListener; a field declared as a subtype or
            // supertype does not match.
            IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(nativeAd, new IntegrationUtils.ObjectFieldChecker()
            {
                @Override
                public final boolean check(IntegrationUtils.ObjectField field)
                {
                    return field.getField().getType().equals(NativeAdListener.class);
                }
            },  new IntegrationUtils.FieldGetter()
            {
                @Override
                public final Field[] get(Object object)
                {
                    return IntegrationUtils.getFields(object, true);
                }
            },  getAdPackages(), 4);
            if (objectField == null) {
                return false;
            }
            // Needed so the reflective read and write below also work when the field is not
            // public.
            objectField.getField().setAccessible(true);
            // A null field value is not a ListenerWrapper, so it is wrapped as well.
            NativeAdListener listener = (NativeAdListener)objectField.getValue();
            // An existing wrapper means the ad is already hooked; returning false keeps wrappers
            // from nesting around each other.
            if ((listener instanceof ListenerWrapper)) {
                return false;
            }
            // The original listener is passed to the wrapper, whose onMediaDownloaded forwards to
            // its delegate when that is non-null.
            objectField.setValue(new ListenerWrapper(listener));
            return true;
        }
        catch (Exception exception)
        {
            IntegrationUtils.sendErrorForIntegration("NativeAdTracker",
                "Cannot wrap the native ad's listener", "facebook", exception);
        }
        return false;
    }

    /**
     * Every character after the first is XORed with its index times the first character and with
     * decodeSeed, and only the low 16 bits are kept. The first character serves only as the key,
     * so the output is one character shorter than the input. An empty input throws at chars[0].
     */
    private static String decodeString(String text)
    {
        char[] chars = (char[])(text != null ? text.toCharArray() : text);
        char key = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char) (int) (chars[i] ^ i * key ^ decodeSeed);
        }
        return new String(result);
    }
    
     /**
      * Tracking listener installed in place of an ad's NativeAdListener; outer holds the tracker
      * that created it.
      */
     final class ListenerWrapper
    extends NativeAdTrackerBase.TrackingAdListener
    implements NativeAdListener
{
    private NativeAdTracker outer;
    
    public ListenerWrapper(AdListener adListener)
    {
        super(adListener);
        this.outer = NativeAdTracker.this;
    }
    
    @Override
    public final void onMediaDownloaded(Ad ad)
    {
         // Forwards the media callback only when a delegate exists, so an ad whose listener was
         // null still works once it is wrapped.
         if ((super.delegate != null ? 0 : 1) == 0) {
            ((NativeAdListener)super.delegate).onMediaDownloaded(ad);
        }
    }
    
    @Override
    public final boolean matchesAd(Ad ad)
    {
        // Matches any NativeAdBase ad and nothing else, including null.
        return ad instanceof NativeAdBase;
    }
    }
    
    /**
     * Loads NativeAdBase by name at run time, so a missing SDK shows up as ClassNotFoundException
     * inside checkLoadable rather than when this class is linked.
     */
    static final class DebugClassProvider
    extends NativeAdTracker.ClassProvider
    {
        private static char[] decodeTable = new char[0];
        private static boolean decodeFlag = true;
        private static boolean decodeReverse = true;
        private static int decodeOffset = 131;
        
        @Override
        final Class loadClass()
            throws ClassNotFoundException
        {
            return Class.forName("com.facebook.ads.NativeAdBase");
        }
        
        /**
         * Uses the same reversed table lookup as ClassProvider.decodeText, but with this class's
         * own table and offset. The branch choice differs: the bytes of encoded are used when
         * decodeFlag is set; otherwise text is used when decodeReverse is set, and codes when it
         * is not.
         */
        private static String decodeTextWithKey(String text, int shift, int[] codes, String encoded)
        {
            try
            {
                byte[] bytes = (byte[])(encoded != null ? encoded.getBytes("") : encoded);
                char[] chars = (char[])(text != null ? text.toCharArray() : text);
                
                char[] lookup = decodeTable;
                int i = decodeOffset;
                if (!decodeFlag)
                {
                    if (decodeReverse)
                    {
                        char[] result = new char[chars.length];
                        for (int j = 0; j < result.length; j++) {
                            result[j] = ((char) (lookup[(chars[(result.length - 1 - j)] - shift)] - i));
                        }
                        return new String(result);
                    }
                    char[] result = new char[codes.length];
                    for (int j = 0; j < result.length; j++) {
                        result[j] = ((char) (lookup[(codes[(result.length - 1 - j)] - shift)] - i));
                    }
                    return new String(result);
                }
                
                char[] result = new char[bytes.length];
                for (int j = 0; j < result.length; j++) {
                    result[j] = ((char) (lookup[(bytes[(result.length - 1 - j)] + shift)] - i));
                }
                return new String(result);
            }
            catch (Throwable thrown)
            {
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
        
        private DebugClassProvider()
        {
             super();
        }
    }
    
    /**
     * Returns the class literal directly; if the SDK is absent, this fails with
     * NoClassDefFoundError, which checkLoadable also catches.
     */
    static final class NativeAdClassProvider
    extends NativeAdTracker.ClassProvider
    {
        @Override
        final Class loadClass()
        {
            return NativeAdBase.class;
        }
        
        private NativeAdClassProvider()
        {
             super();
        }
    }
}
