// Stand-in for Play services' FusedLocationProviderClient (the device's fused location): the last
// location is the newest last known location of any of Android's LocationManager providers, so a
// run sets it through LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context mContext;

    public FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /**
     * The result is null when no provider has a location; without location permission the task
     * fails with the SecurityException.
     */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            if (manager != null) {
                for (String provider : manager.getAllProviders()) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime()))
                        last = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(last);
    }
}
