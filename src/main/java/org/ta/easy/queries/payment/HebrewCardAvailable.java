/*
 * Asks the taxi service, with the get_rivhit_card command, whether the client has a stored card,
 * and reports one of several outcomes to a listener. The constructor builds the URL from the
 * TaxiService id and the ClientModel phone and code, calls onCheck, then starts the request.
 * onParse reads the status of the get_rivhit_card object. Status 1 leads to onSuccess, and status
 * 2 leads to onCardEmpty with a PayCardCustomParameter built from that object. Negative and other
 * values lead to onError. onError marks mTimeOut, so a later onParse answers HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.PayCardCustomParameter;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class HebrewCardAvailable extends OkAsyncQuery {
    private boolean mTimeOut = false;
    private OnCardAvailableListener mListener;

    public HebrewCardAvailable(OnCardAvailableListener listener) {
        mListener = listener;
        TaxiService taxi = TaxiService.getInstance();
        String url = taxi.getServiceUri()
                .appendQueryParameter("command", "get_rivhit_card")
                .appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
                .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                .appendQueryParameter("code", ClientModel.getInstance().getCode())
                .build().toString();

        // onCheck fires before the request is started.
        if (mListener != null)
            mListener.onCheck();

        getQuery(url);
    }

    @Override
    protected void onParse(String response, int code) {
        // A null body, or any parse after onError has set mTimeOut, is reported as HTTP_TIMEOUT.
        if (mTimeOut || response == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            // A missing or null get_rivhit_card object throws JSONException, a server error.
            JSONObject json = object.getJSONObject("get_rivhit_card");
            int status = json.getInt("status");
            // A negative status carries an error code. For example, status -1 with error 5 passes
            // 5 to ServerFails.getWhichOne.
            if (status < 0) {
                int error = json.getInt("error");
                if (mListener != null)
                    mListener.onError(ServerFails.getWhichOne(error));
                return;
            }

            // Statuses 1 and 2 are the answers. Any other non-negative value, such as 0 or 3, is a
            // server error.
            switch (status) {
                default:if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
                    break;

                case 1:if (mListener != null) mListener.onSuccess();
                    break;

                // The card-empty reply is wrapped in a PayCardCustomParameter, the same type
                // HebrewCardCreate reads its target URL and verification id from.
                case 2:if (mListener != null) mListener.onCardEmpty(new PayCardCustomParameter(json));
                    break;
            }
        } catch (JSONException e) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    protected void onError(IOException e, int code) {
        mTimeOut = true;

        if (mListener != null)
            mListener.onError(ServerFails.SERVER_ERROR);
    }

    public interface OnCardAvailableListener {
        void onSuccess();
        void onCheck();
        void onCardEmpty(PayCardCustomParameter parameter);
        void onError(ServerFails err);
    }
}
