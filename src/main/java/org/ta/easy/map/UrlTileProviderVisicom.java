package org.ta.easy.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.URL;

/**
 * Visicom tiles. Visicom serves the TMS scheme, where y is counted from the bottom, so the map's
 * y is flipped: at zoom 2, y 0 becomes 3.
 */
public class UrlTileProviderVisicom extends UrlTileProvider {

    private String mUrlTemplate;

    public UrlTileProviderVisicom(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        return UrlTileProviderCustom.getUrl(mUrlTemplate, x, (1 << zoom) - 1 - y, zoom);
    }
}
