package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services (a device service, not served to this build): the callbacks
 * a client reports its connection through.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
