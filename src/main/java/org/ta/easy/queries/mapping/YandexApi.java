/*
 * Builds Yandex geocoder URLs for reverse geocoding and free-text geocoding, plus an autocomplete
 * URL on the separate search host. The constructor fixes the scheme, host and the 1.x/ path in a
 * shared builder, and setLanguage appends a lang parameter to it. Each getter adds its query to a
 * copy.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class YandexApi extends Api.Yandex {
    private Locale mLocale;
    private Uri.Builder mBuilder;

    public YandexApi(@Nullable String language) {
        mLocale = Locale.getDefault();
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendEncodedPath(PATH);
    }

    public YandexApi setLanguage(String lang){
        mBuilder.appendQueryParameter("lang", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Deprecated
    @Override
    public String getAutocomplete(String text) {
        // Starts from the shared builder, so the lang parameter carries over, but it swaps both
        // host and path for the search service.
        return mBuilder.build().buildUpon()
                .encodedAuthority(AUTHORITY_SEARCH)
                .encodedPath(PATH_SEARCH)
                .appendQueryParameter("text", text)
                .appendQueryParameter("type", "geo")
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng point) {
        return mBuilder.build().buildUpon()
                .appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", String.format("%1$s,%2$s", point.longitude, point.latitude))
                .build().toString();
    }

    @Override
    public String getIncomplete(String text) {
        return mBuilder.build().buildUpon()
                .appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", text)
                .build().toString();
    }
}
