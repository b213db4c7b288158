package org.ta.easy.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a URL template with {z}/{x}/{y} placeholders (XYZ scheme, y counted from the top).
 */
public class UrlTileProviderCustom extends UrlTileProvider {

    private String mUrlTemplate;

    public UrlTileProviderCustom(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        return getUrl(mUrlTemplate, x, y, zoom);
    }

    /**
     * A template that does not make a valid URL gives null, which means no tile.
     */
    static URL getUrl(String template, int x, int y, int zoom) {
        try {
            return new URL(template
                    .replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
