/*
 * Uploads an image file as the photo part of a load_photo request carrying the client's phone and
 * code. The file is attached before the query starts, and neither the response nor an error is
 * passed on to any caller.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PhotoUpload extends OkAsyncQuery {

    public PhotoUpload(final Options options, File file) {

        // The part gets a fresh random UUID as its file name, so each upload carries a different
        // name.
        this.addImageFile("photo", UUID.randomUUID().toString(), file);
        Uri.Builder builder = options.getService().getServiceUri();
        builder.appendQueryParameter("command", "load_photo")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode());
        getQuery(builder.build().toString());
    }

    @Override
    protected void onParse(String response, int statusCode) {
        // The response is ignored.
    }

    @Override
    protected void onError(IOException error, int statusCode) {
        if (error != null) {
            error.fillInStackTrace();
        }
    }
}
