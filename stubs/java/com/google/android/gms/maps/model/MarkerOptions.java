// Stand-in for Google Maps' MarkerOptions (a map library's type): what GoogleMap.addMarker builds a
// Marker from.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;
    float mRotation;
    /**
     * Marker takes only position, icon and rotation; alpha, anchor, zIndex and draggable go
     * unused, unlike Google Maps.
     */
    float mAlpha = 1f;
    float mAnchorU = 0.5f, mAnchorV = 1f;
    float mZIndex;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        mRotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        mDraggable = draggable;
        return this;
    }
}
