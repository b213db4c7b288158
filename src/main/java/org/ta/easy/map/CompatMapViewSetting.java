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

/**
 * Shared map setup: fixed UI flags, a zoom range, and a location-services client that is kept for
 * later connect and disconnect calls.
 */
public abstract class CompatMapViewSetting extends ContextWrapper {

    private GoogleApiClient mGoogleApiClient;

    public CompatMapViewSetting(Context base) {
        super(base);
    }

    /**
     * Does nothing until setSettingsMap has built the client.
     */
    protected void setGoogleApiConnect() {
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();
        }
    }

    protected void setGoogleApiDisconnect() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    /**
     * Must run before setGoogleApiConnect or setGoogleApiDisconnect can have any effect. Each call
     * builds and connects a new client and replaces the stored one.
     */
    protected GoogleMap setSettingsMap(GoogleMap mGoogleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        mGoogleMap.setBuildingsEnabled(true);
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // Zoom is limited to 8..18, and the zoomTo(12) below falls inside that range.
        mGoogleMap.setMinZoomPreference(8);
        mGoogleMap.setMaxZoomPreference(18);
        // The zoomTo(12) animation starts right after this one and replaces it, so the camera ends
        // at zoom 12.
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomIn(), 1500, null);
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 1500, null);
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getBaseContext());
        builder.addApi(LocationServices.API);
        // Callbacks are optional here. A null value is simply not registered.
        if (connectionCallbacks != null)
            builder.addConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();
        return mGoogleMap;
    }

    /**
     * A null map is ignored. Any exception thrown while building or moving the camera is logged,
     * not rethrown.
     */
    protected void setSettingsCamera(GoogleMap googleMap, LatLng position, float zoom) {
        try {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception ex) {
            Log.e("Error", "" + ex.getMessage());
        }
    }
}
