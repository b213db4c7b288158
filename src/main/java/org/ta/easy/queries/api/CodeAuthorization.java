/*
 * Asks the server to send a login code for a phone number and reports the reply to an
 * OnGetSMSTaskListener. Message prepares the request, choosing the call_code or register_phone
 * command, and the constructor sends it at once while keeping the phone for the success callback.
 * onParse hands the body to getJsonParse, which accepts either reply key and routes success, a
 * server message, a coded failure, malformed JSON or a timeout to the matching listener method.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CodeAuthorization extends OkAsyncQuery {

	private boolean mTimeOut = false;
	private OnGetSMSTaskListener mListener;
	private String mPhoneNumber;

	/**
	 * Carries the prepared request builder and phone; the outer class reads its private fields
	 * directly.
	 */
	public static class Message {
		private TaxiService _service;
		private String _phone;
		private Uri.Builder _uri;

		public Message(TaxiService service, String phone, boolean callMe) {

			_service = service;
			_phone = phone;

			// callMe true selects the call_code command, false selects register_phone.
			_uri = service
					.getServiceUri()
					.appendQueryParameter("command",
							(callMe) ? "call_code"
									: "register_phone")
					.appendQueryParameter("id_taxi",
							String.valueOf(service.getId()))
					.appendQueryParameter("phone",
							phone);
		}

		public TaxiService getService() {
			return _service;
		}

	}

	public CodeAuthorization(Message message, OnGetSMSTaskListener l) {
		super();
		mListener = l;
		// Kept so onSuccess can report which phone the code belongs to.
		mPhoneNumber = message._phone;

		getQuery(message._uri.build().toString());
	}

	@Override
	public void onParse(String responseMsg, int code) {
		getJsonParse(responseMsg);

	}

	@Override
	public void onError(IOException exception, int code) {
		// Sets the flag so a later onParse reports HTTP_TIMEOUT.
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}

	private void getJsonParse(String responseMsg) {
		if (!mTimeOut && responseMsg != null) {
			try {

				JSONObject jsonRoot = new JSONObject(responseMsg);
				// The response key follows the command sent, so "register_phone" is tried first
				// and then "call_code"; with neither, the reply is a server error.
				JSONObject object = jsonRoot.optJSONObject("register_phone");
				if (object == null)
					object = jsonRoot.getJSONObject("call_code");

				// status defaults to 1 and error to 0, so only an explicit failure counts as
				// refused.
				boolean regStatus = (object
						.optInt("status", 1) == 1)
						&& (object.optInt("error", 0) == 0);

				if (regStatus) {
					// onSuccess gets the code from the reply, or an empty string when it has none.
					if (mListener != null)
						mListener.onSuccess(mPhoneNumber,
								object.optString("code"));
				} else {
					if (mListener != null) {
						String errorMessage = object
								.optString("error_data");
						// A refusal without "error_data" is told by its error code.
						if (!errorMessage.isEmpty())
							mListener.onServerException(errorMessage);
						else
							mListener.onError(ServerFails.getWhichOne(object.optInt("error")));
					}
				}

			} catch (JSONException e) {
				Log.i(TAG, e.toString());
				if (mListener != null)
					mListener.onError(ServerFails.SERVER_ERROR);
			}
		} else {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);
		}
	}

	// ###########################INTERFACE###########################
	public interface OnGetSMSTaskListener {

		/**
		 * code is empty when the reply carried none.
		 */
		void onSuccess(String phone, String code);

		void onServerException(String error);

		void onError(ServerFails failInfo);

	}

}
