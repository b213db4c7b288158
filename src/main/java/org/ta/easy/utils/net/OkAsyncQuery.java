/*
 * Runs one HTTP request on OkHttp's background dispatcher and hands the outcome to subclasses on
 * the Android main thread. Every getQuery overload reduces its arguments to one of the two String
 * forms. Each of those builds a fresh OkHttpQuery, which replaces the one kept for stopping, picks
 * the body from OkMethods, and enqueues it with the stored headers. A network failure reaches
 * onError with code 303. A response reaches gotResponse, which reads the body text on the callback
 * thread and posts onParse to the main looper. getStopImmediate acts on whichever query was
 * created last.
 */
package org.ta.easy.utils.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class OkAsyncQuery extends OkMethods {
  protected String TAG;

  //need for stop
  private OkHttpQuery mOkHttpQuery;

  /**
   * Main-looper handler used to post onError; onParse goes through the handler held by OkMethods.
   */
  private Handler mainHandler;

  protected OkAsyncQuery() {
    mOkHttpQuery=new OkHttpQuery();
    TAG = getClass().getSimpleName();
    mainHandler = new Handler(Looper.getMainLooper());
  }

  protected void getQuery(Uri uri) {
    getQuery(uri, false,OkHttpQuery.Timeout.SHORT);
  }

  protected void getQuery(Uri uri,boolean retryOnFailure) {
    getQuery(uri,retryOnFailure, OkHttpQuery.Timeout.SHORT);
  }

  protected void getQuery(Uri uri,boolean retryOnFailure,OkHttpQuery.Timeout timeout) {
    getQuery(uri.toString(),retryOnFailure,timeout);
  }

  /**
   * One value is used for all three timeouts; for example, 30 gives a 30 s connect, write and read
   * timeout.
   */
  protected void getQuery(Uri uri,boolean retryOnFailure,int customSeconds) {
    getQuery(uri,retryOnFailure, customSeconds,customSeconds,customSeconds);
  }

  protected void getQuery(Uri uri,boolean retryOnFailure,int connectTimeout, int writeTimeout, int readTimeout) {
    getQuery(uri.toString(),retryOnFailure,connectTimeout,writeTimeout,readTimeout);
  }

  protected void getQuery(String stringUrl, boolean retryOnFailure){
    getQuery(stringUrl,retryOnFailure,OkHttpQuery.Timeout.SHORT);
  }

  protected void getQuery(String stringUrl){
    getQuery(stringUrl,false,OkHttpQuery.Timeout.SHORT);
  }

  protected void getQuery(String stringUrl,boolean retryOnFailure,OkHttpQuery.Timeout timeout) {
    mOkHttpQuery=new OkHttpQuery(retryOnFailure,timeout);
    // A multipart builder set through OkMethods takes precedence and is built now. Otherwise the
    // plain body is used, and it may be null, which leaves the request a GET.
    RequestBody body = getMultipartBody() == null ? getBody() : getMultipartBody().build();
    call(stringUrl,mOkHttpQuery,body);
  }

  protected void getQuery(String stringUrl,boolean retryOnFailure,int connectTimeout,int writeTimeout,int readTimeout) {
    mOkHttpQuery=new OkHttpQuery(retryOnFailure,connectTimeout,writeTimeout,readTimeout);
    RequestBody body = getMultipartBody() == null ? getBody() : getMultipartBody().build();
    call(stringUrl,mOkHttpQuery,body);
  }

  private void call(String stringUrl,OkHttpQuery okHttpQuery,RequestBody body) {
    try {
      // The callback's OutOfMemoryError guard only covers building and enqueueing the request; the
      // callbacks run later on a dispatcher thread, outside this try.
      okHttpQuery.AsyncQuery(stringUrl, body, getHeaders(), new OkHttpQuery.SimpleCallback() {
        @Override
        public void onFailure(@NonNull Call call, @NonNull IOException e) {
          gotException(e, 303);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response)
            throws IOException {
          gotResponse(response);
        }

        // enqueue reports only through the Callback methods that take a Call, so these
        // one-argument SimpleCallback methods are never reached on this path.
        @Override
        public void onFailure(IOException e) {
        }

        @Override
        public void onResponse(Response response) {
        }
      });
    }catch (OutOfMemoryError e){
      System.out.println("UUUUPS! Memory goodbye, see you soon.");
    }
  }

  private void gotException(final IOException e, final int code) {
    // The error is posted to the main thread first; the stack trace is then printed on the calling
    // thread.
    if (e == null) return;

    mainHandler.post(new Runnable() {
      @Override public void run() {
        onError(e, code);
      }
    });

    e.printStackTrace();
  }

  private void gotResponse(final Response response) throws IOException {
    // ExecutorService.shutdown lets running tasks finish but refuses new ones, so this client's
    // dispatcher serves no further calls; the next getQuery builds a new client.
    mOkHttpQuery.getDispatcher().executorService().shutdown();
    // A non-2xx status reports onError with the HTTP status code, and the code below still goes on
    // to read the body and call onParse.
    if (!response.isSuccessful()) gotException(new IOException("Unexpected code " + response),response.code());

    ResponseBody responseBody = response.body();
    // The body is read here on the dispatcher thread, so only the finished String crosses to the
    // main thread. The value is null when the response has no body.
    String val = responseBody != null ? responseBody.string() : null;
    if (getMainHandler() == null) {
      onParse(val,response.code());
    } else {
      final String finalVal = val;
      postToMainThread(new Runnable() {
        @Override
        public void run() {
          onParse(finalVal, response.code());
        }
      });
    }
  }

  /**
   * Shutting down the executor does not cancel a call already in flight. It only stops the most
   * recently created query's dispatcher from starting new work.
   */
  public void getStopImmediate(){
    if(mOkHttpQuery!=null)
      mOkHttpQuery.getDispatcher().executorService().shutdown();
  }

  public interface OnFinallyQuery{
    void onFinish();
  }

}
