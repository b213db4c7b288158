/*
 * Builds request URLs for the OpenStreetMap Nominatim search and reverse-geocoding endpoints. The
 * constructor fixes the scheme, host and the JSON, zoom and address-detail parameters in a shared
 * builder. setLanguage adds a language parameter to it, and each getter then appends its own path
 * and query.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetApi extends Api.OpenStreet {
    private Locale mLocale;
    /**
     * The shared part of every request; each call builds on a copy of it.
     */
    private Uri.Builder mBuilder;

    public OpenStreetApi(@Nullable String language) {
        mLocale = Locale.getDefault();
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    public OpenStreetApi setLanguage(String lang){
        // Appends to the shared builder, so it must be called before the getters for the language
        // to appear in their URLs; a null or empty value falls back to the device locale language.
        mBuilder.appendQueryParameter("accept-language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String text) {
        return mBuilder.build().buildUpon()
                .appendPath(SEARCH)
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", text)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng point) {
        return mBuilder.build().buildUpon()
                .appendPath(GEOCODE)
                .appendQueryParameter("lat", String.valueOf(point.latitude))
                .appendQueryParameter("lon", String.valueOf(point.longitude))
                .build().toString();
    }
}
