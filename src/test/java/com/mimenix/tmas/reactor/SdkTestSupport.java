package com.mimenix.tmas.reactor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.server.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Starts the stand-in server before Robolectric starts App, and waits on what the SDK does off the main thread. */
public final class SdkTestSupport {
    public static final String SECRET = "tracebacksecret";

    private SdkTestSupport() {
    }

    /** A stand-in server with this config, and the SDK's server setting pointed at it. */
    public static StandInServer startServer(JSONObject config) throws Exception {
        StandInServer server = new StandInServer(SECRET);
        server.setConfig(config);
        System.setProperty(StatImpl.SERVER_URL, server.getUrl());
        return server;
    }

    /** Runs the main looper, its clock moving 10 ms a turn, until the condition holds; false when ten seconds pass first. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
