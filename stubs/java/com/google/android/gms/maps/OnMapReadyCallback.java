// Stand-in for Google Maps' OnMapReadyCallback (a map library's type): receives the map of
// SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
