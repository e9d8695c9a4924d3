package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectivityCallback outer;

    NetworkConnectedEvent(ConnectivityCallback connectivityCallback) {
        this.outer = connectivityCallback;
    }

    @Override
    public final void onEvent(JSONObject params, Object... data) {
        BroadcastRegistry.getInstance(Core.getInstance().getContext()).unregister(getBroadcastReceiver());
        ConnectionManager.retry(this.outer.connectionManager);
    }
}
