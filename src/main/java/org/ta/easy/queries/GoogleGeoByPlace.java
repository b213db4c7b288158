/*
 * Fetches Google place details for an address that already carries a place id, and turns the reply
 * into a new AddressPush with the coordinates Google returns. The constructor sends the request
 * right away, but only when both settings and address are given. onParse builds the result and
 * passes it to the listener's onSuccess. A transport failure sets mTimeOut, and a later onParse
 * then reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GoogleGeoByPlace extends OkAsyncQuery {
    private OnRequestListener mListener;
    /**
     * Becomes true in onError; after that, onParse reports HTTP_TIMEOUT instead of parsing.
     */
    private boolean mTimeOut = false;

    public GoogleGeoByPlace(TaxiServiceSettings settings, AddressPush address, OnRequestListener onRequestListener) {
        mListener = onRequestListener;
        // With null settings or a null address, no request is sent and the listener is never
        // called.
        if (settings != null && address != null) {
            GoogleApi api = new GoogleApi(settings.getMapKey());
            api.setLanguage(null);
            getQuery(api.getPlaceDetails(address.getPlaceId()));
        }
    }

    @Override
    public void onParse(String response, int requestCode) {
        if (!mTimeOut && response != null) {
            autoCompleteByGoogle(response);
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException e, int requestCode) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * A status other than "OK" returns without any callback. Missing result, components, geometry
     * or location throws and ends in SERVER_ERROR.
     */
    private void autoCompleteByGoogle(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String status = json.getString("status");
            if (!status.equals("OK")) {
                return;
            }
            JSONObject result = json.getJSONObject("result");
            JSONArray addressComponents = result.getJSONArray("address_components");
            JSONObject geometry = result.getJSONObject("geometry");
            JSONObject location = geometry.getJSONObject("location");
            double lat = location.getDouble("lat");
            double lon = location.getDouble("lng");

            AddressPush address = new AddressPush();
            address.setDataType(2);
            // The first type among establishment, point_of_interest, airport or park stores the
            // place's name as the point. Other types leave the point unset.
            if (!result.isNull("types")) {
                JSONArray types = result.getJSONArray("types");
                for (int i = 0; i < types.length(); i++) {
                    String type = types.getString(i);
                    if (type.equals("establishment")) {
                        address.setPoint(result.optString("name"));
                        break;
                    } else if (type.equals("point_of_interest") || type.equals("airport") ||
                            type.equals("park")) {
                        address.setPoint(result.optString("name"));
                        break;
                    }
                }
            }
            address.setCity(IncompleteAddress.findNameFromGoogleJson("locality", addressComponents));
            address.setStreet(IncompleteAddress.findNameFromGoogleJson("route", addressComponents));
            address.setHouse(IncompleteAddress.findNameFromGoogleJson("street_number", addressComponents));
            address.setPostalCode(IncompleteAddress.findNameFromGoogleJson("postal_code", addressComponents));
            // The coordinates come from the place's geometry, not from the address that was passed
            // in.
            address.setLatitude(lat);
            address.setLongitude(lon);

            if (mListener != null) {
                mListener.onSuccess(address);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    public interface OnRequestListener {
        void onSuccess(AddressPush address);
        void onError(ServerFails errorID);
    }
}
