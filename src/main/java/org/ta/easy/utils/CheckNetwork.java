/*
 * Reports network and internet availability to an OnCheckNetwork listener. isNetworkAvailable asks
 * the connectivity manager, fetched once in the constructor, whether any network is active. It
 * then either reports internet at once or starts an asynchronous HTTP probe whose result arrives
 * later through onInternet. Both probe classes apply the same result rule, and isNetworkAvailable
 * uses the OkAsyncQuery-based one.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.Headers;

import org.ta.easy.utils.net.OkAsyncQuery;

public final class CheckNetwork extends ContextWrapper {

	private ConnectivityManager mConnectivityManager;
	
	public CheckNetwork(Context base) {
		super(base);
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public interface OnCheckNetwork {
		public void onInternet(boolean b);
		public void onNetwork(boolean b);
	}

	/**
	 * onNetwork is called first, and onInternet follows only when a network exists, so with no
	 * network the listener never gets onInternet. A null listener makes the call do nothing.
	 */
	public void isNetworkAvailable(boolean check, OnCheckNetwork listener) {
		if (listener == null) return;

		if (isOnline()) {
			listener.onNetwork(true);
			// The probe runs only when check is true and the platform is below P; otherwise
			// internet is reported as present without any request.
			if (check && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
				new UrlCheck2("https://taxiadmin.org", listener);
			else
				listener.onInternet(true);
		} else {
			listener.onNetwork(false);
		}
	}

	public boolean isOnline() {
		// Any active network counts, whatever its connected state, and a missing manager counts as
		// offline.
		NetworkInfo netInfo = mConnectivityManager!=null ? mConnectivityManager.getActiveNetworkInfo() : null;
		return (netInfo != null);
	}

	@Deprecated
	private static class UrlCheck extends AsyncTask<URLConnection, Void, Boolean> {

		private OnCheckNetwork mListener;

		UrlCheck(OnCheckNetwork listener) {
			this("http://clients3.google.com/generate_204", listener);
		}

		UrlCheck(String url, OnCheckNetwork listener) {

			mListener = listener;

			try {
				// The probe starts from the constructor. If opening the connection throws, the
				// listener gets false at once and no task runs.
				this.execute(new URL(url).openConnection());
			} catch (IOException e) {
				mListener.onInternet(false);
				Log.e(getClass().getName(), "Error checking internet connection", e);
			}

		}

		@Override
		protected Boolean doInBackground(URLConnection... params) {

			try {
				HttpURLConnection urlc = (HttpURLConnection) (params[0]);
				urlc.setRequestProperty("User-Agent", "Android");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.connect();
				int code = urlc.getResponseCode();
				int length = urlc.getContentLength();

				// Internet is reported for any code other than 204, or for a 204 with a positive
				// content length. A 204 with length 0 or unknown (-1) gives false.
				return ((code != 204) || (length > 0));
			} catch (IOException e) {
				Log.e(getClass().getName(), "Error checking internet connection", e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean internet) {
			super.onPostExecute(internet);
			mListener.onInternet(internet);
		}

	}

	private static class UrlCheck2 extends OkAsyncQuery {

		private OnCheckNetwork mListener;

		UrlCheck2(OnCheckNetwork listener) {
			this("http://clients3.google.com/generate_204", listener);
		}

		UrlCheck2(String url, OnCheckNetwork listener) {
			mListener = listener;

			Headers.Builder headers = new Headers.Builder()
					.add("User-Agent", "Android")
					.add("Connection", "close");
			addHeaders(headers);
			getQuery(Uri.parse(url), false, 2);
		}

		@Override
		protected void onParse(String response, int code) {
			// Same rule as the AsyncTask probe, using the body length: code 200 gives true, an
			// empty 204 gives false.
			boolean internet = (code != 204) || (response.length() > 0);
			mListener.onInternet(internet);
		}

		@Override
		protected void onError(IOException e, int code) {
			// Any transport error counts as no internet.
			mListener.onInternet(false);
		}
	}
	
}
