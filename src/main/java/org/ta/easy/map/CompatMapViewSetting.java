/*
 * Base ContextWrapper that gives a GoogleMap the app's fixed settings and owns a GoogleApiClient
 * for the location API. A subclass calls setSettingsMap once the map exists. That call locks the
 * rotate and tilt gestures, hides the controls, bounds zoom to 8–18, animates toward zoom 12, and
 * builds and connects the client. After that, setGoogleApiConnect and setGoogleApiDisconnect
 * reconnect or drop the same client; both do nothing before the first setSettingsMap.
 * setSettingsCamera jumps to a position without animation.
 */
package org.ta.easy.map;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class CompatMapViewSetting extends ContextWrapper {

    /**
     * Null until setSettingsMap runs; each later setSettingsMap replaces it with a newly built
     * client.
     */
    private GoogleApiClient mGoogleApiClient;

    public CompatMapViewSetting(Context base) {
        super(base);
    }

    protected void setGoogleApiConnect() {
        if (mGoogleApiClient != null) {
            // Connect is requested only when the client is neither connected nor already
            // connecting, so repeated calls do not start another attempt.
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();
        }
    }

    protected void setGoogleApiDisconnect() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    protected GoogleMap setSettingsMap(GoogleMap googleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // The map clamps camera zoom to the 8–18 range set by these two preferences.
        googleMap.setMinZoomPreference(8);
        googleMap.setMaxZoomPreference(18);
        googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 1500, null);
        // zoomTo(12) is issued last, so the camera settles at zoom 12 unless something else moves
        // it.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 1500, null);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getBaseContext());
        builder.addApi(LocationServices.API);
        // Callbacks are optional; with null, no connection listener is registered.
        if (connectionCallbacks != null)
            builder.addConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient = builder.build();
        // connect is asynchronous, so any callbacks fire after this method has already returned
        // the map.
        mGoogleApiClient.connect();
        return googleMap;
    }

    protected void setSettingsCamera(GoogleMap googleMap, LatLng position, float zoom) {
        try {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            // A null map is skipped. Any exception while building or applying the position is
            // logged and not rethrown.
            if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception ex) {
            // Prefixing "" turns a null message into the text "null", so the log call always gets
            // a string.
            Log.e("Error", "" + ex.getMessage());
        }
    }
}
