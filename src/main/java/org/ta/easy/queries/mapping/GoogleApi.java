/*
 * Builds the request URLs for Google's web services from an API key, an optional language and one
 * path per kind of request. The constructor puts scheme, authority and key on a shared builder,
 * and setLanguage adds to it. Each request method takes a copy of that builder, sets its own path
 * and parameters, and returns the URL as a string, so the shared builder grows only through
 * setLanguage.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class GoogleApi extends Api.Google {
    /**
     * Radius in metres of the nearby search.
     */
    private static final String NEARBY_RADIUS = "300";

    private Locale mLocale;
    /**
     * The shared part of every request; each call builds on a copy of it.
     */
    private Uri.Builder mBuilder;

    public GoogleApi(String key) {
        mLocale = Locale.getDefault();
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("key", key);
    }

    /**
     * Appends to the shared builder, so it must come before the URL methods for them to include
     * it; a second call adds a second language parameter rather than replacing the first.
     */
    public GoogleApi setLanguage(String lang) {
        // Null or empty falls back to the default locale's language.
        mBuilder.appendQueryParameter("language", lang == null || lang.isEmpty() ? mLocale.getLanguage() : lang);
        return this;
    }

    @Override
    public String getAutocomplete(String text) {
        return mBuilder.build().buildUpon()
                .encodedPath(AUTOCOMPLETE)
                .appendQueryParameter("input", text)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng point) {
        // Latitude then longitude, joined by a comma: 50.45 and 30.52 give latlng=50.45,30.52.
        return mBuilder.build().buildUpon()
                .encodedPath(GEOCODE)
                .appendQueryParameter("latlng", String.format("%1$s,%2$s", point.latitude, point.longitude))
                .build().toString();
    }

    @Override
    public String getIncomplete(String text) {
        return mBuilder.build().buildUpon()
                .encodedPath(GEOCODE)
                .appendQueryParameter("address", text)
                .build().toString();
    }

    @Override
    public String getNearBySearch(LatLng point) {
        return mBuilder.build().buildUpon()
                .encodedPath(NEARBYSEARCH)
                .appendQueryParameter("location", String.format("%1$s,%2$s", point.latitude, point.longitude))
                .appendQueryParameter("radius", NEARBY_RADIUS)
                .build().toString();
    }

    @Override
    public String getPlaceDetails(String placeId) {
        return mBuilder.build().buildUpon()
                .encodedPath(PLACE_DETAILS)
                .appendQueryParameter("placeid", placeId)
                .build().toString();
    }
}
