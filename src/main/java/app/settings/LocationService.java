/*
 * Looks up the device position through LocationManager and keeps it current. getLocation checks
 * which providers are on, registers this object for updates and seeds lastLocation from the last
 * known fix, network first and GPS only as a fallback. Each later fix arrives in
 * onLocationChanged, which stores it and copies its coordinates into AppGlobals. getLatitude and
 * getLongitude read lastLocation when it is set, else the last cached values. Updates keep
 * arriving until stopUpdates unregisters this listener.
 */
package app.settings;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LocationService extends Service implements LocationListener{

	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	/**
	 * Set true once either provider is found enabled in getLocation; nothing here sets it back to
	 * false.
	 */
	boolean locationAvailable = false;
	
	/**
	 * Cached coordinates; they stay 0.0 until a fix has been seen.
	 */
	double latitude;
	double longitude;
	Location lastLocation;
	
	private final Context context;
	
	protected LocationManager locationManager;
	
	/**
	 * Built directly with a Context rather than started by the system, and that Context supplies
	 * the LocationManager.
	 */
	public LocationService(Context context) {
		this.context = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound.
		return null;
	}

	public boolean isLocationAvailable() {
	    return locationAvailable;
	}
	
	public double getLatitude(){
	    if(lastLocation != null){
	        latitude = lastLocation.getLatitude();
	    }

	    return latitude;
	}

	/**
	 * Requests updates at most every 60 seconds or 10 metres, on the calling thread, which needs a
	 * Looper such as the main thread. Any exception, including a missing location permission, is
	 * printed and swallowed, so a null return may mean no provider, no fix or a failure.
	 */
	public Location getLocation() {
	    try {
	        locationManager =
	                (LocationManager) context
	                        .getSystemService(LOCATION_SERVICE);
	        
	        gpsEnabled = locationManager
	                .isProviderEnabled(LocationManager.GPS_PROVIDER);

	        networkEnabled = locationManager
	                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	        // With both providers off, nothing is registered and lastLocation keeps its earlier
	        // value, possibly null.
	        if (!gpsEnabled && !networkEnabled) {
	        } else {
	            this.locationAvailable = true;
	            
	            if (networkEnabled) {
	            	
	                locationManager.requestLocationUpdates(
	                        LocationManager.NETWORK_PROVIDER,
	                        60 * 1000,
	                        10, this);
	                
	                if (locationManager != null) {
	                    lastLocation = locationManager
	                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                    if (lastLocation != null) {
	                        latitude = lastLocation.getLatitude();
	                        longitude = lastLocation.getLongitude();
	                    }
	                }
	            }
	            
	            if (gpsEnabled) {
	            	
	                // GPS is only used when the network provider gave no location
	                if (lastLocation == null) {
	                    locationManager.requestLocationUpdates(
	                            LocationManager.GPS_PROVIDER,
	                            60 * 1000,
	                            10, this);

	                    if (locationManager != null) {
	                        lastLocation = locationManager
	                                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                        if (lastLocation != null) {
	                            latitude = lastLocation.getLatitude();
	                            longitude = lastLocation.getLongitude();
	                        }
	                    }
	                }
	            }
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    return lastLocation;
	}
	
	public double getLongitude(){
	    if(lastLocation != null) {
	        longitude = lastLocation.getLongitude();
	    }

	    // return longitude
	    return longitude;
	}
	
	/**
	 * Does nothing if getLocation never ran, since locationManager is still null then.
	 */
	public void stopUpdates(){
	    if(locationManager != null){
	        locationManager.removeUpdates(LocationService.this);
	    }
	}
	
	@Override
	public void onLocationChanged(Location location) {
	    // lastLocation is set first so that the getters read the new fix.
	    this.lastLocation = location;
        AppGlobals.currentLatitude = getLatitude();
        AppGlobals.currentLongitude = getLongitude();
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
	
}
