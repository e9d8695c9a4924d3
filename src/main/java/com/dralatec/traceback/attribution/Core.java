package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's core: its context, the server's config, the stores, and the calls to the server. */
public final class Core implements TraceListener {
    private static final String TAG = "Core";
    // where the server's config is kept between starts (ConnectivityCallback writes it)
    static final String SETTINGS = "traceback_settings";
    static final String CONFIG_KEY = "server_config";
    private static final Core instance = new Core();

    /**
     * A single thread, so uploads run in the order they were queued and never two at once over the
     * same stored events.
     */
    private final ExecutorService uploader = Executors.newSingleThreadExecutor();
    private Context context;
    private Config config = new Config(new JSONObject());
    private KeevaStore store;
    private EventStore eventStore;
    private int sequence;

    public static Core getInstance() {
        return instance;
    }

    /** Starts the core with the app's context and the config kept from the last start. */
    public synchronized void init(Context context) {
        // Keeps the application context where there is one, so the singleton holds no activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String stored = this.context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(CONFIG_KEY, null);
        if (stored != null) {
            try {
                // A stored config that does not parse is logged and skipped, and the defaults
                // stay.
                applyConfig(new JSONObject(stored));
            } catch (JSONException e) {
                LogUtils.LogError(TAG, "Bad stored config", e);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public synchronized Config getConfig() {
        return config;
    }

    synchronized void applyConfig(JSONObject json) {
        config = new Config(json);
        eventStore = null; // made again for this config: it makes its secure store only while encryption is on
    }

    public synchronized KeevaStore getStore() {
        // The secret is read only here, at the first call. A later change to it does not reach the
        // existing store.
        if (store == null) {
            store = new KeevaStore("traceback", SessionState.getInstance().getSecret());
        }
        return store;
    }

    private synchronized EventStore getEventStore() {
        // applyConfig clears this, so the next use builds it again under the current config.
        if (eventStore == null) {
            eventStore = new EventStore(TAG, "event:", getStore());
        }
        return eventStore;
    }

    public boolean isEncryptionEnabled() {
        // False until a config with "encrypt" set has been applied.
        return getConfig().encrypt;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** When the app was installed, or 0 where it is not. */
    public long getInstallTime(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void storeData(String key, String value, String storeName) {
        // commit writes before returning, so this blocks the calling thread on storage.
        context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Stores an event for the server and uploads what is stored. */
    public void sendEvent(String name, JSONObject data, JSONObject ext) {
        try {
            JSONObject payload = new JSONObject();
            // The timestamp and sequence number are taken under one lock, so their order agrees
            // across threads and every sq is distinct.
            synchronized (this) {
                payload.put("name", name);
                payload.put("ts", System.currentTimeMillis());
                payload.put("sq", ++sequence);
            }
            payload.put("data", data != null ? data : new JSONObject());
            if (ext != null) {
                payload.put("ext", ext);
            }
            StoredEvent event = new StoredEvent(EventStore.wrapPayload(payload), false);
            event.sanitize();
            getEventStore().saveEvent(event);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Cannot store event " + name, e);
            return;
        }
        upload();
    }

    public void track(String name, JSONObject data) {
        sendEvent(name, data, null);
    }

    public void reportEvent(String name, Map params, String id) {
        JSONObject data = params != null ? new JSONObject(params) : new JSONObject();
        try {
            // putOpt leaves the key out when id is null.
            data.putOpt("device_id", id);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Cannot report " + name, e);
        }
        sendEvent(name, data, null);
    }

    public void sendAttribution(String provider, Map data, String id) {
        Map<Object, Object> params = new HashMap<Object, Object>();
        if (data != null) {
            params.putAll(data);
        }
        // Put after the caller's map, so it replaces any "provider" entry in data.
        params.put("provider", provider);
        reportEvent("attribution", params, id);
    }

    /** Sends a log to the server: now where {@code post} is set, else from the upload thread. */
    public void reportLog(String tag, String message, String location, String stackTrace, JSONObject data, boolean post) {
        final JSONObject log = new JSONObject();
        try {
            log.put("tag", tag);
            log.put("message", message);
            log.put("location", location);
            log.put("stack_trace", stackTrace);
            log.putOpt("data", data);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Cannot report log", e);
            return;
        }
        Runnable send = new Runnable() {
            @Override
            public void run() {
                ReportUploader.post(log, SessionState.getInstance().getBaseUrl() + "logs");
            }
        };
        // With post set, the network call runs on the caller's thread. Otherwise it is queued
        // behind pending uploads.
        if (post) {
            send.run();
        } else {
            uploader.execute(send);
        }
    }

    public void onAppToBackground() {
        upload();
    }

    /** The config is loaded: what waited for it goes out. */
    @Override
    public void onEvent(ConnectionManager manager) {
        upload();
    }

    /** Uploads the stored events; each is deleted once the server took it. */
    void upload() {
        // Without a base URL nothing is queued. Events stay stored until a later call.
        if (!SessionState.getInstance().hasBaseUrl()) {
            return;
        }
        uploader.execute(new SafeRunnable() {
            @Override
            public void safeRun() {
                EventStore events = getEventStore();
                // Takes at most 100 events per pass.
                Queue<StoredEvent> queue = events.getEvents(100);
                while (queue != null && !queue.isEmpty()) {
                    StoredEvent event = queue.poll();
                    HttpResponse response = ReportUploader.post(event.getJson(), SessionState.getInstance().getBaseUrl() + "events");
                    // Stops at the first failure and leaves that event and the rest stored. An
                    // event is deleted only after a success, so a failure resends it rather than
                    // losing it.
                    if (response == null || response.getStatusLine().getStatusCode() >= 400) {
                        return;
                    }
                    events.deleteEvent(event);
                }
            }
        });
    }

    /** The server's settings for the SDK. */
    public static final class Config {
        private final int maxValueLength;
        private final boolean encrypt;

        Config(JSONObject json) {
            // Missing keys fall back to 1024 and false. An empty config gives exactly these.
            maxValueLength = json.optInt("max_value_length", 1024);
            encrypt = json.optBoolean("encrypt", false);
        }

        public int getMaxValueLength() {
            return maxValueLength;
        }
    }
}
