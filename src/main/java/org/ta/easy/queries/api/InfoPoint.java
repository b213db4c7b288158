/*
 * Looks up the service's nearest points to a map location and reports them through
 * OnPointMapListener. A separate OnFinallyQuery is told when the query ends. The constructor
 * stores both listeners, and doStart sends a "nearest" GET request at once. onParse calls onFinish
 * on every path it handles: before onError on a timeout or null reply, and otherwise from the
 * finally block after the points listener has run. onError calls onFinish before the points
 * listener's onError.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class InfoPoint extends OkAsyncQuery {

    private OnFinallyQuery mFinallyListener;
    private OnPointMapListener mListener;
    private boolean mTimeOut = false;

    public InfoPoint(Options options, LatLng latLng, OnPointMapListener listener, OnFinallyQuery finallyListener){
        mFinallyListener = finallyListener;
        mListener = listener;
        // latLng must not be null, because doStart reads its latitude and longitude with no check.
        doStart(options.getService(), options.getClient(), latLng);
    }

    private void doStart(TaxiService service, ClientModel model, LatLng point){
        String buildCommand = service.getServiceUri()
                .appendQueryParameter("command", "nearest")
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("phone", model.getPhone())
                .appendQueryParameter("code", model.getCode())
                .appendQueryParameter("lat", String.valueOf(point.latitude))
                .appendQueryParameter("lng", String.valueOf(point.longitude)).build().toString();

        getQuery(buildCommand);
    }

    @Override
    protected void onParse(String response, int responseCode) {
        // Same order as in onError: onFinish first, then onError(HTTP_TIMEOUT).
        if (mTimeOut || response == null) {
            if (mFinallyListener != null) mFinallyListener.onFinish();
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        int length;
        List<ModelPoint> pointList;
        JSONArray jsonArray;
        JSONObject point;
        JSONObject jsonObject;

        try {
            pointList = new ArrayList<>();
            jsonObject = new JSONObject(response);

            // A missing or null "nearest" key is treated like an empty array and ends in
            // onPointsEmpty, not in an error.
            if (jsonObject.has("nearest") && !jsonObject.isNull("nearest")){
                jsonArray = jsonObject.getJSONArray("nearest");
                length = jsonArray.length();
                if (length > 0){
                    for (int i = 0; i < length; i++) {
                        point = jsonArray.getJSONObject(i);
                        pointList.add(new ModelPoint(point));
                    }
                }
            }

            if (mListener != null){
                // Exactly one of onPointsFound and onPointsEmpty runs, depending on whether any
                // point was parsed.
                if (!pointList.isEmpty()) mListener.onPointsFound(pointList);
                else mListener.onPointsEmpty();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
        } finally {
            // Runs after the listener call in both the success and the JSONException paths.
            if (mFinallyListener != null) mFinallyListener.onFinish();
        }
    }

    @Override
    protected void onError(IOException error, int responseCode) {
        mTimeOut = true;
        if (mFinallyListener != null) mFinallyListener.onFinish();
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    public interface OnPointMapListener{
        void onPointsFound(List<ModelPoint> point);
        void onPointsEmpty();
        void onError(ServerFails code);
    }
}
