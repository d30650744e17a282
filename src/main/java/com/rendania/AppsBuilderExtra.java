/*
 * Starts location retrieval and records how far the GPS clock is from the phone clock. When
 * Utilities.servicesConnected passes, a Google Play services LocationClient is created, stored in
 * AppsBuilderApplication's static field and connected. Otherwise the object registers itself with
 * LocationManager for network updates, and for GPS updates when GPS is enabled, and a background
 * thread removes them after 30 seconds. Only GPS fixes change gpsTimeDifference.
 */
package com.rendania;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.List;

public class AppsBuilderExtra implements LocationListener, 
	GooglePlayServicesClient.ConnectionCallbacks,
    	GooglePlayServicesClient.OnConnectionFailedListener {

	// Stores the difference between the phone time and the time given by gps
	public static long gpsTimeDifference;
	

	public AppsBuilderExtra() {
	}
	
	/**
	 * Retrieve the current user location with Google services API
	 * @param context The caller context
	 */
	public void setUserLocationRetrieve(Context context) {
		// Stored statically so that AppsBuilderApplication.getGoogleServicesLocationClient returns
		// it later; connect is asynchronous and onConnected does nothing.
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
		AppsBuilderApplication.mLocationClient.connect();
	}
	
	
	/**
	 * Check the type of method to retrieve location and call it
	 * @param context The caller context
	 */
	public void initUserLocationRetrieve(Context context, AppsBuilderApplication app) {
		
		if (Utilities.servicesConnected(context)) {
			setUserLocationRetrieve(context);	
		} else {
	        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	        try {
	        	// Only enabled providers are listed, so each request below names a provider that
	        	// was enabled when checked.
	        	List<String> providers = locationManager.getProviders(true);

	            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
	                // A 300 ms minimum interval and a 0 m minimum distance accept updates as often
	                // as the provider delivers them.
	                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 0, this);
	            }

	            if (app.getGpsEnabled()) {
	                if (providers.contains(LocationManager.GPS_PROVIDER)) {
	                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 0, this);
	                }
		        }
	
	            // Retrieve the location for 30 seconds
		        new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (locationManager != null) {
                            locationManager.removeUpdates(AppsBuilderExtra.this);
                        }
                    }
		        }).start();
		        
	        } catch (IllegalArgumentException exc) {
	        	exc.printStackTrace();
	        }
		}	
	}
	
	
	@Override
	public void onLocationChanged(Location location) {
		if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// The value is GPS time minus phone time. For example, a fix stamped 1000 ms later
			// than the phone clock stores +1000, and a positive value means GPS is ahead.
			setGpsTimeDifference(location.getTime() - System.currentTimeMillis());
		}		
	}

	public static void setGpsTimeDifference(long gpsTimeDifference) {
		AppsBuilderExtra.gpsTimeDifference = gpsTimeDifference;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onDisconnected() {
	}
	
	private Activity activity;
	private AppsBuilderApplication.OnABAuthListener authCallback;
    public boolean facebookSessionStarted = false;

}
