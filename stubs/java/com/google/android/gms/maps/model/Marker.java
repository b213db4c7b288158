// Stand-in for Google Maps' Marker (a map library's type): a marker kept by the stand-in GoogleMap,
// with its position, icon, rotation, visibility and tag. remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mOwner;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mRotation;
    private boolean mVisible = true;
    private boolean mFlat;
    private Object mTag;

    /**
     * Made by GoogleMap.addMarker, which passes the collection the map keeps its markers in.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        mOwner = owner;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mRotation = options.mRotation;
        owner.add(this);
    }

    public void remove() {
        mOwner.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void setFlat(boolean flat) {
        mFlat = flat;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }
}
