package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;

/**
 * Map setup of CompatMapViewSetting that also registers this object as the camera move and idle
 * listener, so subclasses get onCameraMove and onCameraIdle.
 */
public abstract class GoogleMapViewSetting2 extends CompatMapViewSetting
        implements GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    public GoogleMapViewSetting2(Context base) {
        super(base);
    }

    /**
     * The listeners are set before the base setup starts its camera animations, so those end in
     * an idle event here too.
     */
    @Override
    protected GoogleMap setSettingsMap(GoogleMap googleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);
        return super.setSettingsMap(googleMap, connectionCallbacks);
    }
}
