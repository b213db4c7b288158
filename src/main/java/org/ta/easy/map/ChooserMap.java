/*
 * Applies the tile source picked at construction to an existing GoogleMap: chooserMap switches on
 * the stored MapType and calls one private setter. Every branch except the default switches the
 * built-in base map off with MAP_TYPE_NONE, so only the added tile overlay is drawn, and then adds
 * that overlay. The default branch keeps the normal built-in map. A null type makes the switch
 * throw NullPointerException.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * Выбор карты
 */

public class ChooserMap {

    private GoogleMap mGoogleMap;
    private MapType mMapType;

    public ChooserMap(GoogleMap googleMap, MapType mapType) {
        mGoogleMap = googleMap;
        mMapType = mapType;
    }

    /**
     * Call after the GoogleMap is ready. Overlays are only ever added here and never removed, so
     * calling it again stacks a second overlay on the first.
     */
    public void chooserMap() {
        switch (mMapType) {
            case VISICOM:
                Visicom();
                break;
            case OSM:
                OpenStreet();
                break;
            case OSMCUSTOMTILE:
                OpenStreetCustom();
                break;
            // YANDEX goes through the same 512x512 provider as OSM.
            case YANDEX:
                OpenStreet();
                break;
            // Any other MapType value keeps the normal built-in map with no overlay.
            default:
                Google();
                break;
        }
    }

    private void Google() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void Visicom() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // This branch uses 256x256 tiles, and the provider is wrapped in CanvasTileProvider before
        // it is handed to the overlay.
        UrlTileProviderVisicom tileProviderVisicom =
                new UrlTileProviderVisicom(256, 256, Tiles.VISICOM);
        mGoogleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(new CanvasTileProvider(tileProviderVisicom)));
    }

    private void OpenStreet() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom tileProviderCustom = new UrlTileProviderCustom(512, 512, Tiles.OSMTILES);
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderCustom));
    }

    private void OpenStreetCustom(){
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        // Same as OpenStreet, but the provider is built from a fixed URL template with zoom, x and
        // y placeholders.
        UrlTileProviderCustom tileProviderCustom = new UrlTileProviderCustom(512, 512, "http://tiles.example:8061/hot/{z}/{x}/{y}.png");
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProviderCustom));
    }
}
