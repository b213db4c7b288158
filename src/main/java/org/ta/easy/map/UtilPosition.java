package org.ta.easy.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Compass bearings for marker rotation: degrees 0..360 from north, clockwise.
 */
final class UtilPosition {

    private UtilPosition() {
    }

    /**
     * The initial great-circle bearing from one point to another. Due east is 90.
     */
    static float calculateBearing(LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double toLat = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);

        double y = Math.sin(dLng) * Math.cos(toLat);
        double x = Math.cos(fromLat) * Math.sin(toLat) - Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    static float bearingTo(LatLng from, LatLng to) {
        return calculateBearing(from, to);
    }

    static float getBearing(LatLng from, LatLng to) {
        return calculateBearing(from, to);
    }
}
