package com.dralatec.traceback;

import android.content.Context;

/** An integration that the SDK starts: it watches one ad SDK inside the app. */
public interface TracebackListener {
    void initialize(Context context);

    void shutdown();

    String getListenerName();

    String getListenerVersion();

    String getSdkVersion();

    /**
     * The lowest version of this SDK that the integration needs.
     */
    String getMinAgentVersion();

    /**
     * The range of ad SDK versions that the integration is written for.
     */
    String getMinSdkVersion();

    String getMaxSdkVersion();
}
