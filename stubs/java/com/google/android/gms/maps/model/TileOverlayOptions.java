// Stand-in for Google Maps' TileOverlayOptions (a map library's type): the tile source of an overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider mTileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }
}
