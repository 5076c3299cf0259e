package com.akamai.amp.media.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.akamai.amp.utils.LogManager;

/**
 * Receives the connectivity change broadcasts and tells its callback when the connection is lost
 * ({@link IConnectionSwitchCallback#onDisconnect()}) and when it comes back
 * ({@link IConnectionSwitchCallback#onConnect()}). A broadcast that does not change the state,
 * such as the one delivered at registration while connected, tells nothing.
 */
public class NetworkSwitchingBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkSwitchingReceiver";

    private IConnectionSwitchCallback callback;
    /** Null until the first broadcast */
    private Boolean connected;

    public NetworkSwitchingBroadcastReceiver(IConnectionSwitchCallback callback) {
        this.callback = callback;
    }

    public void setCallback(IConnectionSwitchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) return;
        boolean isConnected = isConnected(context, intent);
        LogManager.log(TAG, "Connectivity changed, connected: " + isConnected);
        Boolean previous = connected;
        connected = isConnected;
        if (callback == null) return;
        if (isConnected) {
            if (previous != null && !previous) callback.onConnect();
        } else if (previous == null || previous) {
            callback.onDisconnect();
        }
    }

    private boolean isConnected(Context context, Intent intent) {
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
