/*
 * Asks the taxi service to delete the client's stored card with the clear_rivhit_card command. The
 * constructor sends the taxi id and the ClientModel phone and code as a JSON body rather than as
 * query parameters, then starts the request. onParse calls onSuccess only when the
 * clear_rivhit_card reply has status 1, and onError otherwise. An I/O failure goes through
 * onError, which also sets mTimeOut.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class HebrewCardRemove extends OkAsyncQuery {
    private boolean mTimeOut = false;
    private OnCardRemoveListener mListener;

    public HebrewCardRemove(OnCardRemoveListener listener) {
        mListener = listener;

        TaxiService taxi = TaxiService.getInstance();
        Uri.Builder builder = taxi.getServiceUri()
                .appendQueryParameter("command", "clear_rivhit_card");

        try {
            addJSON(new JSONObject()
                    .put("id_taxi", taxi.getId())
                    .put("phone", ClientModel.getInstance().getPhone())
                    .put("code", ClientModel.getInstance().getCode()));
        } catch (JSONException e) {
            // If building the body throws, the stack trace is printed and the request is still
            // sent.
            e.printStackTrace();
        }
        getQuery(builder.build().toString());
    }

    @Override
    public void onParse(String response, int code) {
        if (mTimeOut || response == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            // A missing clear_rivhit_card key throws JSONException and ends in SERVER_ERROR.
            JSONObject reply = object.getJSONObject("clear_rivhit_card");
            // A missing status or error defaults to 0, so an empty reply object is treated as a
            // failure with error 0.
            int status = reply.optInt("status", 0);
            int error = reply.optInt("error", 0);
            if (mListener != null) {
                if (status == 1) mListener.onSuccess();
                else mListener.onError(ServerFails.getWhichOne(error));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;

        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    public interface OnCardRemoveListener {
        void onSuccess();
        void onError(ServerFails err);
    }
}
