// Stand-in for Google Maps' CameraUpdateFactory (a map library's type): makes camera changes to a
// position, to a zoom level, and to fit bounds (Web Mercator, as Projection).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera updates without any Maps initialization, unlike Google Maps, whose factory throws
 * until the map or MapsInitializer has initialized it.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, current.zoom + 1, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Fits the bounds into the map's own size less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return fit(bounds, width, height, padding, current);
            }
        };
    }

    /**
     * Fits the bounds into a box of the given size less the padding on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
                                               final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int mapWidth, int mapHeight) {
                return fit(bounds, width, height, padding, current);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding,
                                      CameraPosition current) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        if (east < west)
            east += Projection.WORLD;
        double scale = Math.min(Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-9),
                Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-9));
        LatLng centre = Projection.toLatLng((west + east) / 2, (north + south) / 2);
        float zoom = (float) Math.min(Math.log(scale) / Math.log(2), 21);
        return new CameraPosition(centre, zoom, current.tilt, current.bearing);
    }
}
