/*
 * Answers connectivity questions through the ConnectivityManager of AndromoApplication's app
 * context, fetched afresh on each call, so callers need no Context. Both checks treat a null
 * active network as disconnected. isWifiConnected also requires the platform to report that
 * network as unmetered.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network.
 */
public final class NetworkState {

    private NetworkState() {
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) AndromoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The active network is connected and unmetered (Wi-Fi), so queued downloads may start.
     */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = connectivity();
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
    }
}
