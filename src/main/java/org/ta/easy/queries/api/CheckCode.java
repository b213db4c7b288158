/*
 * Checks a confirmation code for the client's phone with the server and, on success, builds a
 * ClientModel from the returned user data. The phone and code are kept in fields so the
 * constructor can send the check_code request and onParse can set both on the new ClientModel.
 * Replies go to onSuccess, to onServerError with the server's error code, or to onError for
 * timeouts, malformed JSON and an accepted code without user data.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CheckCode extends OkAsyncQuery {

	private boolean mTimeOut = false;
	private OnCheckCodeTaskListener mListener;
	/**
	 * Copied from the Options client at construction, because onParse has no other access to it.
	 */
	private String mPhone = "";
	private String mCode = "";

	public CheckCode(Options op, String code, OnCheckCodeTaskListener l) {
		super();

		mListener = l;
		mPhone = op.getClient().getPhone();
		mCode = code;

		getQuery(op
				.getService()
				.getServiceUri()
				.appendQueryParameter("command", "check_code")
				.appendQueryParameter("id_taxi",
						String.valueOf(op.getService().getId()))
				.appendQueryParameter("phone",
						mPhone)
				.appendQueryParameter("code",
						mCode).build().toString());
	}

	@Override
	public void onParse(String responseMsg, int code) {
		if (!mTimeOut && responseMsg != null) {
			try {

				JSONObject jAnswer = new JSONObject(responseMsg);
				// A reply with no "check_code" object, or a null one, ends without any listener
				// call.
				if(jAnswer.has("check_code")
						&& !jAnswer.isNull("check_code"))
				{
					JSONObject jsonRoot = jAnswer.getJSONObject("check_code");
					int errorCode = jsonRoot.optInt("error", 0);
					// status defaults to 1 and error to 0, so only an explicit failing status or a
					// non-zero error rejects the code.
					boolean codeAuth = (jsonRoot.optInt(
							"status", 1) == 1) && (errorCode == 0);
	
					if (codeAuth) {
						if (jsonRoot.has("user_info")
								&& !jsonRoot.isNull("user_info")) {
	
							JSONObject jUser = jsonRoot.getJSONObject("user_info");
	
							ClientModel client = new ClientModel(jUser);
							// The phone and the code just checked are set on the client after it
							// is built from user_info.
							client.setPhone(mPhone);
							client.setCode(mCode);
	
							if (mListener != null)
								mListener.onSuccess(client);
	
						} else {
							// An accepted code without user_info reports ServerFails.NONE.
							if (mListener != null)
								mListener.onError(ServerFails.NONE);
						}
	
					} else {
						// Rejections pass the raw error code, which is 0 when only the status
						// failed.
						if (mListener != null)
							mListener.onServerError(errorCode);
					}
				}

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
	public void onError(IOException exception, int code) {
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}

	public interface OnCheckCodeTaskListener {

		public void onSuccess(ClientModel client);

		public void onError(ServerFails failInfo);

		public void onServerError(int errorCode);

	}

}
