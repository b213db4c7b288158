/*
 * Wraps one OkHttpClient set up with a retry flag and connect, write and read timeouts in seconds.
 * The SHORT timeout means 10 s for each, LONG means 60 s for each, and the no-argument constructor
 * is SHORT without retry. Query blocks on the calling thread and reports through SimpleCallback's
 * one-argument methods. AsyncQuery enqueues on the client's dispatcher, and OkHttp reports through
 * Callback's two-argument methods. In both paths a non-null body makes the request a POST;
 * otherwise it is a GET.
 */
package org.ta.easy.utils.net;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class OkHttpQuery {
  /**
   * All timeout values are in seconds and are applied through TimeUnit.SECONDS in the
   * four-argument constructor.
   */
  private static int CONNECT_TIMEOUT_SHORT = 10;
  private static int READ_TIMEOUT_SHORT = 10;
  private static int WRITE_TIMEOUT_SHORT = 10;

  private static int CONNECT_TIMEOUT_LONG = 60;
  private static int READ_TIMEOUT_LONG = 60;
  private static int WRITE_TIMEOUT_LONG = 60;

  private OkHttpClient mClient;

  OkHttpQuery(boolean retryOnFailure,int connectTimeout,int writeTimeout,int readTimeout) {
    mClient = getOkHttpClientBuilder()
            .retryOnConnectionFailure(retryOnFailure)
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .build();
  }

  /**
   * Example: LONG makes isNormal false, so the client gets 60, 60, 60. The argument order is
   * connect, write, read, matching the four-argument constructor.
   */
  OkHttpQuery(boolean retryOnFailure,Timeout timeout) {
    this(retryOnFailure,
            timeout.isNormal() ? CONNECT_TIMEOUT_SHORT : CONNECT_TIMEOUT_LONG,
            timeout.isNormal() ? WRITE_TIMEOUT_SHORT : WRITE_TIMEOUT_LONG,
            timeout.isNormal() ? READ_TIMEOUT_SHORT : READ_TIMEOUT_LONG);
  }

  OkHttpQuery() {
    this(false, CONNECT_TIMEOUT_SHORT, WRITE_TIMEOUT_SHORT, READ_TIMEOUT_SHORT);
  }

  /**
   * Exposed so that OkAsyncQuery can shut down this client's executor.
   */
  Dispatcher getDispatcher(){return mClient.dispatcher();}

  protected void Query(String url,SimpleCallback callback) {
    Query(url, null, callback);
  }

  protected void Query(String url, @Nullable RequestBody requestBody, SimpleCallback callback) {
    Query(url, requestBody, null, callback);
  }

  protected void Query(String url, @Nullable RequestBody requestBody, @Nullable Headers headers, SimpleCallback callback) {
    Request.Builder request = new Request.Builder().url(url);
    if (requestBody != null) {
      request.post(requestBody);
    }
    // An empty Headers object is skipped. A non-empty one replaces every header already on the
    // builder.
    if (headers != null && headers.size() > 0) {
      request.headers(headers);
    }
    try {
      // execute blocks until the response arrives. An IOException goes to onFailure, and the open
      // Response is handed to the callback, which must close it.
      callback.onResponse(mClient.newCall(request.build()).execute());
    } catch (IOException e) {
      callback.onFailure(e);
    }
  }

  protected void AsyncQuery(String url,SimpleCallback callback) {
    AsyncQuery(url, null, callback);
  }

  protected void AsyncQuery(String url, @Nullable RequestBody requestBody, SimpleCallback callback) {
    AsyncQuery(url, requestBody, null, callback);
  }

  protected void AsyncQuery(String url, @Nullable RequestBody requestBody, @Nullable Headers headers, SimpleCallback callback) {
    Request.Builder request = new Request.Builder().url(url);
    if (requestBody != null) {
      request.post(requestBody);
    }
    if (headers != null && headers.size() > 0) {
      request.headers(headers);
    }
    // enqueue returns at once; OkHttp later invokes the Callback methods on a dispatcher thread.
    mClient.newCall(request.build()).enqueue(callback);
  }

  public enum Timeout{
    SHORT,LONG;

    public boolean isNormal(){return this == SHORT;}
  }

  /**
   * Because it extends Callback, one object can serve both the synchronous and the enqueued path,
   * so implementers must supply all four methods.
   */
  public interface SimpleCallback extends Callback{
    void onFailure(IOException e);

    void onResponse(Response response) throws IOException;
  }

  /**
   * Each query gets a new builder and therefore its own dispatcher and connection pool, so
   * shutting one down leaves other queries untouched.
   */
  private static OkHttpClient.Builder getOkHttpClientBuilder() {
    return new OkHttpClient.Builder();
  }
}
