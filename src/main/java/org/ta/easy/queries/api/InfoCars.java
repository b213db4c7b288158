/*
 * Asks the taxi service for current car positions, optionally near a given point, and returns them
 * as Driver objects. The constructor builds a "get_car_position" GET URL and starts the query.
 * onParse forwards the reply to getJsonParse. onError records the I/O failure in mTimeOut and
 * reports HTTP_TIMEOUT. Every outcome goes to the single OnCarPositionListener, which may be null.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Driver;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class InfoCars extends OkAsyncQuery{

    private OnCarPositionListener mListener;
    private boolean mTimeOut = false;

    public InfoCars (Options options, LatLng latLng, OnCarPositionListener listener){
        mListener = listener;

        Uri.Builder uriBuilder = options.getService().getServiceUri();
        uriBuilder
                .appendQueryParameter("command", "get_car_position")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode());

        // With a null latLng, the lat and lng parameters are left out, and the request carries
        // only the service and client fields.
        if (latLng != null)
            uriBuilder.appendQueryParameter("lat", String.valueOf(latLng.latitude))
                .appendQueryParameter("lng", String.valueOf(latLng.longitude));

        getQuery(uriBuilder.build().toString(), true);
    }

    @Override
    public void onParse(String jsonResponse, int responseCode) {
        getJsonParse(jsonResponse);
    }

    @Override
    public void onError(IOException error, int responseCode) {
        mTimeOut = true;
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    private void getJsonParse(String response){

        // A null reply and an earlier I/O failure are both reported as HTTP_TIMEOUT.
        if (mTimeOut || response == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        JSONObject object;
        List<Driver> driverList = new ArrayList<>();

        try {
            JSONObject rootObject = new JSONObject(response);
            // A missing "get_car_position" key throws JSONException and is reported as
            // SERVER_ERROR. An empty array gives onSuccess with an empty list.
            JSONArray array = rootObject.getJSONArray("get_car_position");

            for (int i = 0; i < array.length(); i++){
                object = (JSONObject) array.get(i);

                // Each array element becomes one Driver, in array order.
                driverList.add(new Driver(object));
            }
            if (mListener != null) mListener.onSuccess(driverList);
        }catch (JSONException e){
            Log.e(TAG, e.toString());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    public interface OnCarPositionListener{
        void onSuccess(List<Driver> driverList);
        void onError(ServerFails code);
    }
}
