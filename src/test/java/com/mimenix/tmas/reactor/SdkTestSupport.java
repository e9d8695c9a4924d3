package com.mimenix.tmas.reactor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.dralatec.server.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the stand-in server before Robolectric starts App, waits on what the SDK does off the main thread,
 * and plays the parts of the ad SDKs' activities and pages.
 */
public final class SdkTestSupport {
    /**
     * The server is built with this value, and it must match what the SDK signs with.
     */
    public static final String SECRET = "tracebacksecret";

    private SdkTestSupport() {
    }

    /** A stand-in server with this config, and the SDK's server setting pointed at it. */
    public static StandInServer startServer(JSONObject config) throws Exception {
        StandInServer server = new StandInServer(SECRET);
        server.setConfig(config);
        // The property has to be set before Robolectric creates App, which reads it at start.
        System.setProperty(StatImpl.SERVER_URL, server.getUrl());
        return server;
    }

    /** Runs the main looper, its clock moving 10 ms a turn, until the condition holds; false when ten seconds pass first. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The ten-second bound is wall time, while the looper's clock advances only 10 ms a turn.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives the SDK's background threads time to deliver to the server between
            // turns.
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the main looper for a second, so that what was still to come has come. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        // The condition ignores the app's state, so this always runs for about one second of wall
        // time.
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** The activity that the app was last asked to start, created and resumed. */
    public static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity is taken
        // once.
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** The activity finishes and is destroyed. */
    public static void close(ActivityController<? extends Activity> shown) {
        // finish comes first, so the activity is finishing while it pauses, stops and is
        // destroyed.
        shown.get().finish();
        shown.pause().stop().destroy();
    }

    /** The page in this WebView sends what a tracker's script sends: "label:kind:data", to the chrome client that the tracker installed. */
    public static void pageSends(WebView webView, String label, String kind, JSONObject data) {
        // data is sent in its JSON text form; the source and line are not used.
        webView.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(label + ":" + kind + ":" + data, "", 1, ConsoleMessage.MessageLevel.LOG));
    }
}
