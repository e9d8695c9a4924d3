package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import net.singular.sdk.Singular;
import net.singular.sdk.SingularConfig;
import net.singular.sdk.SingularDeviceAttributionHandler;

/**
 * Reports the install attribution of the Singular SDK: wraps the attribution handler of the
 * config that the app started Singular with (the app's handler is still called).
 */
public final class SingularAttribution {

    public static void initSingular() {
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override public void safeRun() {
                wrapAttributionHandler();
            }
        });
    }

    private static void wrapAttributionHandler() {
        try {
            Field configField = IntegrationUtils.getFirstFieldOfType(Singular.class, SingularConfig.class, Modifier.STATIC, 0);
            SingularConfig config = (SingularConfig) configField.get(null);
            if (config != null && !(config.deviceAttributionHandler instanceof HandlerProxy)) {
                config.deviceAttributionHandler = new HandlerProxy(config.deviceAttributionHandler);
            }
        } catch (Throwable e) {
            IntegrationUtils.sendErrorForIntegration("SingularAttribution", "Cannot wrap the Singular handler", "Singular", e);
        }
    }

    /** Reports the attribution, then hands it to the app's own handler. */
    static final class HandlerProxy implements SingularDeviceAttributionHandler {
        private final SingularDeviceAttributionHandler wrapped;

        HandlerProxy(SingularDeviceAttributionHandler handler) {
            wrapped = handler;
        }

        @Override
        public void onDeviceAttributionInfoReceived(Map<String, Object> attribution) {
            try {
                Core.getInstance().sendAttribution("singular", attribution, null);
            } catch (Throwable e) {
                TraceLogger.logError("HandlerProxy", "Cannot send Singular attribution", e, false);
            }

            if (wrapped != null) {
                wrapped.onDeviceAttributionInfoReceived(attribution);
            }
        }
    }
}
