// Stand-in for Google Maps' UiSettings (a map library's type): the map's control settings, kept.
package com.google.android.gms.maps;

/**
 * Values are only stored, with no getters and no effect on the map, unlike Google Maps'
 * UiSettings.
 */
public final class UiSettings {

    private boolean mCompassEnabled = true;
    private boolean mRotateGesturesEnabled = true;
    private boolean mZoomControlsEnabled;
    private boolean mTiltGesturesEnabled = true;
    private boolean mMyLocationButtonEnabled = true;
    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
