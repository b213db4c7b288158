// Stand-in for Google Maps' TileProvider (a map library's type): gives the image of a map tile.
package com.google.android.gms.maps.model;

public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
