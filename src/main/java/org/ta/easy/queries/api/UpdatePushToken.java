/*
 * Sends the device's push token to the taxi service with set_push_token, along with the client's
 * phone and code, as soon as the object is constructed. There is no listener, so the server's
 * answer and any failure are not reported to the caller.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.OkAsyncQuery;

public class UpdatePushToken extends OkAsyncQuery {

    private boolean mTimeOut = false;

    public UpdatePushToken(final Options options, String token) {
        Uri.Builder uri = options.getService().getServiceUri();
        uri.appendQueryParameter("command", "set_push_token")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("a_push_token", token);
        getQuery(uri.build().toString());
    }

    @Override
    protected void onParse(String response, int statusCode) {
        if (mTimeOut || response == null) {
            return;
        }
    }

    @Override
    protected void onError(IOException error, int statusCode) {
        // Records the failure so that a later onParse returns at once.
        mTimeOut = true;
    }
}
