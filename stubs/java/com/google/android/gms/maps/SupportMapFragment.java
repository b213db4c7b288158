// Stand-in for Google Maps' SupportMapFragment (a map renderer's view): a support Fragment showing a
// plain land-coloured view, whose touches go to its GoogleMap. getMapAsync hands that one map to
// the callback on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xffe8e4d8);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return getMap().onTouch(event);
            }
        });
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = getMap();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private GoogleMap getMap() {
        if (mMap == null)
            mMap = new GoogleMap(this);
        return mMap;
    }
}
