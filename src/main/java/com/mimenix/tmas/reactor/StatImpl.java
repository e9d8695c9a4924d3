package com.mimenix.tmas.reactor;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.TracebackListener;
import com.dralatec.traceback.attribution.AdEventTracker;
import com.dralatec.traceback.attribution.AppLifecycleTracker;
import com.dralatec.traceback.attribution.AttributionTracker;
import com.dralatec.traceback.attribution.ConnectionManager;
import com.dralatec.traceback.attribution.Core;
import com.dralatec.traceback.attribution.NetworkStateReceiver;
import com.dralatec.traceback.attribution.SessionState;
import com.dralatec.traceback.integrations.adcolony.TracebackAdColony;
import com.dralatec.traceback.integrations.facebookan.TracebackFacebookAN;

/** Starts the Traceback SDK inside the app. */
public final class StatImpl {
    /** The app's setting (manifest meta-data, or a system property of the same name) that gives the server's base URL. */
    public static final String SERVER_URL = "com.dralatec.traceback.SERVER_URL";

    /**
     * Core is initialised before anything else here calls Core.getInstance(). The connection
     * manager is started last, after every tracker and integration has been set up.
     */
    public static void init(Application app) {
        Core.getInstance().init(app);
        // A system property named SERVER_URL takes precedence over the manifest meta-data.
        // readServerUrl runs either way, because Java evaluates the default argument before the
        // call. With neither set, the base URL is an empty string.
        SessionState.getInstance().setBaseUrl(System.getProperty(SERVER_URL, readServerUrl(app)));
        AppLifecycleTracker.create(app, null);
        app.registerReceiver(new NetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new AdEventTracker().registerEvents(app);
        AttributionTracker.getInstance().start(app);
        for (TracebackListener listener : new TracebackListener[] {new TracebackAdColony(), new TracebackFacebookAN()}) {
            listener.initialize(app);
        }
        ConnectionManager connectionManager = new ConnectionManager();
        connectionManager.addListener(Core.getInstance());
        connectionManager.start();
    }

    /**
     * Returns the manifest meta-data string, or "" when there is no meta-data bundle, no such key,
     * or the package lookup fails. It never returns null.
     */
    private static String readServerUrl(Application app) {
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData.getString(SERVER_URL, "") : "";
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LogError("StatImpl", "No server setting", e);
            return "";
        }
    }
}
