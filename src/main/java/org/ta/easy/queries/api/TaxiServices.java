/*
 * Downloads the list of taxi services and hands it to a listener as TaxiService objects. The
 * constructor builds the taxi_list_optimal.php request with the get_taxi_list and json_view flags
 * and starts it, adding lat and lng only when a location is given. On a network failure, the
 * listener gets an error and then onCacheRead.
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
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class TaxiServices extends OkAsyncQuery {

    public interface OnTaxiServiceTaskListener {
        void onSuccess(List<TaxiService> serviceList);

        void onError(ServerFails fail);

        void onCacheRead();
    }

    private boolean mTimeOut = false;
    private OnTaxiServiceTaskListener mListener;

    public TaxiServices(LatLng latLng, OnTaxiServiceTaskListener listener) {
        this.mListener = listener;
        Uri.Builder uri = Uri.parse("https://services.example").buildUpon()
                .encodedPath(String.format("/taxi_list/%s", "taxi_list_optimal.php"))
                .appendQueryParameter("get_taxi_list", "1")
                .appendQueryParameter("json_view", "1");
        if (latLng != null) {
            uri.appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude));
        }
        getQuery(uri.build().toString());
    }

    @Override
    public void onParse(String resource, int statusCode) {
        if (mTimeOut || resource == null) {
            if (mListener != null) {
                this.mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        final List<TaxiService> serviceList = new ArrayList<>();

        try {
            JSONObject object = new JSONObject(resource);
            // getJSONArray throws when taxi_list is missing or is not an array, so that case ends
            // in the catch block as SERVER_ERROR.
            JSONArray array = object.getJSONArray("taxi_list");

            if (array == null) {
                if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }

            // A single malformed element aborts the whole list, and no partial list is delivered.
            for (int i = 0; i < array.length(); i++) {
                JSONObject serviceObject = array.getJSONObject(i);
                serviceList.add(new TaxiService(serviceObject));
            }

            // An empty taxi_list produces no callback at all, neither success nor error.
            if (mListener != null && !serviceList.isEmpty()) {
                mListener.onSuccess(serviceList);
            }
        } catch (JSONException e) {
            Log.e(TAG, "HTTPTaxiServiceList -> onPostExecute -> JSONException: " + e.getMessage());
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException error, int statusCode) {
        mTimeOut = true;
        if (mListener != null) {
            // A status from 200 to 300 inclusive is reported as SERVER_ERROR; any other status,
            // such as 404, becomes HTTP_OTHER.
            if (statusCode >= 200 && statusCode <= 300) {
                this.mListener.onError(ServerFails.SERVER_ERROR);
            } else {
                this.mListener.onError(ServerFails.HTTP_OTHER);
            }
            // onCacheRead follows the error callback every time a listener is set.
            this.mListener.onCacheRead();
        }
    }
}
