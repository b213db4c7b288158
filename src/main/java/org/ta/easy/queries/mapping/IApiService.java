/*
 * Declares, per map provider, the URL builder methods its client class must offer; each method
 * turns a text query, a coordinate or a place id into a request URL string, and the Google
 * contract is the widest, adding place details.
 */
package org.ta.easy.queries.mapping;

import com.google.android.gms.maps.model.LatLng;

final class IApiService {
    interface Yandex{
        String getAutocomplete(String text);
        String getGeoCode(LatLng point);
        String getIncomplete(String text);
    }

    interface OpenStreet{
        String getAutocomplete(String text);
        String getGeoCode(LatLng point);
    }

    interface Visicom{
        String getAutocomplete(String text);
        String getGeoCode(LatLng point);
        String getIncomplete(String text);
        String getNearBySearch(LatLng point);
    }

    interface Google{
        String getAutocomplete(String text);
        String getGeoCode(LatLng point);
        String getIncomplete(String text);
        String getNearBySearch(LatLng point);
        String getPlaceDetails(String placeId);
    }
}
