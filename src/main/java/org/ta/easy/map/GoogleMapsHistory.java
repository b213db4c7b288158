/*
 * Shows a saved route on a Google map. The constructor copies the route and asks the fragment for
 * the map. onMapReady applies the shared map settings, centres the camera and picks the map type.
 * The route itself is drawn only when the connection callback given to setSettingsMap reports
 * onConnected, so drawing needs both a ready map and that connection. drawRoad adds a green
 * polyline, fits the camera to the route and marks its first and last points.
 */
package org.ta.easy.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.utils.BitmapUtil;

public class GoogleMapsHistory extends CompatMapViewSetting implements OnMapReadyCallback {

    private GoogleMap mGoogleMap;
    private BitmapUtil mBitmapUtil = new BitmapUtil();
    private TaxiServiceSettings mSettings;
    private List<LatLng> route;

    public GoogleMapsHistory(Context context, SupportMapFragment mapFragment,
                             List<LatLng> route, TaxiServiceSettings settings) {
        super(context);
        mapFragment.getMapAsync(this);
        // The list is copied, so later changes to the caller's list do not change the route drawn
        // when the connection arrives.
        this.route = new ArrayList<>(route);
        mSettings = settings;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // drawRoad reads mGoogleMap, so the map returned here must be stored before onConnected
        // can fire.
        mGoogleMap = setSettingsMap(googleMap, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                drawRoad(route);
            }

            @Override
            public void onConnectionSuspended(int i) {}
        });

        // The camera starts on the service location at zoom 15; drawRoad later moves it to frame
        // the whole route.
        setSettingsCamera(googleMap,
                TaxiService.getInstance().getLatLng(), 15);

        ChooserMap chooserMap = new ChooserMap(googleMap, mSettings.getMapType());
        chooserMap.chooserMap();
    }

    private void drawRoad(List<LatLng> routes) {

        // A null or empty route draws nothing. A one-point route still gets a polyline, bounds and
        // both markers on the same spot.
        if (routes == null || routes.isEmpty()) return;

        Log.i("newOrder", "road: " + mGoogleMap.getCameraPosition().target);
        PolylineOptions plo = new PolylineOptions();
        LatLngBounds.Builder latLngBuilder = new LatLngBounds.Builder(); //Строитель границ

        // Each point goes into both the polyline and the bounds, so the camera frame covers the
        // whole line.
        for (int i = 0; i < routes.size(); i++) {
            plo.add(new LatLng(routes.get(i).latitude, routes.get(i).longitude));
            latLngBuilder.include(new LatLng(routes.get(i).latitude, routes.get(i).longitude));
        }

        // Рисуем линию пути
        Polyline polyline = mGoogleMap.addPolyline(plo); // полилиния уже нарисована
        polyline.setZIndex(5000); // Порядок отрисовки линии
        polyline.setColor(Color.argb(255, 5, 200, 0)); // Цвет полилинии

        //Чтобы все маркеры (начало и конец маршрута) и полилиния были хорошо видны
        LatLngBounds latLngBounds = latLngBuilder.build();
        // 120 is the padding in pixels kept between the route bounds and the map edges.
        CameraUpdate track = CameraUpdateFactory.newLatLngBounds(latLngBounds, 120);
        mGoogleMap.moveCamera(track); //Камера смещается так чтоб маркеры(и полилиния) были хорошо видны

        // Установим маркер начала пути
        mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(routes.get(0).latitude, routes.get(0).longitude))
                .icon(mBitmapUtil.bitmapSizeByScale(getBaseContext(), R.drawable.point_begin, 0.08f)));

        // Установим маркер конца пути
        mGoogleMap.addMarker(new MarkerOptions()
                .position(new LatLng(routes.get(routes.size() - 1).latitude, routes.get(routes.size() - 1).longitude))
                .icon(mBitmapUtil.bitmapSizeByScale(getBaseContext(), R.drawable.point_end, 0.08f)));

    }
}
