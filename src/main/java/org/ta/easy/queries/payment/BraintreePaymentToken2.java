/*
 * Requests a payment token from the taxi service with the get_payment_token command and passes the
 * outcome to a listener. The constructor builds the query URL from the TaxiService id and the
 * ClientModel phone and code, then calls getQuery. The reply arrives in onParse and an I/O failure
 * in onError. onError also sets mTimeOut, so a later onParse reports HTTP_TIMEOUT instead of
 * parsing. Each branch of onParse ends in one listener call: onSuccess with the token string, or
 * onError with a ServerFails value.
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

public class BraintreePaymentToken2 extends OkAsyncQuery {
    /**
     * Set by onError; once it is true, onParse skips parsing and reports HTTP_TIMEOUT.
     */
    private boolean mTimeOut = false;
    private OnBraintreePaymentTokenListener mListener;

    public BraintreePaymentToken2(OnBraintreePaymentTokenListener listener) {
        mListener = listener;

        TaxiService taxi = TaxiService.getInstance();
        Uri.Builder builder = taxi.getServiceUri()
                .appendQueryParameter("command", "get_payment_token")
                .appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("code", ClientModel.getInstance().getCode());
        getQuery(builder.build().toString());
    }

    @Override
    public void onParse(String string, int code) {
        if (mTimeOut || string == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject jresponse = new JSONObject(string);
            // isNull is true both when payment_token is absent and when it is JSON null, so either
            // case falls to the SERVER_ERROR branch.
            if (!jresponse.isNull("payment_token")) {
                JSONObject paymentToken = jresponse.getJSONObject("payment_token");
                int status = paymentToken.getInt("status");
                // A negative status means failure, and the server's numeric error is passed to
                // ServerFails.getWhichOne. Any status of 0 or above reads the token, and a missing
                // token key throws JSONException, which is reported as SERVER_ERROR.
                if (status < 0) {
                    int error = paymentToken.getInt("error");
                    if (mListener != null)
                        mListener.onError(ServerFails.getWhichOne(error));
                    return;
                }

                String token = paymentToken.getString("token");
                Log.i(TAG, "token Pars" + token);

                mListener.onSuccess(token);
            } else {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        } catch (JSONException e) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;

        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    public interface OnBraintreePaymentTokenListener {
        void onSuccess(String token);
        void onError(ServerFails err);
    }
}
