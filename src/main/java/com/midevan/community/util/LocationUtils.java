/*
 * Picks the more recent last-known location from the GPS and network providers without requesting
 * updates. It returns null when neither provider yields one or any other error occurs.
 */
package com.midevan.community.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class LocationUtils {
    private static final String TAG = LocationUtils.class.getName();

    public static Location getLastKnownLocation (Context context) {
        Location bestLocation = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Location gpsLocation = null;
            // Each provider is queried in its own try, so a missing permission or absent provider
            // on one still lets the other be used.
            try {
                gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
            }

            Location networkLocation = null;
            try {
                networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to retrieve network location: access appears to be disabled.");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to retrieve network location: device has no network provider.");
            }
            
            if (gpsLocation != null || networkLocation != null) {
                if (gpsLocation != null && networkLocation != null) {
                    // Ties go to the network location because the comparison is strict: GPS at
                    // time 5000 and network at 5000 picks network, while GPS at 6000 picks GPS.
                    if (gpsLocation.getTime() > networkLocation.getTime()) {
                        bestLocation = gpsLocation;
                    } else {
                        bestLocation = networkLocation;
                    }
                }
                else {
                    bestLocation = gpsLocation != null ? gpsLocation : networkLocation;
                }
            }
        } catch (Throwable t) {
            // Catches anything else, such as a null location service; no location has been chosen
            // at that point, so null is returned.
            Log.e(TAG, t.getMessage(), t);
        }

        return bestLocation;
    }
    
}
