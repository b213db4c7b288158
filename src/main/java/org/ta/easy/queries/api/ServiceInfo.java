/*
 * Loads a taxi service's description with the info command and reports whether it offers a privacy
 * policy. With a null service, the constructor calls onComplete right away and sends nothing.
 * Otherwise onParse builds a TaxiServiceInfo from the info object and calls onSuccess, then
 * onComplete. Failures arrive through onError as HTTP_TIMEOUT or SERVER_ERROR, and onComplete is
 * not called on those paths.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class ServiceInfo extends OkAsyncQuery {

    public interface OnServiceInfoListener {
        void onSuccess(TaxiServiceInfo serviceInfo, boolean withoutPrivacyPolicy);
        void onComplete();
        void onError(ServerFails fail);
    }

    private boolean mTimeOut = false;
    private OnServiceInfoListener mListener;

    public ServiceInfo(final TaxiService taxiService, OnServiceInfoListener listener) {
        this.mListener = listener;
        if (taxiService == null) {
            // This onComplete runs synchronously inside the constructor, before the caller holds
            // the object, and no onSuccess follows it.
            if (mListener != null) this.mListener.onComplete();
            return;
        }
        Uri.Builder uri = taxiService.getServiceUri();
        uri.appendQueryParameter("command", "info")
                .appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()));
        getQuery(uri.build().toString());
    }

    @Override
    public void onParse(String resource, int statusCode) {
        if (mTimeOut || resource == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try {
            JSONObject object = new JSONObject(resource);
            // A missing or JSON-null info key is reported as SERVER_ERROR, without onComplete.
            if (object.isNull("info") || !object.has("info")) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            } else {
                JSONObject serviceObject = object.getJSONObject("info");
                if (serviceObject == null) {
                    if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
                    return;
                }
                TaxiServiceInfo serviceInfo = new TaxiServiceInfo(serviceObject);
                if (mListener != null) {
                    // withoutPrivacyPolicy is the inverse of privacy availability.
                    if (serviceInfo.isPrivacyAvailable()) {
                        mListener.onSuccess(serviceInfo, false);
                    } else {
                        mListener.onSuccess(serviceInfo, true);
                    }
                    mListener.onComplete();
                }
            }
        } catch (JSONException es) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException error, int statusCode) {
        // A network failure is reported as SERVER_ERROR, and mTimeOut makes any later onParse
        // report HTTP_TIMEOUT.
        mTimeOut = true;
        if (mListener != null) {
            this.mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

}
