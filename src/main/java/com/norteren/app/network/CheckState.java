/*
 * Checks the device's active network through the ConnectivityManager and runs the configured
 * branch actions in the caller's scope. With no active network, only ifNotConnected runs.
 * Otherwise ifConnected runs first, and then the Wi-Fi and mobile branches, each only when the
 * network has that transport.
 */
package com.norteren.app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class CheckState extends AppObject implements Action {

    // action
    private Action ifConnected;

    // action
    private Action ifWifiConnected;

    // action
    private Action ifMobileConnected;

    // action
    private Action ifNotConnected;

    public Object execute(Scope scope) {
        ConnectivityManager cm = (ConnectivityManager) easy.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm.getActiveNetwork();
        // A null active network is treated as no connection at all.
        if (active == null) {
            if (debug()) debug("Not connected");
            if (ifNotConnected != null) executeBoxed("CheckState.ifNotConnected", ifNotConnected, scope);
        } else {
            if (debug()) debug("Connected");
            if (ifConnected != null) executeBoxed("CheckState.ifConnected", ifConnected, scope);
            // The capabilities are read once here and shared by the Wi-Fi and mobile checks below.
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (ifWifiConnected != null) {
                // This debug line is written whenever the branch is set, before the transport is
                // tested, so it does not mean the network is Wi-Fi.
                if (debug()) debug("Wifi");
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    executeBoxed("CheckState.ifWifiConnected", ifWifiConnected, scope);
                }
            }
            // This check is independent of the Wi-Fi one, so a network reporting both transports
            // runs both actions.
            if (ifMobileConnected != null) {
                if (debug()) debug("Mobile");
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    executeBoxed("CheckState.ifMobileConnected", ifMobileConnected, scope);
                }
            }
        }
        // The action returns null rather than scope.result().
        return null;
    }
}
