/*
 * Builds Visicom data API URLs for address autocomplete, reverse geocoding, free-text geocoding
 * and nearby points of interest. The constructor puts the taxi id, device type and key into a
 * shared builder. Each getter copies it, replaces the path with a language-specific template from
 * Api.Visicom and adds its own query.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class VisicomApi extends Api.Visicom {
    private Uri.Builder mBuilder;

    /**
     * Only ru, uk and en are passed through; any other device language, such as de, becomes en.
     */
    private String getLocaleCode(){
        String code = Locale.getDefault().getLanguage();
        return code.equals("ru") || code.equals("uk") || code.equals("en") ? code : "en";
    }

    public VisicomApi(String key, int taxiId) {
        mBuilder = new Uri.Builder()
                .scheme(SCHEME)
                .encodedAuthority(AUTHORITY)
                .appendQueryParameter("id_taxi", String.valueOf(taxiId))
                .appendQueryParameter("device_type", "-1")
                .appendQueryParameter("key", key);
    }

    @Override
    public String getAutocomplete(String text) {
        return mBuilder.build().buildUpon()
                .encodedPath(String.format(SEARCH, getLocaleCode(), POI_DEF))
                .appendQueryParameter("text", text)
                .build().toString();
    }

    @Override
    public String getGeoCode(LatLng point) {
        return mBuilder.build().buildUpon()
                .encodedPath(String.format(SEARCH, getLocaleCode(), POI_ADDRESS))
                .appendQueryParameter("near", String.format("%1$s,%2$s", point.longitude, point.latitude))
                .appendQueryParameter("limit", "1")
                .appendQueryParameter("r", "100")
                .build().toString();
    }

    @Override
    public String getIncomplete(String text) {
        return mBuilder.build().buildUpon()
                .encodedPath(String.format(GEOCODE, getLocaleCode()))
                .appendQueryParameter("text", text)
                .build().toString();
    }

    @Override
    public String getNearBySearch(LatLng point) {
        return mBuilder.build().buildUpon()
                .encodedPath(String.format(SEARCH, getLocaleCode(), POI_INTERESTS))
                .appendQueryParameter("near", String.format("%s,%s", point.longitude, point.latitude))
                .appendQueryParameter("r", "300")
                .build().toString();
    }
}
