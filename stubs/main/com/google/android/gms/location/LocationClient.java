package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Stand-in for Google Play services' location client (a device service, not served to this
 * build): connect() reports onConnected when the services are installed, onConnectionFailed
 * otherwise.
 */
public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        connected = result == ConnectionResult.SUCCESS;
        if (connected) {
            callbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(new ConnectionResult());
        }
    }

    public boolean isConnected() {
        return connected;
    }
}
