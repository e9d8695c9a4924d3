/*
 * Reacts once to the network-connected local event: it unregisters its own broadcast receiver and
 * then asks the ConnectionManager held by its ConnectivityCallback to retry.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;

final class NetworkConnectedEvent extends LocalEvent {
    private ConnectivityCallback callback;

    NetworkConnectedEvent(ConnectivityCallback connectivityCallback) {
        this.callback = connectivityCallback;
    }

    @Override
    public final void onEvent(JSONObject json, Object... params) {
        // Unregistering first stops later connectivity broadcasts from starting another retry
        // through this event.
        BroadcastRegistry.getInstance(Core.getInstance().getContext()).unregister(getBroadcastReceiver());
        ConnectionManager.retry(this.callback.connectionManager);
    }
}
