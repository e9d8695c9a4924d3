/*
 * Handles the outcome of a config request made for a ConnectionManager. On success, the JSON is
 * logged and stored as text under Core.CONFIG_KEY in Core.SETTINGS. It is then applied and
 * announced to listeners on the main thread while the manager's lock is held. On failure, the
 * status code, or -1 when there is no response, is logged and a NetworkConnectedEvent is
 * registered, so the request is retried when connectivity returns.
 */
package com.dralatec.traceback.attribution;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

final class ConnectivityCallback implements ResponseHandler {
    /**
     * NetworkConnectedEvent reads this field directly to retry against the same manager.
     */
    final ConnectionManager connectionManager;
    private static int seed = 1;
    private static int counter = 0;
    private static int offset = 58;

    ConnectivityCallback(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public final void onSuccess(JSONObject json) {
        LogUtils.LogDebug("ConnectivityCallback", "Config received: " + json.toString());
        // The config is stored before the post, so the saved copy exists even if applying it later
        // fails inside SafeRunnable.
        Core.getInstance().storeData(Core.CONFIG_KEY, json.toString(), Core.SETTINGS);
        // Posting to the main looper means applyConfig and notifyListeners run on the main thread
        // after onSuccess has returned.
        new Handler(Looper.getMainLooper()).post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Holding the manager's monitor keeps this apply-and-notify step from interleaving
                // with other blocks that lock the same instance; listeners are notified only after
                // applyConfig.
                synchronized (ConnectivityCallback.this.connectionManager) {
                    ConnectionManager.applyConfig(ConnectivityCallback.this.connectionManager, json);
                    ConnectionManager.notifyListeners(ConnectivityCallback.this.connectionManager);
                }
            }
        });
        counter = (seed + 29) % 128;
        if (!(counter % 2 == 0)) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void onFailure(HttpResponse response) {
        counter = (seed + 9) % 128;
        switch (counter % 2) {
            case 0:
                break;
            default:
                break;
        }
        // Stays -1 when the failure came with no response object.
        int statusCode = -1;
        if (!(response == null)) {
            statusCode = response.getStatusLine().getStatusCode();
            seed = (counter + 21) % 128;
            switch (seed % 2) {
                case 0:
                    break;
                default:
                    break;
            }
        }
        LogUtils.LogError("ConnectivityCallback", "Config request failed, status: " + statusCode);
        // The retry is not made now but deferred to the network-connected local event, which
        // carries this callback so the retry reaches the same ConnectionManager.
        DeviceInfo.registerLocalEvent(Core.getInstance().getContext(), LocalEventConsts.EVENT_NETWORK_CONNECTED, new NetworkConnectedEvent(this));
        counter = (seed + 89) % 128;
        switch (counter % 2) {
            case 0:
                break;
            default:
                break;
        }
    }

    // Decodes an obfuscated string constant.
    private static String decodeString(boolean z, int len, int i, String inCoder, int mode) {
        // The first len characters of inCoder are each moved by mode - offset, then rotated and
        // optionally reversed, as in the other decoders.
        char[] chars = null;
        counter = (seed + 105) % 128;
        if (!(counter % 2 == 0)) {
            int i1 = 42 / 0;
            if (inCoder != null) {
                chars = inCoder.toCharArray();
            }
        } else if (inCoder != null) {
            chars = inCoder.toCharArray();
        }
        char[] res = new char[len];
        int i2 = 0;
        while (i2 < len) {
            seed = (counter + 3) % 128;
            if (seed % 2 == 0) {
                res[i2] = (char) (mode % chars[i2]);
                res[i2] <<= offset;
                i2 += 93;
                continue;
            }
            res[i2] = (char) (chars[i2] + mode);
            res[i2] = (char) (res[i2] - offset);
            i2++;
        }
        // A positive i rotates left by i places; for example, len 4 and i 1 turn abcd into bcda.
        if (i > 0) {
            counter = (seed + 87) % 128;
            switch (counter % 2) {
                case 0:
                    break;
                default:
                    break;
            }
            char[] temp = new char[len];
            System.arraycopy(res, 0, temp, 0, len);
            System.arraycopy(temp, 0, res, len - i, i);
            System.arraycopy(temp, i, res, 0, len - i);
        }
        // z reverses the result end to end before the String is built.
        if (z) {
            char[] aux = new char[len];
            for (int i3 = 0; i3 < len; i3++) {
                aux[i3] = res[(len - i3) - 1];
            }
            res = aux;
        }
        String str = new String(res);
        counter = (seed + 41) % 128;
        if (!(counter % 2 == 0)) {
            ((ConnectivityCallback) null).baseHashCode();
            return str;
        }
        return str;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
