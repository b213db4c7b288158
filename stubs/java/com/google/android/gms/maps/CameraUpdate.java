// Stand-in for Google Maps' CameraUpdate (a map library's type): a camera change that
// CameraUpdateFactory makes and GoogleMap.moveCamera/animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera after this change, from the current one and the map's size in pixels.
     */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
