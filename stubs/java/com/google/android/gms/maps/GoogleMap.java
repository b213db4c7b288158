// Stand-in for Google Maps' GoogleMap (a map renderer): it draws nothing, and keeps the camera,
// markers, polylines, tile overlays, map type and settings. A camera change takes effect at once;
// then, on the main looper, the move listener and the idle listener are called once for all the
// changes made in that turn (the app detects the address on camera idle). Dragging the map view
// moves the camera the same way, and a tap near a marker goes to the marker click listener.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps map state without rendering and applies each camera change at once, so the move listener
 * fires once per main-looper turn rather than repeatedly while an animation runs as in Google
 * Maps.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float TOUCH_SLOP_DP = 8;
    private static final float MARKER_TOUCH_DP = 24;

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<TileOverlayOptions> mTileOverlays = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float mMinZoom = 2;
    private float mMaxZoom = 21;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mBuildingsEnabled;
    private boolean mMyLocationEnabled;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    /**
     * The callback of the last animateCamera, until the camera settles or another change cancels it.
     */
    private CancelableCallback mPendingCallback;
    private float mTouchX, mTouchY;
    private boolean mDragging;

    private final Runnable mCameraSettled = new Runnable() {
        @Override
        public void run() {
            CancelableCallback callback = mPendingCallback;
            mPendingCallback = null;
            if (mOnCameraMoveListener != null)
                mOnCameraMoveListener.onCameraMove();
            if (callback != null)
                callback.onFinish();
            if (mOnCameraIdleListener != null)
                mOnCameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    /**
     * Only stores the flag, unlike Google Maps, which throws SecurityException when no location
     * permission is granted and otherwise shows the my-location dot.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
        setCamera(mCamera);
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
        setCamera(mCamera);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, getWidth(), getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * The duration is ignored; Google Maps throws IllegalArgumentException when durationMs is not
     * above zero, which this stub accepts.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, mPolylines);
    }

    public void addTileOverlay(TileOverlayOptions options) {
        mTileOverlays.add(options);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        setCamera(update.apply(mCamera, getWidth(), getHeight()));
        CancelableCallback interrupted = mPendingCallback;
        mPendingCallback = callback;
        if (interrupted != null)
            interrupted.onCancel();
        settleLater();
    }

    private void settleLater() {
        mHandler.removeCallbacks(mCameraSettled);
        mHandler.post(mCameraSettled);
    }

    private void setCamera(CameraPosition camera) {
        mCamera = new CameraPosition(camera.target, Math.max(mMinZoom, Math.min(mMaxZoom, camera.zoom)),
                camera.tilt, camera.bearing);
    }

    /**
     * Touches on the map view: a drag moves the camera (move listener on each step, idle after the
     * finger lifts); a tap within MARKER_TOUCH_DP of a visible marker clicks it. A click that the
     * listener doesn't consume centres the camera on the marker.
     */
    boolean onTouch(MotionEvent event) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getX();
                mTouchY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mTouchX;
                float dy = event.getY() - mTouchY;
                if (!mDragging && Math.hypot(dx, dy) < TOUCH_SLOP_DP * density)
                    return true;
                mDragging = true;
                Point centre = new Point(Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy));
                setCamera(new CameraPosition(getProjection().fromScreenLocation(centre), mCamera.zoom,
                        mCamera.tilt, mCamera.bearing));
                mTouchX = event.getX();
                mTouchY = event.getY();
                if (mOnCameraMoveListener != null)
                    mOnCameraMoveListener.onCameraMove();
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging)
                    settleLater();
                else
                    tap(event.getX(), event.getY(), MARKER_TOUCH_DP * density);
                return true;
            default:
                return false;
        }
    }

    private void tap(float x, float y, float radius) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (marker.isVisible() && Math.hypot(point.x - x, point.y - y) <= radius) {
                // Only centres the camera, unlike Google Maps, which also opens the marker's info
                // window when the listener does not consume the click.
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker))
                    animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(),
                            mCamera.zoom, mCamera.tilt, mCamera.bearing)));
                return;
            }
        }
    }

    /**
     * Falls back to the display width before layout, unlike Google Maps, which throws
     * IllegalStateException for a padding-only newLatLngBounds applied before the map has its
     * size.
     */
    private int getWidth() {
        View view = mFragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int getHeight() {
        View view = mFragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
