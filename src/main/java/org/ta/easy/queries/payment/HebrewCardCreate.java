/*
 * Adds a card in two requests. The constructor attaches the caller's JSON to a request sent to the
 * URL carried by the PayCardCustomParameter, keeps the parameter's id as the verification id, and
 * calls onBegin. The first reply in onParse is the provider's answer. forwardToTaxiService adds
 * the taxi id, phone, code and verification id to that same object and sends it to the taxi
 * service as add_rivhit_card. mRePost tells onParse which reply it holds, and the second reply's
 * status decides between onSuccess and onError.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.PayCardCustomParameter;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class HebrewCardCreate extends OkAsyncQuery {
    private boolean mTimeOut = false;
    private int mVerificationId = 0;
    /**
     * False while waiting for the provider's reply. It becomes true once the forward to the taxi
     * service has been sent.
     */
    private boolean mRePost = false;

    private OnCardCreateListener mListener;

    public HebrewCardCreate(PayCardCustomParameter parameter, JSONObject object, OnCardCreateListener listener) {
        mListener = listener;
        mVerificationId = parameter.getId();

        addJSON(object);

        if (mListener != null)
            mListener.onBegin();
        getQuery(parameter.getUrl().toString());
    }

    private void forwardToTaxiService(JSONObject object) throws JSONException {
        TaxiService taxi = TaxiService.getInstance();

        Uri.Builder builder = taxi.getServiceUri()
                .appendQueryParameter("command", "add_rivhit_card");

        // JSONObject.put returns the same object, so the provider's reply itself, with the client
        // fields added, becomes the body. A key that already exists in the reply is overwritten by
        // these values.
        addJSON(object
                .put("id_taxi", taxi.getId())
                .put("phone", ClientModel.getInstance().getPhone())
                .put("code", ClientModel.getInstance().getCode())
                .put("verification_id", mVerificationId));

        String url = builder.build().toString();
        // This is set before getQuery so that the next onParse treats its reply as the taxi
        // service answer rather than forwarding it again.
        mRePost = true;
        getQuery(url);
    }

    @Override
    protected void onParse(String response, int code) {
        if (mTimeOut || response == null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        try {
            JSONObject object = new JSONObject(response);
            // The first response comes from the card provider and is forwarded to the taxi service
            if (!mRePost) forwardToTaxiService(object);
            else {
                // The taxi service keeps the card when add_rivhit_card has status 1; otherwise its
                // error is reported (a card the provider declined is not kept).
                JSONObject reply = object.getJSONObject("add_rivhit_card");
                // optInt gives 0 for a missing status or error, so a reply without a status counts
                // as a failure with error 0.
                if (reply.optInt("status") != 1)
                    mListener.onError(ServerFails.getWhichOne(reply.optInt("error")));
                else if (mListener != null)
                    mListener.onSuccess();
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

    public interface OnCardCreateListener {
        void onSuccess();
        void onBegin();
        void onError(ServerFails err);
    }
}
