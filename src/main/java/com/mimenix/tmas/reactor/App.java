/*
 * Application entry point that installs MultiDex when the base context is attached, which Android
 * does before onCreate, and then initializes StatImpl with this application.
 */
package com.mimenix.tmas.reactor;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        StatImpl.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            MultiDex.install(base);
        } catch (Exception | Error e) {
            Log.e("App", "MultiDex installation failed", e);
        }
    }
}
