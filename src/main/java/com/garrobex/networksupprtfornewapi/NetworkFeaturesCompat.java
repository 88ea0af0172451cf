/*
 * Wraps a ConnectivityManager and forwards each of its three calls unchanged, returning the
 * manager's result. Instances can only be made through from.
 */
package com.garrobex.networksupprtfornewapi;

import android.net.ConnectivityManager;

public class NetworkFeaturesCompat {

    private final ConnectivityManager mConnectivityManager;

    public static NetworkFeaturesCompat from(ConnectivityManager cm) {
        return new NetworkFeaturesCompat(cm);
    }

    /**
     * The constructor is private, so from is the only way to get an instance. Every method uses
     * the manager stored here as it was given.
     */
    private NetworkFeaturesCompat(ConnectivityManager cm) {
        mConnectivityManager = cm;
    }

    public int startUsingNetworkFeature(int networkType, String feature) {
        return mConnectivityManager.startUsingNetworkFeature(networkType, feature);
    }

    public int stopUsingNetworkFeature(int networkType, String feature) {
        return mConnectivityManager.stopUsingNetworkFeature(networkType, feature);
    }

    public boolean requestRouteToHost(int networkType, int hostAddress) {
        return mConnectivityManager.requestRouteToHost(networkType, hostAddress);
    }

}
