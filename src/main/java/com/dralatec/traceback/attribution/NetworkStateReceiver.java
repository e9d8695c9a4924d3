/*
 * Tracks network connectivity from system connectivity broadcasts and relays it as local connected
 * or disconnected events. onReceive reports loss at once when the broadcast flags it; otherwise it
 * checks the active network on a new thread before choosing which event to send. The static
 * connected flag is shared by every receiver instance and those threads, so it is read and written
 * only through synchronized accessors.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

/**
 * A BroadcastReceiver implementation.
 * This class receives notifications about network connectivity.
 */
public final class NetworkStateReceiver extends BroadcastReceiver {
    // Key for the encoded string constants of this class.
    private static long STRING_KEY = -959846981933438609L;

    private static String TAG = "NetworkStateReceiver";

    private static boolean connected = false;

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            LogUtils.LogDebug(TAG, "Connectivity changed");

            // The extra defaults to false when absent, so a broadcast without it falls through to
            // the threaded availability check.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                LogUtils.LogDebug(TAG, "No connectivity");
                BroadcastRegistry.getInstance(context.getApplicationContext()).sendBroadcast(
                        new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
                setConnected(false);
            } else {
                // The active network is queried on a separate thread, and the flag and event are
                // set from there once the check finishes.
                new Thread(){
                    @Override
                    public void run(){
                        if(isNetworkAvailable()) {
                            // The flag is set before the event goes out, so listeners handling the
                            // connected event already read isConnected() as true.
                            setConnected(true);
                            BroadcastRegistry.getInstance(context.getApplicationContext())
                                    .sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
                        } else {
                            setConnected(false);
                            BroadcastRegistry.getInstance(context.getApplicationContext())
                                    .sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
                        }
                    }
                }.start();
            }
        }
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    private static synchronized void setConnected(boolean temp) {
        connected = temp;
    }

    public static boolean isNetworkAvailable() {
        // Uses the context held by Core, not the receiver's, so Core must already hold a context
        // when this runs.
        NetworkInfo netInfo = ((ConnectivityManager) Core.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null result means no active network, which returns false.
        if(null != netInfo) {
            if(netInfo.isConnected()) {
                LogUtils.LogDebug(TAG, "Connected over " + netInfo.getTypeName() + ".");
                return true;
            }
        }
        return false;
    }

    // Decodes an encoded string constant: the first four chars are a seed mixed into the rest.
    private static String decode(String encoded) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char[] decoded = CharPermuter.permute(STRING_KEY, chars);
        for (int i = 4; i < decoded.length; i++) {
            // The product (i - 4) * STRING_KEY is a long; after the XOR, only its low 16 bits
            // survive the char cast.
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * STRING_KEY);
        }
        return new String(decoded, 4, decoded.length - 4);
    }

}
