package org.ta.easy.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Redraws the tiles of another provider through a Canvas at the tile size that provider gives,
 * so images served at another size still fill the tile. A tile that can't be read is NO_TILE.
 */
public class CanvasTileProvider implements TileProvider {

    private TileProvider mTileProvider;

    public CanvasTileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = mTileProvider.getTile(x, y, zoom);
        if (tile == null || tile == NO_TILE || tile.data == null || tile.width <= 0 || tile.height <= 0)
            return NO_TILE;

        Bitmap source = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        if (source == null)
            return NO_TILE;

        Bitmap bitmap = Bitmap.createBitmap(tile.width, tile.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, null, new Rect(0, 0, tile.width, tile.height), null);
        source.recycle();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return new Tile(tile.width, tile.height, out.toByteArray());
    }
}
