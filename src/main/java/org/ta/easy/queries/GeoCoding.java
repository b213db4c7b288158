/*
 * Reverse-geocodes one map point through the geocoding provider that the current taxi service's
 * settings select, and reports the result to a listener. The constructor reads the map type from
 * the TaxiService and ClientModel singletons and starts a single request. It keeps that map type
 * so that onParse hands the reply to the parser for the same provider. Each parser builds an
 * AddressPush and calls onSuccess, onEmpty or onError on the listener. onError flags a network
 * failure in mTimeOut, and a later onParse then reports HTTP_TIMEOUT instead of parsing.
 */
package org.ta.easy.queries;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GeoCoding extends OkAsyncQuery {
    private GeoCodingListener mListener;
    /**
     * Set only by onError; once true, any later onParse call reports HTTP_TIMEOUT rather than
     * parsing the reply.
     */
    private boolean mTimeOut = false;
    private LatLng mLatLng;
    /**
     * Captured in the constructor so that onParse picks the parser matching the provider that was
     * queried.
     */
    private MapType mapType;

    /**
     * Each parsed reply leads to at most one of these callbacks. The address passed to onEmpty
     * still carries coordinates, so the caller can use the bare point.
     */
    public interface GeoCodingListener {
        void onSuccess(AddressPush address);

        void onEmpty(AddressPush address);

        void onError(ServerFails errorID);
    }

    /**
     * The listener may be null: every callback site below checks it. The request is started from
     * inside the constructor, so the listener and point are assigned first because the reply
     * handlers read both.
     */
    public GeoCoding(LatLng latLng, GeoCodingListener listener) {
        mListener = listener;
        mLatLng = latLng;
        Options options = new Options(TaxiService.getInstance(), ClientModel.getInstance());
        TaxiServiceSettings settings = options.getService().getSettings();
        mapType = settings.getMapType();
        // Yandex and GOOGLE_YANDEX share one request, and both OSM variants use a Nominatim-style
        // API. Any map type not named here, GOOGLE included, goes to the Google geocoder.
        switch (mapType) {
            case VISICOM: {
                VisicomApi api = new VisicomApi(settings.getMapKey(), options.getService().getId());
                getQuery(api.getGeoCode(mLatLng));
                break;
            }
            case YANDEX:
            case GOOGLE_YANDEX: {
                YandexApi api = new YandexApi(settings.getMapKey());
                api.setLanguage(options.getService().getCountryCode());
                getQuery(api.getGeoCode(mLatLng), true);
                break;
            }
            case OSM: {
                OpenStreetApi api = new OpenStreetApi(null);
                api.setLanguage(options.getService().getCountryCode());
                getQuery(api.getGeoCode(mLatLng), true);
                break;
            }
            case OSMCUSTOMTILE: {
                OpenStreetCustomApi api = new OpenStreetCustomApi("http://geocode.example:8071/nominatim");
                api.setLanguage(options.getService().getCountryCode());
                getQuery(api.getGeoCode(mLatLng), true);
                break;
            }
            default: {
                GoogleApi api = new GoogleApi(settings.getMapKey());
                api.setLanguage(options.getService().getCountryCode());
                getQuery(api.getGeoCode(mLatLng));
                break;
            }
        }
    }

    /**
     * Routes the reply by the stored map type. A null response is reported the same way as a prior
     * network failure.
     */
    @Override
    public void onParse(String response, int requestCode) {
        if (!mTimeOut && response != null) {
            switch (mapType) {
                case VISICOM:
                    jsonVisicom(response);
                    break;
                case YANDEX:
                case GOOGLE_YANDEX:
                    jsonYandex(response);
                    break;
                case OSM:
                case OSMCUSTOMTILE:
                    jsonNominatim(response);
                    break;
                case GOOGLE:
                    jsonGoogle(response);
                    break;
                // A map type outside these cases gets no parser and no callback. The constructor's
                // default branch still sends a Google request for it.
                default:
                    break;
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    /**
     * Records the failure before notifying the listener, so that a later onParse for this query
     * does not try to parse a reply.
     */
    @Override
    public void onError(IOException e, int requestCode) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * A reply with a non-null "properties" object always ends in onSuccess, even when every
     * address field inside it is null. Without that object, onEmpty receives the requested point.
     */
    private void jsonVisicom(String response) {

        AddressPush address = new AddressPush();
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("properties") && !json.isNull("properties")) {
                JSONObject jsProperties = json.getJSONObject("properties");
                address.setDataType(4);
                address.setOneStr("");
                address.setCountry("");
                if (!jsProperties.isNull("settlement"))
                    address.setCity(jsProperties.getString("settlement"));

                // The street is set only when both parts are present, joined type first. For
                // example, street_type "ave" and street "Main" give "ave Main".
                if (!jsProperties.isNull("street") && !jsProperties.isNull("street_type"))
                    address.setStreet(jsProperties.getString("street_type") + " " + jsProperties.getString("street"));

                if (!jsProperties.isNull("name"))
                address.setHouse(jsProperties.getString("name"));
                
                if (!jsProperties.isNull("dist_meters"))
                    address.setDistanceToPoint(jsProperties.getInt("dist_meters"));

                if (!json.isNull("geo_centroid") && !json.isNull("geo_centroid")) {
                    JSONObject jsGeoCentroid = json.getJSONObject("geo_centroid");
                    if (!jsGeoCentroid.isNull("coordinates")) {
                        // The centroid array is read as longitude at index 0 and latitude at index
                        // 1. When there is no centroid, no coordinates are set on the address.
                        JSONArray jsCoordinates = jsGeoCentroid.getJSONArray("coordinates");
                        address.setLongitude(jsCoordinates.getDouble(0));
                        address.setLatitude(jsCoordinates.getDouble(1));
                    }
                }

                if (mListener != null) {
                    mListener.onSuccess(address);
                }

            } else {
                address.setDataType(4);
                address.setOneStr("");
                address.setCountry("");
                address.setLongitude(mLatLng.longitude);
                address.setLatitude(mLatLng.latitude);
                if (mListener != null)
                    mListener.onEmpty(address);
            }

        } catch (JSONException e) {
            // A malformed reply, or a field of the wrong type, ends in SERVER_ERROR.
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Only the first entry of "results" is used, and any status other than "OK" is reported as
     * SERVER_ERROR. The coordinates returned are always the requested point, not the geometry
     * Google gives back.
     */
    private void jsonGoogle(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if (!status.equals("OK")) {
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
                return;
            }
            JSONArray results = json.getJSONArray("results");
            JSONArray addressComponents = results.getJSONObject(0).getJSONArray("address_components");

            AddressPush address = new AddressPush();
            address.setDataType(4);
            address.setOneStr("");
            address.setCountry(googleAddressByKind(addressComponents, "country"));
            address.setCity(googleAddressByKind(addressComponents, "locality"));
            // A non-empty route becomes the street, with the street number as the house when there
            // is one. Otherwise the sublocality stands in as the street, without a house.
            String route = googleAddressByKind(addressComponents, "route");
            String number = googleAddressByKind(addressComponents, "street_number");
            if (route != null && !route.isEmpty() || route.equalsIgnoreCase("Unnamed Road")) {
                address.setStreet(route);
                if (number != null && !number.isEmpty()) {
                    address.setHouse(number);
                }
            } else {
                address.setStreet(googleAddressByKind(addressComponents, "sublocality"));
            }
            address.setPostalCode(googleAddressByKind(addressComponents, "postal_code"));

            address.setLatitude(mLatLng.latitude);
            address.setLongitude(mLatLng.longitude);
            // Google uses the literal "Unnamed Road" for a point with no named road. Such a result
            // is sent to onEmpty with the street blanked.
            boolean clear = address.getStreet().equalsIgnoreCase("Unnamed Road");
            if (!clear) {
                if (mListener != null) {
                    mListener.onSuccess(address);
                }
            } else {
                address.setStreet("");
                if (mListener != null)
                    mListener.onEmpty(address);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    /**
     * Parses a Nominatim reverse-geocode response. Without an "address" object (nothing there)
     * onEmpty gets the requested point.
     */
    private void jsonNominatim(String response) {
        try {
            JSONObject jsMain = new JSONObject(response);
            if (jsMain.has("address") && !jsMain.isNull("address")) {
                JSONObject jsOSMAddress = jsMain.getJSONObject("address");
                AddressPush address = new AddressPush();
                address.setDataType(4);
                address.setOneStr("");
                // optString with a "" default keeps missing keys as empty strings, so the null
                // checks below never see null from it.
                address.setCountry(jsOSMAddress.optString("country", ""));
                String road = jsOSMAddress.optString("road", "");
                String number = jsOSMAddress.optString("house_number", "");

                // The first key present in the order city, town, state, village supplies the city.
                // Each is paired with a secondary area: suburb for city and state, county for town
                // and village. For example, city "A" with suburb "B" gives "A / B".
                if (jsOSMAddress.has("city") && !jsOSMAddress.isNull("city")) {
                    String city = jsOSMAddress.optString("city", "");
                    String area = jsOSMAddress.optString("suburb", "");
                    if (area == null || area.isEmpty()) {
                        address.setCity(city);
                    } else {
                        address.setCity(String.format("%s / %s", city, area));
                    }
                } else if (jsOSMAddress.has("town") && !jsOSMAddress.isNull("town")) {
                    String city = jsOSMAddress.optString("town", "");
                    String area = jsOSMAddress.optString("county", "");
                    if (area != null && !area.isEmpty()) {
                        address.setCity(String.format("%s / %s", city, area));
                    }
                    else
                        address.setCity(city);
                } else if (jsOSMAddress.has("state") && !jsOSMAddress.isNull("state")) {
                    String city = jsOSMAddress.optString("state", "");
                    String area = jsOSMAddress.optString("suburb", "");
                    if (area == null || area.isEmpty()) {
                        address.setCity(city);
                    } else {
                        address.setCity(String.format("%s / %s", city, area));
                    }
                } else if (jsOSMAddress.has("village") && !jsOSMAddress.isNull("village")) {
                    String city = jsOSMAddress.optString("village", "");
                    String area = jsOSMAddress.optString("county", "");
                    if (area == null || area.isEmpty()) {
                        address.setCity(city);
                    } else {
                        address.setCity(String.format("%s / %s", city, area));
                    }
                }

                // The road is always written as the street. The house number is added only when
                // both road and number are non-empty.
                if (road == null || road.isEmpty() || number == null || number.isEmpty()) {
                    address.setStreet(road);
                } else {
                    address.setStreet(road);
                    address.setHouse(number);
                }
                address.setPostalCode(jsOSMAddress.optString("postcode", ""));

                address.setLatitude(mLatLng.latitude);
                address.setLongitude(mLatLng.longitude);

                // The outcome depends only on the road: without one, the result goes to onEmpty
                // with the street blanked, whatever city or postcode was found.
                boolean clear = road == null || road.isEmpty();

                if (!clear) {
                    if (mListener != null) {
                        mListener.onSuccess(address);
                    }
                } else {
                    address.setStreet("");
                    if (mListener != null)
                        mListener.onEmpty(address);
                }
            } else if (mListener != null) {
                // No "address" object at all yields a bare point carrying the requested
                // coordinates.
                mListener.onEmpty(emptyAddress());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * No address at the requested point: a map point with its coordinates.
     */
    private AddressPush emptyAddress() {
        // The country, city and street setters are not called here. Callers of onEmpty get only
        // the data type, an empty one-line string and the point.
        AddressPush address = new AddressPush();
        address.setDataType(4);
        address.setOneStr("");
        address.setLatitude(mLatLng.latitude);
        address.setLongitude(mLatLng.longitude);
        return address;
    }

    /**
     * Parses a Yandex geocoder response. The first featureMember that has a GeoObject gives the
     * request's one onSuccess or onEmpty.
     */
    private void jsonYandex(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // A reply without "response" returns without calling the listener.
            if (json.isNull("response"))
                return;

            AddressPush address = new AddressPush();
            address.setDataType(4);
            address.setOneStr("");
            JSONObject jsResponse = json.getJSONObject("response");
            JSONObject jsGeoObjectCollection = jsResponse.getJSONObject("GeoObjectCollection");
            // optJSONArray returns null for a missing key, which the next check treats the same as
            // an empty list.
            JSONArray jsFeatureMember = jsGeoObjectCollection.optJSONArray("featureMember");
            if (jsFeatureMember != null && jsFeatureMember.length() > 0) {
                // Members without a GeoObject are skipped. If no member has one, the listener is
                // never called.
                for (int i = 0; i < jsFeatureMember.length(); i++) {
                    JSONObject jsMember = jsFeatureMember.getJSONObject(i);
                    if (jsMember.has("GeoObject") && !jsMember.isNull("GeoObject")) {
                        // Start from the requested point; a Point in the GeoObject replaces it
                        // below.
                        double lat = mLatLng.latitude, lon = mLatLng.longitude;
                        boolean isStreet = false;
                        JSONObject jsGeoObject = jsMember.getJSONObject("GeoObject");
                        if (jsGeoObject.has("metaDataProperty") && !jsGeoObject.isNull("metaDataProperty")) {
                            JSONObject jsMDProperty = jsGeoObject.getJSONObject("metaDataProperty");
                            if (jsMDProperty.has("GeocoderMetaData") && !jsMDProperty.isNull("GeocoderMetaData")) {
                                JSONObject jsGeoMeta = jsMDProperty.getJSONObject("GeocoderMetaData");
                                // A GeocoderMetaData without "kind" throws here and ends in
                                // SERVER_ERROR.
                                String kind = jsGeoMeta.getString("kind");
                                isStreet = kind.equalsIgnoreCase("street") ||
                                        kind.equalsIgnoreCase("house");

                                if (jsGeoMeta.has("Address") && !jsGeoMeta.isNull("Address")) {
                                    JSONObject jsAddress = jsGeoMeta.getJSONObject("Address");
                                    JSONArray jsComponents = jsAddress.optJSONArray("Components");
                                    address.setCountry(yandexAddressByKind(jsComponents, "country"));
                                    address.setCity(yandexAddressByKind(jsComponents, "locality"));
                                    String street = yandexAddressByKind(jsComponents, "street");
                                    String house = yandexAddressByKind(jsComponents, "house");
                                    // For street or house results, the empty strings that
                                    // yandexAddressByKind returns for missing parts are not
                                    // written, so a missing part stays unset.
                                    if (isStreet) {
                                        if (!street.isEmpty()) {
                                            address.setStreet(street);
                                        }
                                        if (!house.isEmpty()) {
                                            address.setHouse(house);
                                        }
                                    } else {
                                        // For any other kind, a district component, if present,
                                        // becomes the street and turns the result into a success.
                                        String district = yandexAddressByKind(jsComponents, "district");
                                        isStreet = !district.isEmpty();
                                        if (isStreet) {
                                            address.setStreet(district);
                                        }
                                    }
                                }
                            }
                        }

                        if (jsGeoObject.has("Point") && !jsGeoObject.isNull("Point")) {
                            JSONObject jsPoint = jsGeoObject.getJSONObject("Point");
                            String coordinates = jsPoint.getString("pos");
                            // Yandex gives "pos" as longitude, a space, then latitude. For
                            // example, "30.5 50.4" yields longitude 30.5 and latitude 50.4.
                            String[] lngLat = coordinates.split(" ");
                            lat = Double.parseDouble(lngLat[1]);
                            lon = Double.parseDouble(lngLat[0]);
                        }
                        address.setLatitude(lat);
                        address.setLongitude(lon);

                        if (isStreet) {
                            if (mListener != null)
                                mListener.onSuccess(address);
                        } else {
                            address.setStreet("");
                            if (mListener != null)
                                mListener.onEmpty(address);
                        }
                        // Only the first usable GeoObject is reported; later members are ignored.
                        break;
                    }
                }
            } else if (mListener != null) {
                mListener.onEmpty(emptyAddress());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Проверяет массив адресов на наличие в нем объекта с искомым значением kind
     *
     * @param array адреса
     * @param value значение kind
     * @return значение адреса или пустую строку
     */
    private String yandexAddressByKind(JSONArray array, String value) {
        // Returns the name of the first component whose kind matches, ignoring case, or "" when
        // none does.
        String result = "";
        // A reply without Components has no parts.
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String address = object.getString("name");
                String kind = object.getString("kind");
                if (kind.equalsIgnoreCase(value)) {
                    result = address;
                    break;
                }
            } catch (JSONException e) {
                // An entry missing "name" or "kind" is skipped, and the search continues with the
                // next one.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Every component is scanned with no early exit, so a later component with a matching type
     * overwrites an earlier match. A component list where none match returns "".
     */
    private String googleAddressByKind(JSONArray array, String... values) {
        String result = "";
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                String address = object.getString("long_name");
                JSONArray type = object.getJSONArray("types");
                for (int y = 0; y < type.length(); y++) {
                    // The break leaves only the loop over values; the outer loops keep running.
                    for (String value : values) {
                        if (type.getString(y).equals(value)) {
                            result = address;
                            break;
                        }
                    }
                    // Every type of every component is logged as the scan proceeds.
                    Log.i("types", type.getString(y) + "|" + type.length() + "|");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
