/*
 * Builds Nominatim-style search and reverse-geocoding URLs against a server whose base URL is
 * passed in, keeping any path and query already in that URL. The constructor adds the JSON, zoom
 * and address-detail parameters, and setLanguage optionally adds a language. Each getter works on
 * a copy, so the shared builder keeps only those common parts.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetCustomApi extends Api.OpenStreetCustom {
    private Locale mLocale;
    private Uri.Builder mBuilder;

    public OpenStreetCustomApi(@NonNull String url){
        mLocale = Locale.getDefault();
        mBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetCustomApi setLanguage(String lang){
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String text) {
        // The search segment goes after whatever path the base URL already has.
        return mBuilder.build().buildUpon()
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", text)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng point) {
        // Coordinates go in as String.valueOf of the doubles, e.g. latitude 50.45 becomes
        // lat=50.45, with a dot regardless of locale.
        return mBuilder.build().buildUpon()
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(point.latitude))
                .appendQueryParameter("lon", String.valueOf(point.longitude))
                .build().toString();
    }
}
