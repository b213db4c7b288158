package org.ta.easy;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: Robolectric refuses GpsStatus listeners on every app from Android 11 on, while
 * a device refuses them only to apps that target it; this app targets SDK 28 (the manifest), so
 * the device takes the listener as Android 15 does for such an app.
 */
@Implements(LocationManager.class)
public class DeviceGpsStatus extends ShadowLocationManager {

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }
}
