/*
 * Fetches places near a coordinate and turns the reply into AddressPush entries for an
 * OnNearestPlacesListen. The constructor chooses the source: the taxi service's own nearest
 * command when service autocomplete is on or the map type has no search of its own here, otherwise
 * a Google or Visicom nearby search. It then starts the request through getQuery. onParse routes
 * the reply to the parser for that same choice, using the flags set in the constructor. A network
 * error sets mTimeOut, after which the parsers report HTTP_TIMEOUT instead of results.
 */
package org.ta.easy.queries;

import com.google.android.gms.maps.model.LatLng;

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
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class NearestPlaces extends OkAsyncQuery{
    private boolean mTimeOut = false;
    /**
     * True when the settings ask for service autocomplete. It then decides both the request and
     * the parser, and mMapType is left unset.
     */
    private boolean mServicePlaces = false;
    private OnNearestPlacesListen mListener;
    private MapType mMapType;

    /**
     * A null coordinate is replaced by 0,0. Without a taxi service instance or settings, no
     * request is started.
     */
    public NearestPlaces(TaxiServiceSettings settings, LatLng latLng, OnNearestPlacesListen listener) {
        mListener = listener;
        if (latLng == null) latLng = new LatLng(0, 0);

        TaxiService service = TaxiService.getInstance();
        if (service != null && settings != null) {
            mServicePlaces = settings.isServiceAutoComplete();
            if (mServicePlaces) getQuery(getTaxiServiceUrl(service, latLng));
            else {
                mMapType = settings.getMapType();
                switch (mMapType) {
                    // These map types have no nearby search of their own here, so they use the
                    // taxi service command.
                    case OSM:
                    case OSMCUSTOMTILE:
                    case YANDEX:
                    case GOOGLE_YANDEX:
                        getQuery(getTaxiServiceUrl(service, latLng));
                        break;
                    case GOOGLE:
                        getQuery(new GoogleApi(settings.getMapKey())
                                .setLanguage(service.getCountryCode())
                                .getNearBySearch(latLng));
                        break;
                    case VISICOM:
                        getQuery(new VisicomApi(settings.getMapKey(), service.getId()).getNearBySearch(latLng));
                        break;
                    default: break;
                }
            }
        }
    }

    @Override
    public void onParse(String response, int code) {
        if (mServicePlaces) getJsonTaxiService(response);
        else {
            switch (mMapType) {
                case VISICOM:
                    getJsonVisicom(response);
                    break;
                case GOOGLE:
                    getJsonGoogle(response);
                    break;
                case YANDEX:
                case OSM:
                case OSMCUSTOMTILE:
                case GOOGLE_YANDEX:
                    getJsonTaxiService(response);
                    break;
                default: break;
            }
        }

    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    /**
     * Builds the nearest command URL from the service base URI, adding the coordinate, the service
     * id and the client's phone and code as query parameters.
     */
    private String getTaxiServiceUrl(TaxiService service, LatLng latLng) {
        return service.getServiceUri()
                .appendQueryParameter("command", "nearest")
                .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("code", ClientModel.getInstance().getCode())
                .build().toString();
    }

    /**
     * Reads the nearest array into one entry per item, with name as the label and lat and lng
     * defaulting to 0. When the reply holds no items, the listener gets no call at all, neither
     * success nor error.
     */
    private void getJsonTaxiService(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> result = new ArrayList<>();
            try {
                JSONObject object = new JSONObject(response);
                if (object.has("nearest") && !object.isNull("nearest")) {
                    JSONArray arrayNearest = object.getJSONArray("nearest");
                    if (arrayNearest.length() > 0) {
                        for (int i = 0; i < arrayNearest.length(); i++) {
                            JSONObject jsonObject = arrayNearest.getJSONObject(i);
                            AddressPush address = new AddressPush();
                            address.setDataType(1);
                            address.setPoint(jsonObject.optString("name", ""));
                            address.setLongitude(jsonObject.optDouble("lng", 0.0));
                            address.setLatitude(jsonObject.optDouble("lat", 0.0));
                            result.add(address);
                        }
                    }
                }
                if (mListener != null && !result.isEmpty()) mListener.onSuccess(result);
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
            }

        } else if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    private void getJsonVisicom(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> result = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(response);
                // An empty JSON object returns without calling the listener.
                if (jsonObject.names() == null || jsonObject.names().length() <= 0) return;
                // A features array gives one entry per feature; otherwise the whole reply is read
                // as a single feature.
                if (jsonObject.has("features") && !jsonObject.isNull("features")) {
                    JSONArray features = jsonObject.getJSONArray("features");
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject feature = (JSONObject) features.get(i);
                        result.add(jsonAddressVisicom(feature));
                    }
                } else result.add(jsonAddressVisicom(jsonObject));

                if (mListener != null) mListener.onSuccess(result);

            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
            }
        } else if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    /**
     * Builds one entry from a Visicom feature. The address string is split on bare commas, so
     * "Town, Main St, 5" gives "Town", " Main St" and " 5", keeping their leading spaces.
     * Coordinates come longitude first, then latitude.
     */
    private AddressPush jsonAddressVisicom(JSONObject jsonObject) throws JSONException {
        JSONObject properties = jsonObject.getJSONObject("properties");
        String name = properties.optString("name", "");
        String vitrine = properties.optString("vitrine", "");

        AddressPush address = new AddressPush();
        address.setDataType(1);
        address.setPoint(name);
        address.setPoint(vitrine);
        if (properties.has("address") && !properties.isNull("address")) {
            String[] parts = properties.getString("address").split(",");
            if (parts.length > 0) address.setCity(parts[0]);
            if (parts.length > 1) address.setStreet(parts[1]);
            if (parts.length > 2) address.setHouse(parts[2]);
        }

        JSONObject jsonCentroid  = jsonObject.getJSONObject("geo_centroid");
        JSONArray coordinates = jsonCentroid.getJSONArray("coordinates");
        address.setLatitude(coordinates.getDouble(1));
        address.setLongitude(coordinates.getDouble(0));
        return address;
    }

    /**
     * Parses a Google nearby search reply. Each result gives name as the label and vicinity as the
     * street, with lat and lng read as strings and then parsed. A missing results, geometry or
     * location key ends the parse with SERVER_ERROR.
     */
    private void getJsonGoogle(String response) {
        if (!mTimeOut && response != null) {
            List<AddressPush> result = new ArrayList<>();
            try {
                JSONObject jsonObjectMain = new JSONObject(response);
                JSONArray jsonArrayResults = jsonObjectMain.getJSONArray("results");

                for (int i = 0; i < jsonArrayResults.length(); i++) {
                    JSONObject object = (JSONObject) jsonArrayResults.get(i);
                    AddressPush address = new AddressPush();
                    address.setDataType(1);
                    address.setPoint(object.optString("name", ""));
                    // The service's country and then its city are cut from the vicinity text, so
                    // vicinity "Main St 5, Town" with city "Town" becomes "Main St 5".
                    address.setStreet(object.optString("vicinity", "")
                            .replace(", " + TaxiService.getInstance().getCountry(), "")
                            .replace(", " + TaxiService.getInstance().getCity(), "").trim());

                    JSONObject geometry = object.getJSONObject("geometry");
                    JSONObject location = geometry.getJSONObject("location");
                    double lat = Double.parseDouble(location.getString("lat"));
                    double lng = Double.parseDouble(location.getString("lng"));
                    address.setLatitude(lat);
                    address.setLongitude(lng);
                    result.add(address);
                }
                if (mListener != null) mListener.onSuccess(result);

            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
            }
        } else if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    /**
     * onSuccess receives the parsed places. onError gets HTTP_TIMEOUT for a network failure or a
     * missing body, and SERVER_ERROR for unreadable JSON.
     */
    public interface OnNearestPlacesListen {
        void onSuccess(List<AddressPush> places);
        void onError(ServerFails error);
    }
}
