/*
 * Records or withdraws the client's agreement to the privacy policy on the taxi service's server
 * and reports the result to an optional listener. The constructor sends the command at once
 * through getQuery. onParse then reads the status under the key named after that command, and
 * onError sets mTimeOut so that a later onParse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PrivacyPolicyAgree extends OkAsyncQuery {

    public interface OnPolicyAgreeListener {
        void onComplete();
        void onError(ServerFails fail);
    }

    /**
     * Set only by onError.
     */
    private boolean mTimeOut = false;
    private OnPolicyAgreeListener mListener = null;

    /**
     * agree picks the command: privacy_policy when true, clear_privacy when false. The
     * response key checked below matches the command sent.
     */
    public PrivacyPolicyAgree(final Options options, boolean agree, OnPolicyAgreeListener listener) {
        this.mListener = listener;
        Uri.Builder uri = options.getService().getServiceUri();
        uri.appendQueryParameter("command", agree ? "privacy_policy" : "clear_privacy")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode());
        getQuery(uri.build().toString());
    }

    @Override
    public void onParse(String response, int statusCode) {
        // A null body counts as a timeout, the same as a prior onError.
        if (mTimeOut || response == null) {
            if (mListener != null) {
                this.mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        try {
            JSONObject object = new JSONObject(response);
            // If the body carries neither key, no callback is made.
            if (object.has("privacy_policy") && !object.isNull("privacy_policy")) {
                JSONObject value = object.optJSONObject("privacy_policy");
                // A missing status defaults to 1, which counts as success. Any other status is
                // told by its error code.
                int status = value.optInt("status", 1);
                if (status == 1) {
                    if (mListener != null) {
                        this.mListener.onComplete();
                    }
                } else if (mListener != null) {
                    this.mListener.onError(ServerFails.getWhichOne(value.optInt("error")));
                }
            }
            // This check runs independently of the block above, so a body holding both keys would
            // reach the listener twice.
            if (object.has("clear_privacy") && !object.isNull("clear_privacy")) {
                JSONObject value = object.optJSONObject("clear_privacy");
                int status = value.optInt("status", 1);
                if (status == 1) {
                    if (mListener != null) {
                        this.mListener.onComplete();
                    }
                } else if (mListener != null) {
                    this.mListener.onError(ServerFails.getWhichOne(value.optInt("error")));
                }
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and reported as SERVER_ERROR.
            e.printStackTrace();
            if (mListener != null) {
                this.mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException error, int statusCode) {
        // Network failures map to SERVER_ERROR rather than HTTP_TIMEOUT.
        mTimeOut = true;
        if (mListener != null) {
            this.mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

}
