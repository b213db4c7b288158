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
    private boolean mTimeOut = false;
    private LatLng mLatLng;
    private MapType mapType;

    public interface GeoCodingListener {
        void onSuccess(AddressPush address);

        void onEmpty(AddressPush address);

        void onError(ServerFails errorID);
    }

    /**
     * The request is sent from the constructor, so the listener must be passed in here; mapType is
     * kept so that onParse picks the parser matching the provider that was actually queried.
     */
    public GeoCoding(LatLng latLng, GeoCodingListener listener) {
        mListener = listener;
        mLatLng = latLng;
        Options options = new Options(TaxiService.getInstance(), ClientModel.getInstance());
        TaxiServiceSettings settings = options.getService().getSettings();
        mapType = settings.getMapType();
        switch (mapType) {
            case VISICOM: {
                VisicomApi api = new VisicomApi(settings.getMapKey(), options.getService().getId());
                getQuery(api.getGeoCode(mLatLng));
                break;
            }
            // GOOGLE_YANDEX reverse-geocodes through Yandex, so its response goes to jsonYandex.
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
            // Any map type not listed above is geocoded through Google.
            default: {
                GoogleApi api = new GoogleApi(settings.getMapKey());
                api.setLanguage(options.getService().getCountryCode());
                getQuery(api.getGeoCode(mLatLng));
                break;
            }
        }
    }

    @Override
    public void onParse(String response, int requestCode) {
        // A null body, or a body arriving after onError has set mTimeOut, is reported as
        // HTTP_TIMEOUT instead of being parsed.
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
                default:
                    break;
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException e, int requestCode) {
        // This flag makes any later onParse report a timeout instead of parsing a response.
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Parses a Visicom reverse-geocode object. With "properties" present, onSuccess is called with
     * whichever of city, street, house, distance and centroid are non-null. Without it, onEmpty is
     * called with the requested point.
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

                // The street is set only when both the type and the name are present. For example,
                // type "st." and name "Main" give "st. Main".
                if (!jsProperties.isNull("street") && !jsProperties.isNull("street_type"))
                    address.setStreet(jsProperties.getString("street_type") + " " + jsProperties.getString("street"));

                if (!jsProperties.isNull("name"))
                address.setHouse(jsProperties.getString("name"));
                
                if (!jsProperties.isNull("dist_meters"))
                    address.setDistanceToPoint(jsProperties.getInt("dist_meters"));

                if (!json.isNull("geo_centroid") && !json.isNull("geo_centroid")) {
                    JSONObject jsGeo_centroid = json.getJSONObject("geo_centroid");
                    if (!jsGeo_centroid.isNull("coordinates")) {
                        JSONArray jsCoordinates = jsGeo_centroid.getJSONArray("coordinates");
                        // The centroid coordinates are in GeoJSON order, longitude first: [30.5,
                        // 50.4] gives longitude 30.5 and latitude 50.4.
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
            e.printStackTrace();
            Log.e(TAG, "" + e.getMessage());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Parses a Google reverse-geocode response using only the first result. Coordinates are those
     * of the requested point, not the result's geometry.
     */
    private void jsonGoogle(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            // Any status other than "OK", including ZERO_RESULTS, is reported as SERVER_ERROR, not
            // onEmpty.
            if (!status.equals("OK")) {
                if (mListener != null) {
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
                return;
            }
            JSONArray results = json.getJSONArray("results");
            JSONArray address_components = results.getJSONObject(0).getJSONArray("address_components");

            AddressPush address = new AddressPush();
            address.setDataType(4);
            address.setOneStr("");
            address.setCountry(googleAddressByKind(address_components, "country"));
            address.setCity(googleAddressByKind(address_components, "locality"));
            String s_route = googleAddressByKind(address_components, "route");
            String s_number = googleAddressByKind(address_components, "street_number");
            // googleAddressByKind returns "" rather than null. An empty route falls back to the
            // sublocality name as the street, and then no house is set.
            if (s_route != null && !s_route.isEmpty() || s_route.equalsIgnoreCase("Unnamed Road")) {
                address.setStreet(s_route);
                if (s_number != null && !s_number.isEmpty()) {
                    address.setHouse(s_number);
                }
            } else {
                address.setStreet(googleAddressByKind(address_components, "sublocality"));
            }
            address.setPostalCode(googleAddressByKind(address_components, "postal_code"));

            address.setLatitude(mLatLng.latitude);
            address.setLongitude(mLatLng.longitude);
            // A street of "Unnamed Road" is treated as no address: it is cleared and onEmpty is
            // called.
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
                boolean clear;
                address.setDataType(4);
                address.setOneStr("");
                address.setCountry(jsOSMAddress.optString("country", ""));
                String s_road = jsOSMAddress.optString("road", "");
                String s_number = jsOSMAddress.optString("house_number", "");

                // The city is the first of city, town, state or village that is present. It is
                // paired with suburb (city and state) or county (town and village) as "A / B" when
                // that part is non-empty, otherwise it is used alone. If none is present, the city
                // is left unset.
                if (jsOSMAddress.has("city") && !jsOSMAddress.isNull("city")) {
                    String s_city = jsOSMAddress.optString("city", "");
                    String s_sity = jsOSMAddress.optString("suburb", "");
                    if (s_sity == null || s_sity.isEmpty()) {
                        address.setCity(s_city);
                    } else {
                        address.setCity(String.format("%s / %s", s_city, s_sity));
                    }
                } else if (jsOSMAddress.has("town") && !jsOSMAddress.isNull("town")) {
                    String s_city = jsOSMAddress.optString("town", "");
                    String s_sity = jsOSMAddress.optString("county", "");
                    if (s_sity != null && !s_sity.isEmpty()) {
                        address.setCity(String.format("%s / %s", s_city, s_sity));
                    }
                    else
                        address.setCity(s_city);
                } else if (jsOSMAddress.has("state") && !jsOSMAddress.isNull("state")) {
                    String s_city = jsOSMAddress.optString("state", "");
                    String s_sity = jsOSMAddress.optString("suburb", "");
                    if (s_sity == null || s_sity.isEmpty()) {
                        address.setCity(s_city);
                    } else {
                        address.setCity(String.format("%s / %s", s_city, s_sity));
                    }
                } else if (jsOSMAddress.has("village") && !jsOSMAddress.isNull("village")) {
                    String s_city = jsOSMAddress.optString("village", "");
                    String s_sity = jsOSMAddress.optString("county", "");
                    if (s_sity == null || s_sity.isEmpty()) {
                        address.setCity(s_city);
                    } else {
                        address.setCity(String.format("%s / %s", s_city, s_sity));
                    }
                }

                // The road is always stored. The house number is stored only when both road and
                // number are non-empty.
                if (s_road == null || s_road.isEmpty() || s_number == null || s_number.isEmpty()) {
                    address.setStreet(s_road);
                } else {
                    address.setStreet(s_road);
                    address.setHouse(s_number);
                }
                address.setPostalCode(jsOSMAddress.optString("postcode", ""));

                address.setLatitude(mLatLng.latitude);
                address.setLongitude(mLatLng.longitude);

                // An empty road counts as no address: onEmpty is called with the street cleared.
                clear = s_road == null || s_road.isEmpty();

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
            if (json.isNull("response"))
                return;

            AddressPush address = new AddressPush();
            address.setDataType(4);
            address.setOneStr("");
            JSONObject jsResponse = json.getJSONObject("response");
            JSONObject jsGeoObjectCollection = jsResponse.getJSONObject("GeoObjectCollection");
            JSONArray jsFeatureMember = jsGeoObjectCollection.optJSONArray("featureMember");
            if (jsFeatureMember != null && jsFeatureMember.length() > 0) {
                for (int i = 0; i < jsFeatureMember.length(); i++) {
                    JSONObject jsMember = jsFeatureMember.getJSONObject(i);
                    if (jsMember.has("GeoObject") && !jsMember.isNull("GeoObject")) {
                        double lat = mLatLng.latitude, lon = mLatLng.longitude;
                        boolean isStreet = false;
                        JSONObject jsGeoObject = jsMember.getJSONObject("GeoObject");
                        if (jsGeoObject.has("metaDataProperty") && !jsGeoObject.isNull("metaDataProperty")) {
                            JSONObject jsMDProperty = jsGeoObject.getJSONObject("metaDataProperty");
                            if (jsMDProperty.has("GeocoderMetaData") && !jsMDProperty.isNull("GeocoderMetaData")) {
                                JSONObject jsGeoMeta = jsMDProperty.getJSONObject("GeocoderMetaData");
                                String s_kind = jsGeoMeta.getString("kind");
                                // Only "street" and "house" kinds count as a street-level hit.
                                // Otherwise a "district" component, if present, is used as the
                                // street and also counts as a hit.
                                isStreet = s_kind.equalsIgnoreCase("street") ||
                                        s_kind.equalsIgnoreCase("house");

                                if (jsGeoMeta.has("Address") && !jsGeoMeta.isNull("Address")) {
                                    JSONObject jsAddress = jsGeoMeta.getJSONObject("Address");
                                    JSONArray jsComponents = jsAddress.optJSONArray("Components");
                                    address.setCountry(yandexAddressByKind(jsComponents, "country"));
                                    address.setCity(yandexAddressByKind(jsComponents, "locality"));
                                    String street = yandexAddressByKind(jsComponents, "street");
                                    String house = yandexAddressByKind(jsComponents, "house");
                                    if (isStreet) {
                                        if (!street.isEmpty()) {
                                            address.setStreet(street);
                                        }
                                        if (!house.isEmpty()) {
                                            address.setHouse(house);
                                        }
                                    } else {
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
                            String s_coordinates = jsPoint.getString("pos");
                            // "pos" is "longitude latitude" separated by a space: "30.52 50.45"
                            // gives longitude 30.52 and latitude 50.45. Without a Point the
                            // requested coordinates are kept.
                            String[] s_latlng = s_coordinates.split(" ");
                            lat = Double.parseDouble(s_latlng[1]);
                            lon = Double.parseDouble(s_latlng[0]);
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
        // The first component whose kind matches, ignoring case, wins. A component without "name"
        // or "kind" is skipped.
        String s_address = "";
        // A reply without Components has no parts.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                String address = object.getString("name");
                String kind = object.getString("kind");
                if (kind.equalsIgnoreCase(value)) {
                    s_address = address;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s_address;
    }

    /**
     * Returns the long_name of the last component having any of the given types, because the break
     * leaves only the loop over values. Returns "" when nothing matches. Components missing
     * long_name or types are skipped.
     */
    private String googleAddressByKind(JSONArray array, String... values) {
        String s_address = "";
        for (int i = 0; i < array.length(); i++) {
            JSONObject object;
            try {
                object = array.getJSONObject(i);
                String address = object.getString("long_name");
                JSONArray type = object.getJSONArray("types");
                for (int y = 0; y < type.length(); y++) {
                    for (String value : values) {
                        if (type.getString(y).equals(value)) {
                            s_address = address;
                            break;
                        }
                    }
                    Log.i("types", type.getString(y) + "|" + type.length() + "|");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s_address;
    }
}
