// Stand-in for Google Maps' Polyline (a map library's type): a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private float mZIndex;
    private int mColor = 0xff000000;

    /**
     * Made by GoogleMap.addPolyline, which passes the collection the map keeps its lines in.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        mPoints = new ArrayList<>(options.mPoints);
        owner.add(this);
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public void setColor(int color) {
        mColor = color;
    }
}
