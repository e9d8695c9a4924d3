// Stand-in for the Android support library class android.support.v4.content.LocalBroadcastManager:
// a small working in-process replacement. Broadcasts go to the receivers whose filters match, on the
// main thread, to those still registered when they are delivered.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context appContext;
    // Each registered receiver with its filters; Traceback finds this map by its type.
    private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers = new HashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, ArrayList<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                            intent.getCategories(), TAG) >= 0) {
                        matching.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> deliver(matching, intent));
        return true;
    }

    private void deliver(List<BroadcastReceiver> matching, Intent intent) {
        for (BroadcastReceiver receiver : matching) {
            boolean registered;
            synchronized (receivers) {
                registered = receivers.containsKey(receiver);
            }
            if (registered) {
                receiver.onReceive(appContext, intent);
            }
        }
    }
}
