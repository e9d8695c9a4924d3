package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.kochava.base.AttributionListener;
import com.kochava.base.AttributionUpdateListener;
import com.kochava.base.Tracker;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for providing a bridge to the Kochava attribution library.
 */
public abstract class AttributionBridge {
	private static AttributionBridge instance = null;
	static int postCount;
	static boolean retryEnabled = true;
	private static char decodeKey = '\u42de';

	public static AttributionBridge getInstance() {
        synchronized (AttributionBridge.class) {
            if (instance == null) {
                if (ProductionBuild.hasDirectAccess()) {
                    instance = new DirectTargets();
                } else {
                    instance = new ReflectiveTargets();
                }
            }
        }

        return instance;
	}

	protected abstract Class loadListenerClass() throws ClassNotFoundException;
	protected abstract Class loadUpdateListenerClass() throws ClassNotFoundException;

    private static String fetchDeviceId() {
        try {
            return Tracker.getDeviceId();
        } catch (Throwable e) {
            LogUtils.LogError("AttributionBridge",
                    "Cannot get the Kochava device id", e);
        }

        return null;
    }

	static void sendAttribution() {
		String attribution = Tracker.getAttribution();
		if (attribution != null) {
			Map<String, String> attributionMap = new HashMap<String, String>();
			attributionMap.put("kochava", attribution);
            Core.getInstance().reportEvent("attribution", attributionMap, fetchDeviceId());
		}
	}

    static void dispatchAttribution(AttributionBridge bridge) {
        try {
            new Handler().post(new WrapListenerRunnable(bridge));

            sendAttribution();

            // Try again a limited number of times
            synchronized (AttributionBridge.class) {
                postCount++;
                if (retryEnabled && postCount < 5) {
                    new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(bridge), 5000L);
                }
            }
        } catch (Throwable e) {
            synchronized (AttributionBridge.class) {
                retryEnabled = false;
            }
        }
    }

    // Wraps the listener held by the Tracker so attribution changes are reported here as well
    static void wrapTrackerListener(AttributionBridge bridge) {
        try {
            Field trackerField = IntegrationUtils.getFirstFieldOfType(Tracker.class, Tracker.class, Modifier.STATIC, 0);
            trackerField.setAccessible(true);
            Object tracker = trackerField.get(null);
            List packages = Arrays.asList(new String[]{"com.kochava."});
            KochavaFieldGetter fieldGetter = new KochavaFieldGetter(bridge);

            if (bridge.canLoadUpdateListenerClass()) {
                IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(tracker,
                        new UpdateListenerFieldChecker(bridge), fieldGetter, packages, 4, false);
                if (objectField != null) {
                    AttributionUpdateListener value = (AttributionUpdateListener) objectField.getValue();
                    if (!(value instanceof UpdateListenerProxy)) {
                        objectField.setValue(bridge.new UpdateListenerProxy(value));
                    }
                }
                return;
            }

            if (bridge.canLoadListenerClass()) {
                IntegrationUtils.ObjectField objectField = IntegrationUtils.getObjectField(tracker,
                        new ListenerFieldChecker(bridge), fieldGetter, packages, 4, false);
                if (objectField != null) {
                    AttributionListener value = (AttributionListener) objectField.getValue();
                    if (!(value instanceof ListenerProxy)) {
                        objectField.setValue(bridge.new ListenerProxy(value));
                    }
                }
            }
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration("AttributionBridge",
                    "Cannot wrap the Kochava listener",
                    "Kochava", e);
        }
    }

    final class ListenerProxy implements AttributionListener {
        private static char[] table = {};
        private static char gridWidth = '\u0005';
        private AttributionBridge outer;
        private AttributionListener wrapped;

        ListenerProxy(AttributionListener listener) {
            outer = AttributionBridge.this;
            wrapped = listener;
        }

        @Override
        public final void onAttributionReceived(String aAttribution) {
            try {
                sendAttribution();
            } catch (Throwable e) {
                TraceLogger.logError(
                        "ListenerProxy",
                        "Cannot send Kochava attribution", e, false);
            }

            if (wrapped != null) wrapped.onAttributionReceived(aAttribution);
        }

        // Decodes an obfuscated string, handling the characters in pairs
        private static String decodeString(byte shift, int length, String encodedString) {
            char[] encoded = encodedString != null ? encodedString.toCharArray() : null;
            char[] buffer = new char[length];
            if (length % 2 != 0) {
                length--;
                buffer[length] = (char) (encoded[length] - shift);
            }
            if (length > 1) {
                for (int i = 0; i < length; i += 2) {
                    char first = encoded[i];
                    int next = i + 1;
                    char second = encoded[next];
                    if (first == second) {
                        buffer[i] = (char) (first - shift);
                        buffer[next] = (char) (second - shift);
                    } else {
                        int firstRow = MathUtils.divide(first, gridWidth);
                        int firstColumn = MathUtils.remainder(first, gridWidth);
                        int secondRow = MathUtils.divide(second, gridWidth);
                        int secondColumn = MathUtils.remainder(second, gridWidth);
                        if (firstColumn == secondColumn) {
                            int firstWrapped = MathUtils.wrapIndex(firstRow, gridWidth);
                            int secondWrapped = MathUtils.wrapIndex(secondRow, gridWidth);
                            int firstIndex = MathUtils.scaleAdd(firstWrapped, firstColumn, gridWidth);
                            int secondIndex = MathUtils.scaleAdd(secondWrapped, secondColumn, gridWidth);
                            buffer[i] = table[firstIndex];
                            buffer[next] = table[secondIndex];
                        } else if (firstRow == secondRow) {
                            int firstWrapped = MathUtils.wrapIndex(firstColumn, gridWidth);
                            int secondWrapped = MathUtils.wrapIndex(secondColumn, gridWidth);
                            int firstIndex = MathUtils.scaleAdd(firstRow, firstWrapped, gridWidth);
                            int secondIndex = MathUtils.scaleAdd(secondRow, secondWrapped, gridWidth);
                            buffer[i] = table[firstIndex];
                            buffer[next] = table[secondIndex];
                        } else {
                            int firstIndex = MathUtils.scaleAdd(firstRow, secondColumn, gridWidth);
                            int secondIndex = MathUtils.scaleAdd(secondRow, firstColumn, gridWidth);
                            buffer[i] = table[firstIndex];
                            buffer[next] = table[secondIndex];
                        }
                    }
                }
            }
            return new String(buffer);
        }
    }

    final class UpdateListenerProxy implements AttributionUpdateListener {
        private static char[] table = {};
        private static boolean useBytes = true;
        private static boolean useChars = true;
        private static int base = 279;
        private AttributionBridge outer;
        private AttributionUpdateListener wrapped;

        UpdateListenerProxy(AttributionUpdateListener listener) {
            outer = AttributionBridge.this;
            wrapped = listener;
        }

        @Override
        public final void onAttributionUpdated(String aAttribution) {
            try {
                sendAttribution();
            } catch (Throwable e) {
                TraceLogger.logError(
                        "UpdateListenerProxy",
                        "Cannot send Kochava attribution", e, false);
            }

            if (wrapped != null) wrapped.onAttributionUpdated(aAttribution);
        }

        // Decodes an obfuscated string by reverse table lookup
        private static String decodeString(String encodedChars, int[] encodedCodes, String encodedBytesString, int shift) {
            byte[] encodedBytes;
            try {
                encodedBytes = encodedBytesString != null ? encodedBytesString.getBytes("") : null;
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;

            if (useBytes) {
                int length = encodedBytes.length;
                char[] buffer = new char[length];
                for (int i = 0; i < length; i++) {
                    buffer[i] = (char) (table[encodedBytes[length - 1 - i] + shift] - base);
                }
                return new String(buffer);
            }

            if (useChars) {
                int length = chars.length;
                char[] buffer = new char[length];
                for (int i = 0; i < length; i++) {
                    buffer[i] = (char) (table[chars[length - 1 - i] - shift] - base);
                }
                return new String(buffer);
            }

            int length = encodedCodes.length;
            char[] buffer = new char[length];
            for (int i = 0; i < length; i++) {
                buffer[i] = (char) (table[encodedCodes[length - 1 - i] - shift] - base);
            }
            return new String(buffer);
        }
    }

    final boolean canLoadListenerClass() {
        try {
            loadListenerClass();
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    final boolean canLoadUpdateListenerClass() {
        try {
            loadUpdateListenerClass();
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    static class ReflectiveTargets extends AttributionBridge {
        private static int offset = -1482752480;

        private ReflectiveTargets() {
            super();
        }

        @Override
        protected Class loadListenerClass() throws ClassNotFoundException {
            return Class.forName("com.kochava.base.AttributionListener");
        }

        @Override
        protected Class loadUpdateListenerClass() throws ClassNotFoundException {
            return Class.forName("com.kochava.base.AttributionUpdateListener");
        }

        private static String decodeString2(char mirrorA, String encodedString, String baseBytesString, String encodedBytesString, int baseOffset) {
            char[] encodedBytes = encodedBytesString != null ? encodedBytesString.toCharArray() : null;
            char[] baseBytes = baseBytesString != null ? baseBytesString.toCharArray() : null;
            char[] encodedChars = encodedString != null ? encodedString.toCharArray() : null;
            char[] key = baseBytes.clone();
            char[] cursor = encodedChars.clone();

            key[0] = (char) (mirrorA ^ key[0]);
            cursor[2] = (char) (cursor[2] + baseOffset);

            char[] out = new char[encodedBytes.length];
            for (int i = 0; i < out.length; i++) {
                CipherRound.mixBlock(key, cursor, i);
                out[i] = (char) ((long) (encodedBytes[i] ^ key[(i + 3) % 4]) ^ offset);
            }
            return new String(out);
        }
    }

    static final class DirectTargets extends ReflectiveTargets {
        private DirectTargets() {
            super();
        }

        @Override
        protected final Class loadListenerClass() throws ClassNotFoundException {
            return AttributionListener.class;
        }

        @Override
        protected final Class loadUpdateListenerClass() throws ClassNotFoundException {
            return AttributionUpdateListener.class;
        }
    }

    // Decodes an obfuscated string
    static String decodeString(char mirrorA, String encodedString, String baseBytesString, String encodedBytesString, int baseOffset) {
        char[] encodedBytes = encodedBytesString != null ? encodedBytesString.toCharArray() : null;
        char[] baseBytes = baseBytesString != null ? baseBytesString.toCharArray() : null;
        char[] encodedChars = encodedString != null ? encodedString.toCharArray() : null;
        char[] key = baseBytes.clone();
        char[] cursor = encodedChars.clone();

        key[0] = (char) (mirrorA ^ key[0]);
        cursor[2] = (char) (cursor[2] + baseOffset);

        char[] out = new char[encodedBytes.length];
        for (int i = 0; i < out.length; i++) {
            CipherRound.mixBlock(key, cursor, i);
            out[i] = (char) (
                    (long) (encodedBytes[i] ^ key[(i + 3) % 4]) ^
                    decodeKey);
        }

        return new String(out);
    }
}
