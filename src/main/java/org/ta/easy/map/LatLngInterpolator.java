package org.ta.easy.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point between a and b at fraction 0..1 of the way, for moving markers.
 */
public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight lines in degrees; the longitude takes the short way across the 180th meridian, so
     * from 179 to -179 it passes 180, not 0.
     */
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    /**
     * Along the great circle through a and b.
     */
    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double fromLat = Math.toRadians(a.latitude);
            double fromLng = Math.toRadians(a.longitude);
            double toLat = Math.toRadians(b.latitude);
            double toLng = Math.toRadians(b.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);
            // Points this close give no usable great circle; a straight line is the same there.
            if (sinAngle < 1E-6) {
                return new LinearFixed().interpolate(fraction, a, b);
            }
            double k1 = Math.sin((1 - fraction) * angle) / sinAngle;
            double k2 = Math.sin(fraction * angle) / sinAngle;

            double x = k1 * cosFromLat * Math.cos(fromLng) + k2 * cosToLat * Math.cos(toLng);
            double y = k1 * cosFromLat * Math.sin(fromLng) + k2 * cosToLat * Math.sin(toLng);
            double z = k1 * Math.sin(fromLat) + k2 * Math.sin(toLat);

            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * The central angle in radians (haversine).
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                    Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2)));
        }
    }
}
