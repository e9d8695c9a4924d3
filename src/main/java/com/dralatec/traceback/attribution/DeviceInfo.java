package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Device and app utilities shared by the SDK: local events, preferences, URLs, signatures. */
public final class DeviceInfo {
    /**
     * Weak references, so a kept object can still be collected; the map does not keep it alive.
     */
    private static final Map<String, WeakReference<Object>> tempObjects = new HashMap<String, WeakReference<Object>>();

    public static void registerLocalEvent(Context context, String name, LocalEvent event) {
        BroadcastRegistry.getInstance(context).register(event.getBroadcastReceiver(), name);
    }

    /** Keeps an object that an event carries; the id is put into the event's intent. */
    public static String putTempObject(Object object, String eventName) {
        // The event name plus a random UUID, e.g. "click:" followed by the UUID, so every call
        // gets a new id.
        String id = eventName + ':' + UUID.randomUUID();
        synchronized (tempObjects) {
            // Cleared entries are dropped on every put, so the map holds only objects still alive.
            for (Iterator<WeakReference<Object>> it = tempObjects.values().iterator(); it.hasNext();) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            tempObjects.put(id, new WeakReference<Object>(object));
        }
        return id;
    }

    public static Object getTempObject(String id) {
        synchronized (tempObjects) {
            // Null where the id is unknown or its object was collected.
            WeakReference<Object> ref = tempObjects.get(id);
            return ref != null ? ref.get() : null;
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("traceback", Context.MODE_PRIVATE);
    }

    public static JSONObject copyJson(JSONObject json) {
        try {
            // A copy made by serialising and parsing again. An empty object is returned where
            // parsing fails.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void mergeJson(JSONObject target, JSONObject source) {
        IntegrationUtils.copyJSONEntries(target, source);
    }

    /** The app's package id in a store link (market://details?id=… or play.google.com/store/apps/details?id=…). */
    public static String extractPackageName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // Null when neither the scheme nor the host matches, or when the link has no "id"
        // parameter.
        if ("market".equals(uri.getScheme()) || "play.google.com".equals(uri.getHost())) {
            return uri.getQueryParameter("id");
        }
        return null;
    }

    /** The app's id in an Amazon Appstore link (amzn://apps/android?p=… or amazon.com/gp/mas/dl/android?p=…). */
    public static String extractAmazonId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // The host only has to contain "amazon.". The id is taken from "p", then "asin", then the
        // last path segment.
        if ("amzn".equals(uri.getScheme()) || (uri.getHost() != null && uri.getHost().contains("amazon."))) {
            String id = uri.getQueryParameter("p");
            if (id == null) {
                id = uri.getQueryParameter("asin");
            }
            if (id == null) {
                List<String> segments = uri.getPathSegments();
                id = segments.isEmpty() ? null : segments.get(segments.size() - 1);
            }
            return id;
        }
        return null;
    }

    public static String getHostFromUrl(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The hex HMAC-SHA256 of the data, keyed with the secret of {@link SessionState}. */
    public static String signData(String data) {
        try {
            // Any failure, including a missing secret, is logged and gives "". Each byte becomes
            // two hex digits, e.g. -1 gives "ff", so a 32-byte MAC gives 64 characters.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SessionState.getInstance().getSecret().getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtils.LogError("DeviceInfo", "Cannot sign data", e);
            return "";
        }
    }
}
