/*
 * Sends a rating for a finished order to the taxi service and reports the server's answer. The
 * constructor builds a GET URL with the "rate" command from the service, client and Evaluate
 * values, and starts the query at once. The OkAsyncQuery base then calls onParse with the reply,
 * or onError on an I/O failure. Both paths end in an OnEvaluateOrderListener call when a listener
 * is set, and mTimeOut carries an I/O failure from onError into any later onParse.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class EvaluateDriver extends OkAsyncQuery{

    /**
     * May be null; every callback checks it before use.
     */
    private OnEvaluateOrderListener mListener;
    /**
     * Set by onError, so a later onParse reports a timeout instead of trying to parse.
     */
    private boolean mTimeOut = false;

    public EvaluateDriver(Options options, Evaluate evaluate, OnEvaluateOrderListener listener){
        mListener = listener;

        // The Evaluate(String, int) constructor leaves the order id at 0, so id_order is then sent
        // as "0". Evaluate(int) leaves the rate at 0.
        String buildCommand = options.getService().getServiceUri()
                .appendQueryParameter("command", "rate")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("comment", evaluate.getComment())
                .appendQueryParameter("rate", String.valueOf(evaluate.getRate()))
                .appendQueryParameter("id_order", String.valueOf(evaluate.getOrderId())).build().toString();

        getQuery(buildCommand);
    }

    @Override
    public void onParse(String jsonResponse, int responseCode) {
        // A null reply and an earlier I/O failure are both reported as HTTP_TIMEOUT.
        if (mTimeOut || jsonResponse == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject root = new JSONObject(jsonResponse);
            // The expected reply is
            // {"rate":{"status":int,"error":int,"comment":string,"rate":int}}. A missing key or an
            // unparsable value throws, and the catch reports SERVER_ERROR.
            JSONObject result = root.getJSONObject("rate");

            int status = result.getInt("status");
            int error = result.getInt("error");
            String comment = result.getString("comment");
            // The rate value is required in the response, but not passed on
            result.getInt("rate");

            if (mListener != null)
                mListener.onSuccess(status, error, comment);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    @Override
    public void onError(IOException error, int responseCode) {
        // This query reports SERVER_ERROR on an I/O failure.
        mTimeOut = true;
          if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
    }

    /**
     * Value holder for one rating request. Neither constructor sets all three fields, and no
     * setter exists for the order id, so the id is fixed at construction.
     */
    public static class Evaluate{

        private String _comment;
        private int _rate, _id;

        public Evaluate(int idOrder){
            _id = idOrder;
        }

        public Evaluate (String comment, int rate){
            _comment = comment;
            _rate = rate;
        }

        public void setRate (int rate){
            _rate = rate;
        }

        public int getRate (){
            return _rate;
        }

        public void setComment(String comment){
            _comment = comment;
        }

        public String getComment (){
            return _comment;
        }

        public int getOrderId(){
            return _id;
        }
    }
    public interface OnEvaluateOrderListener{
        void onSuccess(int status, int error, String message);
        void onError(ServerFails code);
    }
}
