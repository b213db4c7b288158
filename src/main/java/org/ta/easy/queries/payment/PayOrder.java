/*
 * Asks the taxi service to pay an order with the pay_order command. Phone, code, taxi id and order
 * id go in as query parameters, plus an optional nonce. onParse reads the pay_order reply and
 * treats it as accepted when status is 1 or a non-empty url is present; otherwise the error code
 * goes to onError. An I/O failure goes to onError and sets mTimeOut, so a later onParse reports
 * HTTP_TIMEOUT.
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

public class PayOrder extends OkAsyncQuery {
    private boolean mTimeOut = false;
    private OnPayListener mListener;

    public PayOrder(int idOrder, String nonce, OnPayListener listener) {
        mListener = listener;

        TaxiService taxi = TaxiService.getInstance();
        Uri.Builder builder = taxi.getServiceUri()
                .appendQueryParameter("command", "pay_order")
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("code", ClientModel.getInstance().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
                .appendQueryParameter("id_order", String.valueOf(idOrder));
        // With a null nonce, the parameter is left out of the URL entirely.
        if (nonce != null)
            builder.appendQueryParameter("nonce", nonce);
        getQuery(builder.build().toString());
    }

    @Override
    public void onParse(String string, int code) {
        if (mTimeOut || string == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject object = new JSONObject(string);
            JSONObject reply = object.getJSONObject("pay_order");
            int status = reply.optInt("status", 0);
            int error = reply.optInt("error", 0);
            // When the keys are absent, evaluate defaults to true and url defaults to an empty
            // string.
            boolean evaluate = reply.optBoolean("evaluate", true);
            String url = reply.optString("url", "");
            if (mListener != null) {
                // On acceptance, onSuccess and then onWeb both run. Status 1 without a url gives
                // onSuccess(evaluate) followed by onWeb with an empty string. Status 0 with a url
                // set still succeeds, with evaluate true unless the reply says otherwise.
                if (status == 1 || (url != null && !url.isEmpty())) {
                    mListener.onSuccess(evaluate);
                    mListener.onWeb(url);
                } else mListener.onError(ServerFails.getWhichOne(error));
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

    public interface OnPayListener {
        void onSuccess(boolean evaluate);
        void onError(ServerFails fails);
        void onWeb(String url);
    }
}
