/*
 * Configures a GoogleMap and owns a GoogleApiClient for the location API, as CompatMapViewSetting
 * does, but it also registers itself as the map's camera-move and camera-idle listener. The class
 * is abstract and does not implement onCameraMove or onCameraIdle, so a subclass must supply them.
 * The subclass receives camera events from the moment setSettingsMap runs. The connect and
 * disconnect helpers act on the client only after setSettingsMap has built it.
 */
package org.ta.easy.map;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

@Deprecated
public abstract class GoogleMapViewSetting extends 
							ContextWrapper
							implements 
							GoogleMap.OnCameraMoveListener, 
							GoogleMap.OnCameraIdleListener{

	/**
	 * Null until setSettingsMap runs; each later setSettingsMap replaces it with a new client.
	 */
	private GoogleApiClient mGoogleApiClient;
	
	public GoogleMapViewSetting(Context base) {
		super(base);
	}
	
	protected void setGoogleApiConnect(){
		if (mGoogleApiClient != null) {
			// Connect is requested only when the client is neither connected nor connecting.
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting())
				mGoogleApiClient.connect();
		}
	}
	
	protected void setGoogleApiDisconnect(){
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
	}
	
	protected GoogleMap setSettingsMap(GoogleMap googleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
		googleMap.setBuildingsEnabled(true);
		// The map holds one listener of each kind, so a later setter call elsewhere would replace
		// this object and stop the subclass's camera callbacks.
		googleMap.setOnCameraMoveListener(this);
		googleMap.setOnCameraIdleListener(this);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.setMinZoomPreference(8);
		googleMap.setMaxZoomPreference(18);
		googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 1500, null);
		// zoomTo(12) is issued last, so the camera settles at zoom 12 within the 8–18 bounds set
		// above.
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 1500, null);

		// Unlike the compat variant, connectionCallbacks is passed to the builder as given,
		// without a null check.
		mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(connectionCallbacks)
				.build();
		// Connection completes asynchronously; the callbacks run after the map has been returned.
		mGoogleApiClient.connect();

		return googleMap;
	}
}
