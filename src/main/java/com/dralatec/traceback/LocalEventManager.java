package com.dralatec.traceback;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.attribution.BroadcastRegistry;
import com.dralatec.traceback.attribution.Core;
import com.dralatec.traceback.attribution.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts and registers the SDK's local events. */
public final class LocalEventManager {

    public static void post(String name, JSONObject json, Object... params) {
        Context context = Core.getInstance().getContext();
        try {
            if (json == null) {
                json = new JSONObject();
            }
            if (!json.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                json.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            }
        } catch (JSONException e) {
            LogUtils.LogError("LocalEventManager", "Cannot post " + name, e);
        }
        Intent intent = new Intent(name).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, json.toString());
        for (int i = 0; params != null && i < params.length; i++) {
            intent.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i, DeviceInfo.putTempObject(params[i], name));
        }
        BroadcastRegistry.getInstance(context).sendBroadcast(intent);
    }

    public static void register(String name, LocalEvent event) {
        DeviceInfo.registerLocalEvent(Core.getInstance().getContext(), name, event);
    }
}
