package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (a device service, not served to this build): the result of
 * a connection attempt, with only the codes the app's code meets.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
