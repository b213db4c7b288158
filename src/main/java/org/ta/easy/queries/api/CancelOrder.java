/*
 * Asks the server to cancel one order by id for the client in the given Options and tells an
 * OnCancelOrderListener whether it worked. The constructor sends the cancel_order request at once.
 * onParse reads the reply, and onError sets a flag that makes a later onParse report HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

@Deprecated
public class CancelOrder extends OkAsyncQuery {

	private boolean mTimeOut = false;
	private OnCancelOrderListener mListener;

	public CancelOrder(Options op, int idOrder, OnCancelOrderListener l) {
		super();
		mListener = l;
		getQuery(op
				.getService()
				.getServiceUri()
				.appendQueryParameter("command", "cancel_order")
				.appendQueryParameter("id_taxi",
						String.valueOf(op.getService().getId()))
				.appendQueryParameter("phone",
						op.getClient().getPhone())
				.appendQueryParameter("code",
						op.getClient().getCode())
				.appendQueryParameter("id_order",
						String.valueOf(idOrder)).build().toString());
	}

	@Override
	public void onParse(String responseMsg, int code) {
		if (!mTimeOut && responseMsg != null) {
			try {

				// A reply without a "cancel_order" object throws and is reported as SERVER_ERROR.
				JSONObject jsonRoot = new JSONObject(responseMsg).getJSONObject("cancel_order");
				// Missing fields favour success: status defaults to 1 and error to 0, so a bare
				// "cancel_order" object counts as cancelled.
				boolean cancelOrder = ( ( jsonRoot.optInt("status", 1) == 1)
						&& ( jsonRoot.optInt("error", 0) == 0) );
				if (mListener != null) {
					// A refusal carries no detail, only ServerFails.NONE.
					if (cancelOrder)
						mListener.onSuccess();
					else
						mListener.onError(ServerFails.NONE);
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

	// ###########################INTERFACE###########################
	public interface OnCancelOrderListener {

		void onSuccess();

		void onError(ServerFails failInfo);

	}

}
