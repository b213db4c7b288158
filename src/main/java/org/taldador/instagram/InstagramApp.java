/*
 * Runs the Instagram OAuth code flow and then fetches the signed-in user's profile. getOpenWebAuth
 * builds an Intent for LoginActivity carrying the authorize URL and callback, and the caller
 * passes that activity's result to onResult, which posts the returned code to the token endpoint
 * on a worker thread. Each worker reports through ManageHandler on the main looper: a token
 * success starts fetchUserName, whose success delivers the filled Session through onSuccess, while
 * a failure in either stage calls onFail. setListener must be called before onResult, since every
 * outcome goes through mListener.
 */
package org.taldador.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class InstagramApp extends ContextWrapper {
	private OAuthAuthenticationListener mListener;
	private ProgressDialog mProgress;
	private String mAuthUrl;
	private String mClientId;
	private String mClientSecret;
	private String mCallbackUrl;
	private Session mSession;
	private Handler mHandler;

	/**
	 * Message what codes; arg1 marks the stage, 1 for the token request and 2 for the profile
	 * request, so WHAT_ERROR can say which one failed.
	 */
	private static final int WHAT_FINALIZE = 0;
	private static final int WHAT_ERROR = 1;
	private static final int WHAT_FETCH_INFO = 2;
	private static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token";
	private static final String API_URL = "https://api.instagram.com/v1";
	private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";

	public InstagramApp(Context context, String clientId, String clientSecret,
			String callbackUrl) {
		super(context);
		mHandler = new ManageHandler(Looper.getMainLooper(), this);
		mClientId = clientId;
		mClientSecret = clientSecret;
		mCallbackUrl = callbackUrl;
		// The authorize URL carries the client id, redirect URI, response_type=code and the
		// requested scopes; the same callback URL is sent again in the token request.
		mAuthUrl = Uri
				.parse(AUTH_URL)
				.buildUpon()
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", mCallbackUrl)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope",
						"basic likes comments relationships").build()
				.toString();
		// Not cancelable, so the user cannot close it while a request runs; only the handler
		// dismisses it, on error or on finish.
		mProgress = new ProgressDialog(context);

		mProgress.setCancelable(false);
	}

	public Intent getOpenWebAuth() {
		return new Intent(getBaseContext(), LoginActivity.class).putExtra(
				"INST_API_URL", mAuthUrl).putExtra("CUSTOM_URL", mCallbackUrl);
	}

	public void onResult(Intent data) {
		Bundle resultBundle = data != null ? data.getExtras() : null;
		if (resultBundle != null) {
			// A UserCode extra starts the token exchange and an Error extra fails at once; a
			// result with neither, or with no extras, is ignored and no callback fires.
			if (resultBundle.get("UserCode") != null) {
				getAccessToken(resultBundle.getString("UserCode"));
			} else if (resultBundle.get("Error") != null) {
				String errorString = resultBundle.getString("Error");
				mListener.onFail(new Exception(String.format(
						"Authorization failed with: %s", errorString)));
			}
		}
	}

	private void getAccessToken(final String code) {
		mProgress.setMessage("Getting access token ...");
		mProgress.show();

		new Thread() {
			@Override
			public void run() {
				// Starts as WHAT_FETCH_INFO and switches to WHAT_ERROR on any exception, such as
				// an HTTP error status making getInputStream throw, or a body that is not JSON.
				int what = WHAT_FETCH_INFO;
				try {
					URL url = new URL(TOKEN_URL);
					HttpsURLConnection urlConnection = (HttpsURLConnection) url
							.openConnection();
					urlConnection.setReadTimeout(10000);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					Uri.Builder builder = new Uri.Builder()
							.appendQueryParameter("client_id", mClientId)
							.appendQueryParameter("client_secret", mClientSecret)
							.appendQueryParameter("grant_type",
									"authorization_code")
							.appendQueryParameter("redirect_uri", mCallbackUrl)
							.appendQueryParameter("code", code);
					// The parameters are form-encoded into the POST body, not appended to the URL.
					String query = builder.build().getEncodedQuery();

					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, Charset.forName("UTF-8")));
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();

					urlConnection.connect();

					String response = streamToString(urlConnection
							.getInputStream());
					JSONObject jsonObj = new JSONObject(response);

					// Session keeps only the token and user id; if the JSON lacks them the session
					// stays empty, yet the flow still moves on to the profile fetch.
					mSession = new Session(jsonObj);

				} catch (Exception ex) {
					what = WHAT_ERROR;
					ex.printStackTrace();
				}

				// Results reach the main thread only through the handler; the listener is never
				// called from this worker thread.
				mHandler.sendMessage(mHandler.obtainMessage(what, 1, 0));
			}
		}.start();
	}

	private void fetchUserName() {
		mProgress.setMessage("Finalizing ...");
		new Thread() {
			@Override
			public void run() {
				// The reverse of getAccessToken: failure is assumed until the profile JSON has
				// been stored.
				int what = WHAT_ERROR;
				try {
					// Builds .../v1/users/{id}?access_token=... from the id and token taken from
					// the token response.
					Uri.Builder builder = Uri.parse(API_URL).buildUpon()
							.appendEncodedPath("users")
							.appendEncodedPath(mSession.getId())
							.appendQueryParameter("access_token",
									mSession.getToken());
					Uri uri = builder.build();
					URL url = new URL(uri.toString());

					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.connect();

					String response = streamToString(urlConnection
							.getInputStream());
					JSONObject jsonObj = new JSONObject(response);
					mSession.setValue(jsonObj);
					what = WHAT_FINALIZE;

				} catch (Exception ex) {
					ex.printStackTrace();
				}

				mHandler.sendMessage(mHandler.obtainMessage(what, 2, 0));
			}
		}.start();
	}

	public void setListener(OAuthAuthenticationListener listener) {
		mListener = listener;
	}

	/**
	 * Joins lines without separators, which keeps JSON parseable; a null stream gives an empty
	 * string, and the stream is closed in finally even when reading fails.
	 */
	private String streamToString(InputStream is) throws IOException {
		String str = "";

		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
			} finally {
				is.close();
			}

			str = sb.toString();
		}

		return str;
	}

	public interface OAuthAuthenticationListener {
		void onSuccess(Session user);

		void onFail(Exception error);
	}

	/**
	 * A static class holding only a weak reference, so queued messages do not keep InstagramApp
	 * alive; if it has been collected, the message is dropped.
	 */
	private static class ManageHandler extends Handler {

		private final WeakReference<InstagramApp> appReference;

		ManageHandler(Looper looper, InstagramApp app) {
			super(looper);
			appReference = new WeakReference<>(app);
		}

		@Override
		public void handleMessage(Message msg) {
			InstagramApp app = appReference.get();
			if (app != null) {
				switch (msg.what) {

					case WHAT_ERROR:
						app.mProgress.dismiss();
						if (msg.arg1 == 1) {
							app.mListener.onFail(new Exception(
									"Failed to get access token"));
						} else if (msg.arg1 == 2) {
							app.mListener.onFail(new Exception("Failed to get user information"));
						}

						break;
					case WHAT_FETCH_INFO:
						app.fetchUserName();
						break;
					// WHAT_FINALIZE lands here: the dialog closes and the Session, now with token
					// and profile, goes to the listener.
					default:
						app.mProgress.dismiss();
						app.mListener.onSuccess(app.mSession);
						break;
				}
			}
		}
	}
}
