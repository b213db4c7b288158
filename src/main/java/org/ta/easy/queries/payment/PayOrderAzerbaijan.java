/*
 * Sends the pay_order request without a nonce and judges the reply only by its url; the class is
 * marked deprecated. The constructor builds the same query parameters as PayOrder from TaxiService
 * and ClientModel and starts the request. onParse calls onSuccess with the url when pay_order
 * carries a non-empty one, and onError with the server error code otherwise. The status field is
 * never read.
 */
package org.ta.easy.queries.payment;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

@Deprecated
public class PayOrderAzerbaijan extends OkAsyncQuery {
    private boolean mTimeOut = false;
    private OnPayListener mListener;

    public PayOrderAzerbaijan(int idOrder, OnPayListener listener) {
        mListener = listener;

        TaxiService taxi = TaxiService.getInstance();
        String url = taxi.getServiceUri()
                .appendQueryParameter("command", "pay_order")
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("code", ClientModel.getInstance().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
                .appendQueryParameter("id_order", String.valueOf(idOrder))
                .build().toString();
        getQuery(url);
    }

    @Override
    public void onParse(String string, int code) {
        // HTTP_TIMEOUT covers both a null body and a call made after onError has set mTimeOut.
        if (mTimeOut || string == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject object = new JSONObject(string);
            JSONObject reply = object.getJSONObject("pay_order");
            int error = reply.optInt("error", 0);
            // optString returns an empty string for a missing url, so that case falls to onError
            // with the error value, which is itself 0 when absent.
            String url = reply.optString("url");
            if (mListener != null) {
                if (url != null && !url.isEmpty()) mListener.onSuccess(url);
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

    public interface OnPayListener {
        void onSuccess(String url);
        void onError(ServerFails fails);
    }
}
