/*
 * Holds the request state that subclasses fill before a query: an optional multipart form, an
 * optional single body and headers. It also holds a main-thread handler and the two result hooks.
 * OkAsyncQuery reads this state each time a query starts. Nothing here resets the state
 * afterwards, so later queries on the same object send it again.
 */
package org.ta.easy.utils.net;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

abstract class OkMethods {
	//region types
	private static final String TEXT_PLAIN = "text/plain; charset=utf-8";
	private static final String IMAGE_JPEG = "image/jpeg";
	private static final String APPLICATION_JSON = "application/json; charset=utf-8";
	private static final String APPLICATION_ZIP = "application/zip";

	//endregion

	private MultipartBody.Builder mMultipartBody;
	private RequestBody mBody;
	private Headers mHeaders;

	private Handler mMainHandler;
	protected String TAG;

	OkMethods() {
		mMultipartBody = null;
		mBody = null;
		mHeaders = null;

		TAG = getClass().getSimpleName();
		mMainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The headers are built at once; later changes to the passed builder are not seen.
	 */
	protected void addHeaders(Headers.Builder headers){
		mHeaders = headers.build();
	}

	/**
	 * Each call starts a new form builder and discards parts from earlier calls, so the form
	 * carries one file part. If a form is set, it takes precedence over mBody.
	 */
	protected void add(String name, String filename, File file, String contentType) {
		mMultipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
		RequestBody fileBody = RequestBody.create(MediaType.parse(contentType), file);
		mMultipartBody.addFormDataPart(name, filename, fileBody);
	}

	protected void addImageFile(String name, String filename, File file) {
		add(name, filename, file, IMAGE_JPEG);
	}

	protected void addZipFile(String name, String filename, File file) {
		add(name, filename, file, APPLICATION_ZIP);
	}

	/**
	 * addJSON and addString share mBody, so a later call replaces the earlier body.
	 */
	protected void addJSON(JSONObject params) {
		mBody = RequestBody.create(MediaType.parse(APPLICATION_JSON), params.toString());
	}

	protected void addString(String message) {
		mBody = RequestBody.create(MediaType.parse(TEXT_PLAIN), message);
	}

	MultipartBody.Builder getMultipartBody() {return mMultipartBody;}

	RequestBody getBody() {return mBody;}
	Headers getHeaders() {return mHeaders;}

	Handler getMainHandler() {return mMainHandler;}

	/**
	 * The code is the HTTP status for an unsuccessful response, or 303 when OkAsyncQuery reports a
	 * network failure.
	 */
	protected abstract void onError(IOException e, int code);

	/**
	 * s is null when the response had no body; code is the HTTP status.
	 */
	protected abstract void onParse(@Nullable String s, int code);

	/**
	 * Posts the runnable to the main thread.
	 */
	void postToMainThread(final Runnable runnable) {mMainHandler.post(runnable);}
}
