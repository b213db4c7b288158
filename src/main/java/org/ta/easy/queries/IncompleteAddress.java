/*
 * Looks up address suggestions for partly typed text through the map provider chosen in the taxi
 * service settings, and turns each provider's reply into a list of AddressPush entries. The
 * constructor picks the provider from the map type and starts the request through getQuery. The
 * reply comes back through onParse, which routes on the same map type to one parser per reply
 * format, or through onError. Every parser reports to the single OnRequestListener, using
 * onSuccess for a list, or onError with a ServerFails value and, for a nothing-found reply, a
 * place label that makePlacePoint builds from the two query strings kept at construction.
 */
package org.ta.easy.queries;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class IncompleteAddress extends OkAsyncQuery {
    private OnRequestListener mListener;
    /**
     * Set once a network error has been reported, so a later onParse reports a timeout instead of
     * parsing the body.
     */
    private boolean mTimeOut = false;
    private MapType mMapType;

    /**
     * The text typed so far (params[0]). It is sent to the provider and is also the base text for
     * makePlacePoint.
     */
    private String mIncompleteQueryParam;
    /**
     * The second constructor argument (params[1]). Only makePlacePoint uses it, to cut a leading
     * part off the typed text.
     */
    private String mPreviewQueryParam;

    /**
     * Expects at least two params: the typed text and the preview text. Without settings no
     * request is started and only the listener is kept.
     */
    public IncompleteAddress(TaxiServiceSettings settings, OnRequestListener listener, String... params) {
        mListener = listener;
        if (settings != null) {
            mIncompleteQueryParam = params[0];
            mPreviewQueryParam = params[1];
            mMapType = settings.getMapType();
            // YANDEX and GOOGLE_YANDEX share the Yandex request, and both OSM types use the
            // autocomplete call. Any other map type starts no request.
            switch (mMapType) {
                case VISICOM:
                    getQuery(new VisicomApi(settings.getMapKey(), TaxiService.getInstance().getId())
                            .getIncomplete(mIncompleteQueryParam));
                    break;
                case GOOGLE:
                    getQuery(new GoogleApi(settings.getMapKey())
                            .setLanguage(null)
                            .getIncomplete(mIncompleteQueryParam));
                    break;
                case YANDEX:
                case GOOGLE_YANDEX:
                    getQuery(new YandexApi(settings.getMapKey())
                            .setLanguage(null)
                            .getIncomplete(mIncompleteQueryParam));
                    break;
                case OSM:
                    getQuery(new OpenStreetApi(null)
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam));
                    break;
                case OSMCUSTOMTILE:
                    getQuery(new OpenStreetCustomApi("http://geocode.example:8071/nominatim")
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam));
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onParse(String response, int code) {
        // A null body, or a body that arrives after an earlier network error, is reported as
        // HTTP_TIMEOUT rather than parsed.
        if (!mTimeOut && response != null) {
            switch (mMapType) {
                case GOOGLE:
                    jsonGoogle(response);
                    break;
                case VISICOM:
                    jsonVisicom(response);
                    break;
                case GOOGLE_YANDEX:
                case YANDEX:
                    jsonYandex(response);
                    break;
                case OSMCUSTOMTILE:
                case OSM:
                    jsonNominatimMap(response);
                    break;
                default: break;
            }
        } else if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT, null);
    }

    @Override
    public void onError(IOException e, int code) {
        // Every IO failure is reported to the listener as HTTP_TIMEOUT, whatever the exception.
        mTimeOut = true;
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT, null);
    }

    /**
     * Parses a Google geocoding-style reply that has a status field and a results array. Each
     * result yields one entry with its own location. The city, street, house and postal code all
     * come from the first result's address_components, so every entry shares them.
     */
    private void jsonGoogle(String response) {
        List<AddressPush> results = new ArrayList<>();
        try {
            JSONObject jsonObjectMain = new JSONObject(response);
            String status = jsonObjectMain.getString("status");
            // ZERO_RESULTS is reported as NONE with the derived place label, as the other providers
            // report nothing found. Any other status besides OK returns without calling the listener.
            if (status.equalsIgnoreCase("ZERO_RESULTS") && mListener != null) mListener.onError(ServerFails.NONE, makePlacePoint());
            if (!status.equalsIgnoreCase("OK")) return;

            JSONArray jsonArrayResults = jsonObjectMain.getJSONArray("results");
            // Reads result 0 only. If the results array is empty, getJSONObject throws and the
            // catch below reports SERVER_ERROR.
            JSONArray addressComponents = jsonArrayResults.getJSONObject(0).getJSONArray("address_components");

            for (int i = 0; i < jsonArrayResults.length(); i++) {
                JSONObject jsonGeometry = jsonArrayResults.getJSONObject(i);
                jsonGeometry = jsonGeometry.getJSONObject("geometry");
                jsonGeometry = jsonGeometry.getJSONObject("location");
                double lat = jsonGeometry.getDouble("lat");
                double lng = jsonGeometry.getDouble("lng");
                AddressPush address = new AddressPush();
                // Every autocomplete parser here sets data type 2, while NearestPlaces sets 1 for
                // its entries.
                address.setDataType(2);
                address.setOneStr("");
                // The point label is the text derived from the typed query, not a name taken from
                // the reply.
                address.setPoint(makePlacePoint());
                address.setCity(findNameFromGoogleJson("locality", addressComponents));
                address.setStreet(findNameFromGoogleJson("route", addressComponents));
                address.setHouse(findNameFromGoogleJson("street_number", addressComponents));
                address.setPostalCode(findNameFromGoogleJson("postal_code", addressComponents));
                address.setLatitude(lat);
                address.setLongitude(lng);
                results.add(address);
                Log.i("autocomplete", "Google api: " + address.toString());
            }

            if (mListener != null) mListener.onSuccess(results);
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    /**
     * Handles Visicom replies that are either a FeatureCollection, giving one entry per feature,
     * or a single Feature, giving one entry. With no listener nothing is parsed. A reply without a
     * type field counts as nothing found, and any other type value produces no callback.
     */
    private void jsonVisicom(String response) {
        List<AddressPush> results = new ArrayList<>();
        if (mListener != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("type")) {
                    String type = jsonObject.getString("type");
                    if (type.equals("FeatureCollection")) {
                        JSONArray features = jsonObject.getJSONArray("features");
                        for (int i = 0; i < features.length(); i++) {
                            JSONObject featuresObject = features.getJSONObject(i);
                            results.add(getParseFeatureVisicom(featuresObject));
                        }
                        mListener.onSuccess(results);
                    } else if (type.equals("Feature")) {
                        results.add(getParseFeatureVisicom(jsonObject));
                        mListener.onSuccess(results);
                    }
                } else mListener.onError(ServerFails.NONE, makePlacePoint());
            } catch (JSONException e) {
                mListener.onError(ServerFails.SERVER_ERROR, null);
                Log.i(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds one entry from a Visicom feature, filling fields according to its categories value.
     * If the properties, geo_centroid or coordinates key is missing, JSONException is thrown, and
     * the caller turns it into SERVER_ERROR.
     */
    private AddressPush getParseFeatureVisicom(JSONObject featureObject) throws JSONException {
        AddressPush address = new AddressPush();
        address.setDataType(2);
        JSONObject properties = featureObject.getJSONObject("properties");
        JSONObject geoCentroid = featureObject.getJSONObject("geo_centroid");
        JSONArray coordinates = geoCentroid.getJSONArray("coordinates");
        // The centroid coordinates are ordered longitude first, then latitude, as in GeoJSON.
        address.setLongitude(coordinates.getDouble(0));
        address.setLatitude(coordinates.getDouble(1));
        String categories = properties.getString("categories");
        // getString throws when categories is absent. An empty value reports PARSE_FIELDS but
        // still returns the entry with only its coordinates set.
        if (categories != null && !categories.isEmpty()) {
            // Streets and districts: the street text joins type and name, so type "st." with name
            // "Main" gives "st. Main". The point label comes from the typed text.
            if (categories.equals("adr_street") || categories.equals("adm_district")) {
                if (!properties.isNull("settlement")) address.setCity(properties.getString("settlement"));
                if (!properties.isNull("type"))
                    address.setStreet(String.format("%s %s", properties.getString("type"), properties.getString("name")));
                if (!properties.isNull("country")) address.setCountry(properties.getString("country"));
                address.setPoint(makePlacePoint());
            } else if (categories.equals("adr_address")) {
                if (!properties.isNull("country")) address.setCountry(properties.getString("country"));
                if (!properties.isNull("settlement")) address.setCity(properties.getString("settlement"));
                if (!properties.isNull("street_type"))
                    address.setStreet(String.format("%s %s", properties.getString("street_type"), properties.getString("street")));
                if (!properties.isNull("name")) {
                    address.setHouse(properties.getString("name"));
                    address.setPoint(String.format("%s %s", properties.getString("street"), address.getHouse()));
                } else address.setPoint(properties.getString("street"));
            }
            else if (categories.equals("adr_street") || categories.equals("adr_address") || categories.equals("adm_district")) {
                // unreachable: these categories are handled above
            } else {
                // Any other category, such as a named place: the label is its name, and the
                // address string is split on a comma plus whitespace, so "Town, Main St, 5" gives
                // city "Town", street "Main St" and house "5".
                if (!properties.isNull("name")) address.setPoint(properties.getString("name"));
                if (!properties.isNull("address")) {
                    String[] areas = properties.getString("address").split(",\\s");
                    if (areas.length >= 1) address.setCity(areas[0]);
                    if (areas.length >= 2) address.setStreet(areas[1]);
                    if (areas.length >= 3) address.setHouse(areas[2]);
                }
            }
        } else mListener.onError(ServerFails.PARSE_FIELDS, null);

        return address;
    }

    /**
     * Derives a place label from the typed text. If the typed text lacks the preview text or has
     * no comma-space, the part of the preview before its first ", " is removed: preview "Town,
     * Main St" with typed "Town Mai" gives "Mai". Otherwise everything after the first comma-space
     * is kept: typed "Town, Main St 5" with that preview gives "Main St 5". The first branch
     * expects the preview to contain ", ".
     */
    private String makePlacePoint() {
        String query = mIncompleteQueryParam;
        if (!query.contains(mPreviewQueryParam) || !query.contains(", ")) {
            String strip = mPreviewQueryParam.substring(0, mPreviewQueryParam.indexOf(", "));
            return query.replace(strip, "").trim();
        } else {
            String[] words = query.split(",\\s", 2);
            return words[1].trim();
        }
    }

    /**
     * Returns the long_name of the component whose types list holds the given type. If several
     * match, the last one wins, and with no match the result is an empty string. A component that
     * cannot be read is skipped.
     */
    public static String findNameFromGoogleJson(String type, JSONArray jsonArray) {
        String result = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("long_name");
                JSONArray types = jsonObject.getJSONArray("types");

                for (int j = 0; j < types.length(); j++) {
                    if (types.getString(j).equals(type)) {
                        result = name;
                    }
                    Log.i("types", types.getString(j) + "|" + types.length() + "|");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Parses a Yandex geocoder reply: each featureMember with a GeoObject becomes one entry, whose
     * country, city, street and house come from the address Components by kind. A null response
     * object returns with no callback. An empty or absent featureMember list is reported as
     * nothing found.
     */
    private void jsonYandex(String response) {
        List<AddressPush> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.isNull("response")) return;
            JSONArray jsonArray = jsonObject
                                    .getJSONObject("response")
                                    .getJSONObject("GeoObjectCollection")
                                    .optJSONArray("featureMember");
            if (jsonArray == null || jsonArray.length() <= 0) mListener.onError(ServerFails.NONE, makePlacePoint());
            else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject itemObject = jsonArray.getJSONObject(i);

                    if (itemObject.has("GeoObject") && !itemObject.isNull("GeoObject")) {
                        JSONObject geoObject = itemObject.getJSONObject("GeoObject");
                        AddressPush address = new AddressPush();
                        address.setDataType(2);
                        address.setOneStr("");
                        // The label always comes from the typed text. Street and house are set
                        // only when their components are present.
                        address.setPoint(makePlacePoint());

                        if (geoObject.has("metaDataProperty") && !geoObject.isNull("metaDataProperty")) {
                            JSONObject metaDataProperty = geoObject.getJSONObject("metaDataProperty");

                            if (metaDataProperty.has("GeocoderMetaData") && !metaDataProperty.isNull("GeocoderMetaData")) {
                                JSONObject geocoderMetaData = metaDataProperty.getJSONObject("GeocoderMetaData");

                                if (geocoderMetaData.has("Address") && !geocoderMetaData.isNull("Address")) {
                                    JSONObject addressObject = geocoderMetaData.getJSONObject("Address");
                                    JSONArray components = addressObject.optJSONArray("Components");
                                    address.setCountry(yandexAddressByKind(components, "country"));
                                    address.setCity(yandexAddressByKind(components, "locality"));
                                    String street = yandexAddressByKind(components, "street");
                                    String house = yandexAddressByKind(components, "house");
                                    if (!street.isEmpty()) address.setStreet(street);
                                    if (!house.isEmpty()) address.setHouse(house);
                                }
                            }
                        }
                        if (geoObject.has("Point") && !geoObject.isNull("Point")) {
                            JSONObject point = geoObject.getJSONObject("Point");
                            // pos holds longitude then latitude, separated by one space, so "30.5
                            // 50.4" gives longitude 30.5 and latitude 50.4.
                            String[] coord = point.getString("pos").split(" ");
                            double lat = Double.parseDouble(coord[1]);
                            double lng = Double.parseDouble(coord[0]);
                            address.setLatitude(lat);
                            address.setLongitude(lng);
                        }

                        result.add(address);
                    }
                }
                if (mListener != null) mListener.onSuccess(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    /**
     * Returns the name of the first component whose kind matches, ignoring case, or an empty
     * string if none does. Unreadable components are skipped.
     */
    private String yandexAddressByKind(JSONArray components, String kind) {
        String result = "";
        // A reply without Components has no parts.
        for (int i = 0; components != null && i < components.length(); i++) {
            try {
                JSONObject component = components.getJSONObject(i);
                String name = component.getString("name");
                String kindComp = component.getString("kind");
                if (kindComp.equalsIgnoreCase(kind)) return name;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Parses a Nominatim-style search reply, a JSON array of places, into one entry per place. The
     * label is chosen in steps, each overriding the last: the makePlacePoint text, then the
     * address field named by the place's type, then the namedetails name, and finally the city if
     * the label is still empty. An empty array is reported as nothing found.
     */
    private void jsonNominatimMap(String response) {
        List<AddressPush> result = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    AddressPush address = new AddressPush();
                    address.setDataType(2);
                    address.setPoint(makePlacePoint());
                    JSONObject object = jsonArray.getJSONObject(i);

                    if (!object.isNull("place_id")) address.setPlaceId(object.optString("place_id", ""));
                    if (object.has("lat") && !object.isNull("lat") && object.has("lon") && !object.isNull("lon")) {
                        // The reply gives coordinates as strings, so they are read as text and
                        // converted to numbers.
                        double lat = Double.valueOf(object.optString("lat", "0"));
                        double lng = Double.valueOf(object.optString("lon", "0"));
                        address.setLatitude(lat);
                        address.setLongitude(lng);
                    }

                    String typePoint = object.optString("type");
                    if (object.has("address") && !object.isNull("address")) {
                        JSONObject addressObject = object.getJSONObject("address");
                        address.setPostalCode(addressObject.optString("postcode", ""));
                        address.setCountry(addressObject.optString("country", ""));

                        if (typePoint != null && !typePoint.isEmpty()) {
                            // The type names the address key that holds the place itself, so type
                            // "cafe" reads address.cafe as the label.
                            if (addressObject.has(typePoint) && !addressObject.isNull(typePoint)) {
                                address.setPoint(addressObject.optString(typePoint, ""));
                            }
                        }

                        // The city is taken from the first of city, village or town that is
                        // present. A non-empty suburb or county is appended after a slash, as in
                        // "Town / Suburb".
                        if (addressObject.has("city") && !addressObject.isNull("city")) {
                            String city = addressObject.optString("city", "");
                            String suburb = addressObject.optString("suburb", "");

                            if (suburb != null && !suburb.isEmpty())
                                address.setCity(String.format("%s / %s", city, suburb));
                            else address.setCity(city);

                        } else if (addressObject.has("village") && !addressObject.isNull("village")) {
                            String village = addressObject.optString("village", "");
                            String county = addressObject.optString("county", "");

                            if (county != null && !county.isEmpty())
                                address.setCity(String.format("%s / %s", village, county));
                            else address.setCity(village);

                        } else if (addressObject.has("town") && !addressObject.isNull("town")) {
                            String town = addressObject.optString("town", "");
                            String county = addressObject.optString("county", "");

                            if (county != null && !county.isEmpty())
                                address.setCity(String.format("%s / %s", town, county));
                            else address.setCity(town);
                        }

                        String road = addressObject.optString("road", "");
                        String house = addressObject.optString("house_number", "");

                        // With both road and house, the one-line form is "road, house", such as
                        // "Main St, 5". Otherwise it is the road alone, which may be empty.
                        if (road != null && !road.isEmpty() && house != null && !house.isEmpty()) {
                            address.setStreet(road);
                            address.setHouse(house);
                            address.setOneStr(String.format("%s, %s", road, house));

                        } else {
                            address.setStreet(road);
                            address.setOneStr(road);
                        }
                    }

                    if (object.has("namedetails") && !object.isNull("namedetails")) {
                        JSONObject nameObject = object.getJSONObject("namedetails");
                        // This overrides the earlier label even with an empty string when
                        // namedetails has no name; the check below then falls back to the city.
                        address.setPoint(nameObject.optString("name", ""));
                    }

                    if (address.getPoint().isEmpty()) address.setPoint(address.getCity());
                    result.add(address);
                }

                if (mListener != null) mListener.onSuccess(result);
            } else if (mListener != null) mListener.onError(ServerFails.NONE, makePlacePoint());
        } catch (JSONException e) {
            Log.e(TAG, "Error: " + e.getMessage());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR, null);
        }
    }

    /**
     * onSuccess gets the parsed entries. onError gets a ServerFails value, plus the label derived
     * from the typed text for NONE, and null otherwise.
     */
    public interface OnRequestListener {
        void onSuccess(List<AddressPush> data);
        void onError(ServerFails error, String placePoint);
    }
}
