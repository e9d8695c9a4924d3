package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The SDK's own in-app broadcasts: receivers by action, delivered on the main thread. */
public final class BroadcastRegistry {
    private static BroadcastRegistry instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, List<String>> receivers = new LinkedHashMap<BroadcastReceiver, List<String>>();

    private BroadcastRegistry(Context context) {
        this.context = context;
    }

    public static synchronized BroadcastRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastRegistry(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized void register(BroadcastReceiver receiver, String action) {
        List<String> actions = receivers.get(receiver);
        if (actions == null) {
            actions = new ArrayList<String>();
            receivers.put(receiver, actions);
        }
        actions.add(action);
    }

    public synchronized void unregister(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<BroadcastReceiver>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, List<String>> entry : receivers.entrySet()) {
                if (entry.getValue().contains(intent.getAction())) {
                    targets.add(entry.getKey());
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    synchronized (BroadcastRegistry.this) {
                        if (!receivers.containsKey(receiver)) {
                            continue;
                        }
                    }
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
