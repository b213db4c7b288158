/*
 * Sends a promo code for the client to the taxi service with the "register_promo" command and
 * reports the server's verdict. A non-null promo_succsess gives onSuccess with that text.
 * Otherwise a non-null promo_fail gives onFailed. A reply with neither key produces no callback at
 * all. Malformed JSON gives onError(SERVER_ERROR). An I/O error sets mTimeOut, so a later onParse
 * returns HTTP_TIMEOUT without reading the reply.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class BonusesByPromo extends OkAsyncQuery {

    /**
     * Never reset after onError sets it, so later onParse calls on this instance report a timeout.
     */
    private boolean mTimeOut = false;
    private OnPromoTaskListener mListener;

    public interface OnPromoTaskListener {
        void onSuccess( String promo );
        void onFailed( String cause );
        void onError( ServerFails status );
    }

    public BonusesByPromo(Options options, String promoCode, OnPromoTaskListener aListener) {
        mListener = aListener;
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "register_promo")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("promo", promoCode).build();
        getQuery(uri.toString());
    }

    @Override
    public void onParse(String response, int code) {
        if (mTimeOut || response == null) {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        // Обрабатываем ответ сервера
        try {
            JSONObject json = new JSONObject(response);
            // Если пришёл ответ о том, что промо активировано
            if ( !json.isNull("promo_succsess")) {
                if (mListener != null) {
                    mListener.onSuccess(json.getString("promo_succsess"));
                }
            } else if (!json.isNull("promo_fail")) {
                // Если пришёл ответ о том, что промо не активировано
                if (mListener != null) {
                    mListener.onFailed(json.getString("promo_fail"));
                }
            }
        } catch (JSONException err) {
            Log.i(TAG, err.toString());
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    /**
     * An I/O failure in this query is reported as HTTP_TIMEOUT.
     */
    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }
}
