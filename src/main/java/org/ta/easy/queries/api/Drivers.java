/*
 * Fetches a list of drivers as JSON and passes them to an OnTripsDriverListener as Driver objects.
 * The constructor sends the request at once to a fixed address that does not depend on the Options
 * passed in. onParse builds the list, and onError flags the query so a later onParse reports
 * HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Driver;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class Drivers extends OkAsyncQuery {

	private boolean mTimeOut = false;
	private OnTripsDriverListener mListener;

	public Drivers(Options op, OnTripsDriverListener l) {
		super();
		mListener = l;
		getQuery("http://api.example/taxi/client_app/drivers.json");
	}

	@Override
	protected void onParse(String responseMsg, int code) {
		if (!mTimeOut && responseMsg != null) {

			try {
				List<Driver> driversList = new ArrayList<>();

				JSONObject object = new JSONObject(responseMsg);

				// A missing or null "get_drivers_list" still reports success, with an empty list.
				if (object.has("get_drivers_list") && !object.isNull("get_drivers_list")) {
					JSONArray jArrayList = object.getJSONArray("get_drivers_list");

					if (jArrayList != null && jArrayList.length() > 0)
						for (int i = 0; i < jArrayList.length(); i++) {
							// Every element must be a JSON object; one that is not throws, and the
							// whole reply becomes SERVER_ERROR.
							driversList.add(new Driver(jArrayList.getJSONObject(i)));
						}

				}

				// onSuccess gets the list even when it is empty.
				if (mListener != null)
					mListener.onSuccess(driversList);

			} catch (JSONException e) {
				Log.e(TAG, e.toString());
				if (mListener != null)
					mListener.onError(ServerFails.SERVER_ERROR);
			}
		} else {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);
		}
	}

	@Override
	protected void onError(IOException exception, int code) {
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}

	// ###########################INTERFACE###########################
	public interface OnTripsDriverListener {

		public void onSuccess(List<Driver> data);

		public void onError(ServerFails failInfo);

	}

}
