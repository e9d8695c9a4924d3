package com.dralatec.traceback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.attribution.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A handler of one local event: its receiver turns the broadcast back into {@link #onEvent}. */
public abstract class LocalEvent {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject json;
            try {
                String info = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
                json = info != null ? new JSONObject(info) : new JSONObject();
            } catch (JSONException e) {
                LogUtils.LogError("LocalEvent", "Bad event data: " + intent.getAction(), e);
                json = new JSONObject();
            }
            List<Object> params = new ArrayList<Object>();
            for (int i = 0; intent.hasExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i); i++) {
                params.add(DeviceInfo.getTempObject(intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i)));
            }
            onEvent(json, params.toArray());
        }
    };

    public abstract void onEvent(JSONObject json, Object... params);

    public BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    /** The i-th param, or null where there is none. */
    public static Object getParam(int index, Object[] params) {
        return params != null && index >= 0 && index < params.length ? params[index] : null;
    }
}
