package com.dralatec.traceback.attribution;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the SDK's config from its server, applies it and tells the listeners; fetches again when the network returns. */
public final class ConnectionManager {
    private final List<TraceListener> listeners = new ArrayList<TraceListener>();
    private final ResponseHandler callback = new ConnectivityCallback(this);

    public synchronized void addListener(TraceListener listener) {
        listeners.add(listener);
    }

    /**
     * Each call fetches on a new thread. retry calls this again, so every retry starts another
     * thread.
     */
    public void start() {
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                HttpResponse response = ReportUploader.fetch(SessionState.getInstance().getBaseUrl() + "config");
                // A null response, a status of 400 or more, or a null body counts as a failure. So
                // does a body that is not JSON.
                if (response == null || response.getStatusLine().getStatusCode() >= 400 || response.getBody() == null) {
                    callback.onFailure(response);
                    return;
                }
                JSONObject config;
                try {
                    config = new JSONObject(response.getBody());
                } catch (JSONException e) {
                    callback.onFailure(response);
                    return;
                }
                callback.onSuccess(config);
            }
        }).start();
    }

    /**
     * Listeners are copied under the lock and called outside it. A listener can then add listeners
     * without a deadlock or a ConcurrentModificationException.
     */
    static void notifyListeners(ConnectionManager manager) {
        List<TraceListener> copy;
        synchronized (manager) {
            copy = new ArrayList<TraceListener>(manager.listeners);
        }
        for (TraceListener listener : copy) {
            listener.onEvent(manager);
        }
    }

    static void applyConfig(ConnectionManager manager, JSONObject config) {
        Core.getInstance().applyConfig(config);
    }

    static void retry(ConnectionManager manager) {
        manager.start();
    }
}
