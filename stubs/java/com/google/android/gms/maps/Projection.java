// Stand-in for Google Maps' Projection (a map library's type): converts between coordinates and
// pixels of the map view for the camera at the time GoogleMap.getProjection was called. It uses
// Web Mercator with a 256-pixel world at zoom 0, the camera target at the view's centre and no
// tilt or bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    static final double WORLD = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, mCamera.zoom);
        double x = (worldX(location.longitude) - worldX(mCamera.target.longitude)) * scale;
        double y = (worldY(location.latitude) - worldY(mCamera.target.latitude)) * scale;
        return new Point((int) Math.round(mWidth / 2.0 + x), (int) Math.round(mHeight / 2.0 + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, mCamera.zoom);
        return toLatLng(worldX(mCamera.target.longitude) + (point.x - mWidth / 2.0) / scale,
                worldY(mCamera.target.latitude) + (point.y - mHeight / 2.0) / scale);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360 * WORLD;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD;
    }

    static LatLng toLatLng(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD))));
        return new LatLng(latitude, x / WORLD * 360 - 180);
    }
}
