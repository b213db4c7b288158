/*
 * Builds an address-autocomplete request for the typed text, picks the provider endpoint from the
 * taxi service settings, and turns that provider's JSON reply into a list of AddressPush entries
 * for a listener. The constructor chooses the URL and starts it through getQuery from
 * OkAsyncQuery. onParse later branches on the same two fields the constructor set, mServicePlaces
 * and mType, so each reply goes to the parser for the endpoint that was queried. Every entry the
 * parsers build carries data type 2, and each reply ends in onSuccess with the list or onError
 * with a ServerFails code. A network failure sets mTimeOut, which turns any later onParse into a
 * timeout report.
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
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class AutoCompleteAddress extends OkAsyncQuery {

    /**
     * Receives the parsed list or the failure code. Most reporting paths check it for null, but
     * the Google status errors and the empty-categories case in parseFeature call it directly.
     */
    private OnAutoCompleteListener mListener;

    /**
     * Set only by onError. Once true, onParse reports HTTP_TIMEOUT instead of parsing whatever
     * text arrives.
     */
    private boolean mTimeOut = false;

    /**
     * Chosen in the constructor and read again in onParse to pick the parser. It stays null when
     * the constructor returns early, and then no request is sent.
     */
    private MapType mType;
    /**
     * When true, the taxi service's own autocomplete is used whatever the map type is. onParse
     * checks it before mType, in the same order as the constructor.
     */
    private boolean mServicePlaces = false;


    /**
     * The listener is stored before the guard, so it is kept even when a missing service, missing
     * settings, or null or empty text leaves the query unsent and no callback ever fires.
     */
    public AutoCompleteAddress(String text, TaxiServiceSettings settings, OnAutoCompleteListener listener) {
        mListener = listener;
        TaxiService service = TaxiService.getInstance();
        if (service == null || settings == null || text == null || text.isEmpty())
            return;

        mType = settings.getMapType();

        mServicePlaces = settings.isServiceAutoComplete();

        // Service autocomplete takes priority. The map-type switch is consulted only when the
        // settings disable it.
        if (mServicePlaces)
            getQuery(requestTaxiService(service, text));
        else {
            switch (mType) {
                case GOOGLE:
                    // Google is queried with the map key from the settings and a null language.
                    getQuery(new GoogleApi(settings.getMapKey()).setLanguage(null).getAutocomplete(text));
                    break;
                case VISICOM:
                    // Visicom needs both the map key and the taxi service id.
                    getQuery(new VisicomApi(settings.getMapKey(), service.getId()).getAutocomplete(text));
                    break;
                case GOOGLE_YANDEX:
                case YANDEX:
                    // These map types use the taxi service endpoint, and onParse reads its reply.
                    getQuery(requestTaxiService(service, text));
                    break;
                case OSM:
                    // OSM uses its default base, passed as null, and the reply is read by
                    // jsonNominatimMap.
                    getQuery(new OpenStreetApi(null).setLanguage(null).getAutocomplete(text));
                    break;
                case OSMCUSTOMTILE:
                    // Custom-tile maps query a Nominatim endpoint at a fixed base URL. The reply
                    // has the same shape as OSM's and is read by the same parser.
                    getQuery(new OpenStreetCustomApi("http://geocode.example:8077/nominatim/").setLanguage(null).getAutocomplete(text));
                    break;
            }
        }
    }

    /**
     * Sends only the text after the first comma, trimmed. For "Kyiv, Main St 5", indexOf gives 4,
     * so pos is 5 and the input becomes "Main St 5". With no comma, indexOf gives -1, pos is 0,
     * and the whole text is sent. The service URI also carries the client's code and phone from
     * ClientModel and the taxi id.
     */
    private String requestTaxiService(TaxiService service, String text) {
        int pos = text.indexOf(',') + 1;
        text = text.substring(pos, text.length()).trim();
        return service.getServiceUri()
                .appendQueryParameter("command", "autocomplete")
                .appendQueryParameter("input", text)
                .appendQueryParameter("code", ClientModel.getInstance().getCode())
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .build().toString();
    }

    @Override
    public void onParse(String json, int responseCode) {
        // A null body is treated like a timeout, and so is any reply that arrives after onError
        // has fired.
        if (mTimeOut || json == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        if (mServicePlaces) {
            jsonTaxiService(json);
            return;
        }


        // The case groups mirror the constructor. Both Yandex types went to the taxi service
        // endpoint, and both OSM types went to a Nominatim endpoint.
        switch (mType) {
            case GOOGLE:
                jsonGoogle(json);
                break;
            case VISICOM:
                jsonVisicom(json);
                break;
            case GOOGLE_YANDEX:
            case YANDEX:
                jsonTaxiService(json);
                break;
            case OSM:
            case OSMCUSTOMTILE:
                jsonNominatimMap(json);
                break;

        }

    }

    @Override
    public void onError(IOException ex, int responseCode) {
        // Recording the failure makes a later onParse for this query report a timeout rather than
        // parse.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);

    }

    /**
     * A "FeatureCollection" yields one entry per feature, and a single "Feature" yields a
     * one-element list. Any other type value produces no callback at all, and a missing type
     * reports NONE. All parsing sits inside the listener check, so with no listener nothing is
     * parsed. A JSONException from any one feature discards the whole list and reports
     * SERVER_ERROR.
     */
    private void jsonVisicom(String json) {
        List<AddressPush> pushTable = new ArrayList<>();
        try {
            JSONObject responseJson = new JSONObject(json);
            if (mListener != null) {
                if (responseJson.has("type")) {
                    String typeField = responseJson.getString("type");
                    if (typeField.equals("FeatureCollection")) {
                        JSONArray collectionFeatures = responseJson.getJSONArray("features");
                        for (int i = 0; i < collectionFeatures.length(); i++) {
                            JSONObject feature = collectionFeatures.getJSONObject(i);
                            pushTable.add(parseFeature(feature));
                        }
                        mListener.onSuccess(pushTable);
                    } else if (typeField.equals("Feature")) {
                        pushTable.add(parseFeature(responseJson));
                        mListener.onSuccess(pushTable);
                    }
                } else
                    mListener.onError(ServerFails.NONE);
            }

        } catch (JSONException ex) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
            Log.i(TAG, ex.getMessage());
        }

    }

    /**
     * Builds one entry from a Visicom feature. properties and geo_centroid are required, and the
     * centroid's coordinates are read in [longitude, latitude] order. The categories value decides
     * which properties fill city, street, house and point.
     */
    private AddressPush parseFeature(JSONObject feature) throws JSONException {
        AddressPush data = new AddressPush();
        data.setDataType(2);

        JSONObject properties = feature.getJSONObject("properties");
        JSONObject geoCentroid = feature.getJSONObject("geo_centroid");
        JSONArray coordinates = geoCentroid.getJSONArray("coordinates");
        data.setLongitude(coordinates.getDouble(0));
        data.setLatitude(coordinates.getDouble(1));
        String categories = properties.getString("categories");

        //--- set region and city depends on categories ---\\
        if (categories != null && !categories.isEmpty()) {
            // For streets and districts the street is "type name". For type "vul." and name
            // "Shevchenka" that gives "vul. Shevchenka", and the point is set to the same text.
            if (categories.equals("adr_street") || categories.equals("adm_district")) {
                if (!properties.isNull("country"))
                    data.setCountry(properties.getString("country"));

                if (!properties.isNull("settlement"))
                    data.setCity(properties.getString("settlement"));

                // name is read with getString, so a feature that has a type but no name throws and
                // fails the whole reply.
                if (!properties.isNull("type"))
                    data.setStreet(String.format("%s %s", properties.getString("type"), properties.getString("name")));

                data.setPoint(data.getStreet());

            } else if (categories.equals("adr_address")) {
                if (!properties.isNull("country"))
                    data.setCountry(properties.getString("country"));

                if (!properties.isNull("settlement"))
                    data.setCity(properties.getString("settlement"));

                // For a building the street is "street_type street". The point uses the bare
                // street plus the house taken from name, so street "Shevchenka" and name "12" give
                // the point "Shevchenka 12".
                if (!properties.isNull("street_type"))
                    data.setStreet(String.format("%s %s", properties.getString("street_type"), properties.getString("street")));

                if (!properties.isNull("name")) {
                    data.setHouse(properties.getString("name"));
                    data.setPoint(String.format("%s %s", properties.getString("street"), data.getHouse()));
                } else
                    data.setPoint(properties.getString("street"));

            } else if (!categories.equals("adr_street") && !categories.equals("adr_address") && !categories.equals("adm_district")) {
                //--- set PointField ---\\
                if (!properties.isNull("name"))
                    data.setPoint(properties.getString("name"));

                //--- set addressString elements ---\\
                if (!properties.isNull("address")) {
                    String addressString = properties.getString("address");
                    // Splits on a comma followed by one whitespace character and fills fields by
                    // position. "Kyiv, Khreshchatyk, 22" gives city Kyiv, street Khreshchatyk and
                    // house 22. Any parts after the third are ignored.
                    String[] addressArray = addressString.split(",\\s");
                    if (addressArray.length >= 1)
                        data.setCity(addressArray[0].trim());

                    if (addressArray.length >= 2)
                        data.setStreet(addressArray[1].trim());

                    if (addressArray.length >= 3)
                        data.setHouse(addressArray[2].trim());
                }
            }

        } else {
            // An empty categories value reports PARSE_FIELDS, yet the entry is still returned, and
            // jsonVisicom adds it and may also call onSuccess.
            mListener.onError(ServerFails.PARSE_FIELDS);
            return data;
        }
        return data;
    }

    /**
     * Reads a Google Places autocomplete reply. The status "ZERO_RESULTS" and any status other
     * than "OK" end in onError before predictions are touched.
     */
    private void jsonGoogle(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.getString("status").equals("ZERO_RESULTS"))
                mListener.onError(ServerFails.ZERO_RESULTS);
            else if (!jsonObject.getString("status").equals("OK"))
                mListener.onError(ServerFails.SERVER_ERROR);
            else {
                List<AddressPush> addrArrayList = new ArrayList<>();
                JSONArray jsonArray = jsonObject.getJSONArray("predictions");

                for (int i = 0; i < jsonArray.length(); i++) {
                    AddressPush adr = new AddressPush();
                    adr.setDataType(2);

                    JSONObject jsonResponse = jsonArray.getJSONObject(i);

                    if (!jsonResponse.isNull("place_id"))
                        adr.setPlaceId(jsonResponse.getString("place_id"));

                    // A prediction typed as premise, subpremise or establishment is treated as a
                    // building or place and is built from its terms. Any other prediction is built
                    // from structured_formatting.
                    JSONArray jsonArrayTypes = jsonResponse.getJSONArray("types");
                    boolean premise = false;

                    for (int iex = 0; iex < jsonArrayTypes.length(); iex++) {
                        String value = jsonArrayTypes.getString(iex);
                        if (value.equalsIgnoreCase("premise") || value.equalsIgnoreCase("subpremise") || value
                                .equalsIgnoreCase("establishment")) {
                            premise = true;
                            break;
                        }
                    }
                    // Both objects are fetched for every prediction even though only one branch
                    // uses each. If either is missing, a JSONException fails the whole list.
                    JSONObject jsonObjectInfoAddress = jsonResponse.getJSONObject("structured_formatting");
                    JSONArray jsonArrayInfoAddress = jsonResponse.getJSONArray("terms");

                    // Terms are used by position. Term 0 becomes oneStr, term 1 is put in front of
                    // it, and terms 2 to 4 are joined into street. For terms ["Cafe", "Main St",
                    // "Kyiv", "Ukraine"], oneStr is "Main St, Cafe" and street is "Kyiv, Ukraine".
                    // Terms after index 4 are dropped.
                    if (premise) {
                        for (int iex = 0; iex < jsonArrayInfoAddress.length(); iex++) {
                            JSONObject jsonObjectInfoStr = jsonArrayInfoAddress.getJSONObject(iex);
                            switch (iex) {
                                case 0:
                                    adr.setOneStr(jsonObjectInfoStr.getString("value"));
                                    break;
                                case 1:
                                    adr.setOneStr(String.format("%s, %s", jsonObjectInfoStr.getString("value"), adr.getOneStr()));
                                    break;
                                case 2:
                                    adr.setStreet(jsonObjectInfoStr.getString("value"));
                                    break;
                                case 3:
                                    adr.setStreet(String.format("%s, %s", adr.getStreet(), jsonObjectInfoStr.getString("value")));
                                    break;
                                case 4:
                                    adr.setStreet(String.format("%s, %s", adr.getStreet(), jsonObjectInfoStr.getString("value")));
                            }
                        }

                    } else {
                        // Each field is copied only when present and not null, so a missing
                        // secondary_text leaves the street unset.
                        if (jsonObjectInfoAddress.has("main_text") && !jsonObjectInfoAddress.isNull("main_text"))
                            adr.setOneStr(jsonObjectInfoAddress.getString("main_text"));


                        if (jsonObjectInfoAddress.has("secondary_text") && !jsonObjectInfoAddress
                                .isNull("secondary_text"))
                            adr.setStreet(jsonObjectInfoAddress.getString("secondary_text"));

                    }
                    addrArrayList.add(adr);
                }

                if (mListener != null)
                    mListener.onSuccess(addrArrayList);

            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Reads a GeoJSON FeatureCollection. Each feature's name goes to street and its description to
     * oneStr, and coordinates are read as [lng, lat], with 0 for any missing value. A top-level
     * type other than FeatureCollection reports ZERO_RESULTS.
     */
    private void jsonYandex(String json) {
        List<AddressPush> pushTable = new ArrayList<>();
        try {
            JSONObject responseJson = new JSONObject(json);
            String typeField = responseJson.getString("type");
            if (!typeField.equals("FeatureCollection")) {
                mListener.onError(ServerFails.ZERO_RESULTS);
                return;
            }
            JSONArray features = responseJson.getJSONArray("features");
            // An empty features array reports ZERO_RESULTS rather than calling onSuccess with an
            // empty list.
            if (features != null && features.length() > 0) {
                for (int i = 0; i < features.length(); i++) {
                    AddressPush data = new AddressPush();
                    data.setDataType(2);
                    JSONObject featureJson = features.getJSONObject(i);
                    if (featureJson.has("properties") && !featureJson.isNull("properties")) {
                        JSONObject propertiesJson = featureJson.getJSONObject("properties");
                        data.setStreet(propertiesJson.optString("name"));
                        data.setOneStr(propertiesJson.optString("description"));
                    }
                    if (featureJson.has("geometry") && !featureJson.isNull("geometry")) {
                        JSONObject geometryJson = featureJson.getJSONObject("geometry");
                        JSONArray coordinates = geometryJson.getJSONArray("coordinates");
                        double lng = coordinates.optDouble(0, 0);
                        double lat = coordinates.optDouble(1, 0);
                        data.setLongitude(lng);
                        data.setLatitude(lat);
                    }
                    pushTable.add(data);
                }
                if (mListener != null)
                    mListener.onSuccess(pushTable);

            } else if (mListener != null)
                mListener.onError(ServerFails.ZERO_RESULTS);
        } catch (JSONException ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Reads a Nominatim search reply, a top-level JSON array of places. An empty array reports
     * ZERO_RESULTS, and a body that is not an array reports SERVER_ERROR through the
     * JSONException.
     */
    private void jsonNominatimMap(String json) {
        List<AddressPush> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    AddressPush data = new AddressPush();
                    data.setDataType(2);
                    JSONObject featuresJson = array.getJSONObject(i);
                    if (!featuresJson.isNull("place_id")) {
                        data.setPlaceId(featuresJson.optString("place_id", ""));
                    }
                    if (featuresJson.has("lat") && !featuresJson.isNull("lat") && featuresJson.has("lon") && !featuresJson.isNull("lon")) {
                        // Nominatim sends lat and lon as strings, so they are read as text and
                        // converted. The "0" default applies only if optString cannot find the
                        // key.
                        double lat = Double.valueOf(featuresJson.optString("lat", "0"));
                        double lon = Double.valueOf(featuresJson.optString("lon", "0"));
                        data.setLatitude(lat);
                        data.setLongitude(lon);
                    }
                    String type = featuresJson.optString("type");

                    if (featuresJson.has("address") && !featuresJson.isNull("address")) {
                        JSONObject addressJson = featuresJson.getJSONObject("address");
                        String postCode = addressJson.optString("postcode", "");
                        String country = addressJson.optString("country", "");
                        data.setPostalCode(postCode);
                        data.setCountry(country);

                        // The place's type names the address key that holds its own name. Type
                        // "cafe" with address.cafe "Blue Cup" sets the point to "Blue Cup".
                        if (type != null && !type.isEmpty()) {
                            if (addressJson.has(type) && !addressJson.isNull(type)) {
                                data.setPoint(addressJson.optString(type, ""));
                            }
                        }
                        // City is tried first, then village, then town. City is paired with its
                        // suburb and the other two with their county, so city "Lviv" with suburb
                        // "Sykhiv" becomes "Lviv / Sykhiv".
                        if (addressJson.has("city") && !addressJson.isNull("city")) {
                            String city = addressJson.optString("city", "");
                            String suburb = addressJson.optString("suburb", "");
                            if (suburb != null && !suburb.isEmpty())
                                city = String.format("%s / %s", city, suburb);
                            data.setCity(city);
                        } else if (addressJson.has("village") && !addressJson.isNull("village")) {
                            String village = addressJson.optString("village", "");
                            String county = addressJson.optString("county", "");
                            if (county != null && !county.isEmpty())
                                village = String.format("%s / %s", village, county);
                            data.setCity(village);
                        } else if (addressJson.has("town") && !addressJson.isNull("town")) {
                            String village = addressJson.optString("town", "");
                            String county = addressJson.optString("county", "");
                            if (county != null && !county.isEmpty())
                                village = String.format("%s / %s", village, county);
                            data.setCity(village);
                        }

                        String road = addressJson.optString("road", "");
                        String houseNumber = addressJson.optString("house_number", "");
                        // Only when both road and house number are present does oneStr become
                        // "road, house", for example "Main St, 5". Otherwise the road alone,
                        // possibly empty, is used for both street and oneStr.
                        if (road != null && !road.isEmpty() && houseNumber != null && !houseNumber.isEmpty()) {
                            data.setStreet(road);
                            data.setHouse(houseNumber);
                            data.setOneStr(String.format("%s, %s", road, houseNumber));
                        } else {
                            data.setStreet(road);
                            data.setOneStr(road);
                        }
                    }
                    // namedetails overrides the point taken from the type key. An entry without a
                    // name there resets the point to an empty string.
                    if (featuresJson.has("namedetails") && !featuresJson.isNull("namedetails")) {
                        JSONObject nameJson = featuresJson.getJSONObject("namedetails");
                        data.setPoint(nameJson.optString("name", ""));
                    }
                    // An entry left without a point name shows its city instead.
                    if (data.getPoint().isEmpty())
                        data.setPoint(data.getCity());
                    result.add(data);
                }
                if (mListener != null)
                    mListener.onSuccess(result);

            } else {
                if (mListener != null)
                    mListener.onError(ServerFails.ZERO_RESULTS);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Reads the taxi service reply. A missing or null "autocomplete" array reports SERVER_ERROR,
     * and an empty one reports ZERO_RESULTS.
     */
    private void jsonTaxiService(String json) {
        List<AddressPush> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("autocomplete") && !jsonObject.isNull("autocomplete")) {
                JSONArray jsonArray = jsonObject.getJSONArray("autocomplete");
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AddressPush data = new AddressPush();
                        data.setDataType(2);
                        JSONObject autoObject = jsonArray.getJSONObject(i);
                        // kind decides how an item is shown. Kinds 1 and 2 are named points with
                        // coordinates, which default to 0 when absent. Kind 0, also used when kind
                        // is missing, is a street name in oneStr. Any other kind is still added,
                        // carrying only its data type.
                        int kind = autoObject.optInt("kind", 0);
                        switch (kind) {
                            case 1:
                            case 2:
                                String point = autoObject.optString("name", "");
                                double lat = autoObject.optDouble("lat", 0);
                                double lng = autoObject.optDouble("lng", 0);
                                data.setPoint(point);
                                data.setLatitude(lat);
                                data.setLongitude(lng);
                                break;
                            case 0:
                                data.setOneStr(autoObject.optString("name", ""));
                                break;
                        }
                        result.add(data);
                    }
                    if (mListener != null)
                        mListener.onSuccess(result);
                } else {
                    if (mListener != null)
                        mListener.onError(ServerFails.ZERO_RESULTS);
                }

            } else {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    /**
     * Receives the outcome of one query. onSuccess gets the parsed entries, and onError gets the
     * ServerFails code chosen by the parser or by the network error handler.
     */
    public interface OnAutoCompleteListener {
        void onSuccess(List<AddressPush> adrTable);

        void onError(ServerFails error);
    }
}
