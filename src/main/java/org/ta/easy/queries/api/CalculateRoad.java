/*
 * Asks the taxi server for a price estimate of an order before it is placed and passes the result
 * to an OnCalculateCostListener. The constructor builds the whole pre_calculation request from the
 * Options' service, client and order and sends it at once through getQuery, so no further call is
 * needed. The reply arrives in onParse, which reports cost, distance, route, bonus, discount and
 * price-proposal data through separate listener calls and ends with onSuccess when the reply
 * parses. onError marks the query as failed, so a later onParse reports a timeout instead.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CalculateRoad extends OkAsyncQuery {

	/**
	 * Set only by onError; once true, onParse skips the reply and reports HTTP_TIMEOUT.
	 */
	private boolean mTimeOut = false;
	/**
	 * May be null; every callback is guarded, so a null listener just drops results.
	 */
	private OnCalculateCostListener mListener;

	public CalculateRoad(Options op, OnCalculateCostListener l) {
		super();
		mListener = l;

		// Stays empty when the service has no tariffs, so car_type is then sent empty unless the
		// order names one.
		String defaultCarType = new String();

		List<Tariffs.Tariff> tariffs = op.getService().getTariffsList();

		if (tariffs.size() > 0)
			defaultCarType = tariffs.get(0).getCarType();

		int bonuses = 0;
		// The server gets use_bonuses as 1 or 0 rather than true or false.
		if (op.getOrder().isUseBonus())
			bonuses = 1;

		// The order's own car type wins when it is non-null and non-empty; otherwise the first
		// tariff's type is used.
		String desiredCarType = (op.getOrder().getTariffCar() != null
				&& !op.getOrder().getTariffCar().isEmpty()) ? op.getOrder()
				.getTariffCar() : defaultCarType;

		Uri.Builder uri = op
				.getService()
				.getServiceUri()
				.appendQueryParameter("command", "pre_calculation")
				.appendQueryParameter("id_taxi",
						String.valueOf(op.getService().getId()))
				.appendQueryParameter("phone",
						op.getClient().getPhone())
				.appendQueryParameter("code",
						op.getClient().getCode())

				.appendQueryParameter("use_bonuses",
						String.valueOf(bonuses))

				.appendQueryParameter("car_type",
						desiredCarType);

		// The advanced parameter is sent only for pre-orders and carries the PreOrderTime's string
		// form.
		if (op.getOrder().getPreOrderTime().isPreOrder())
			uri.appendQueryParameter("advanced",
					op.getOrder().getPreOrderTime().toString());

		// Maps the payment type to the server's numeric code: CASH 0, CASHLESS 1, PAY_CARD 2, and
		// any other value falls back to 0.
		switch (op.getOrder().getPaymentType()) {
		case CASH:
			uri.appendQueryParameter("pay_type", "0");
			break;
		case CASHLESS:
			uri.appendQueryParameter("pay_type", "1");
			break;
		case PAY_CARD:
			uri.appendQueryParameter("pay_type", "2");
			break;
		default:
			uri.appendQueryParameter("pay_type", "0");
			break;
		}

		// Array parameters are appended by hand as "name[]=value"
		StringBuilder sb = new StringBuilder(uri.build().toString());
		// Road points go out as latitude,longitude in road order, written by hand rather than
		// through Uri.Builder; a two-point road at (1.5, 2.5) and (3.0, 4.0) adds
		// "&point[]=1.5,2.5&point[]=3.0,4.0".
		for (int i = 0; i < op.getOrder().getRoad().size(); i++) {
			sb.append("&");
			sb.append("point");
			sb.append("[]");
			sb.append("=");
			sb.append(op.getOrder().getRoad().get(i).getLatitude());
			sb.append(",");
			sb.append(op.getOrder().getRoad().get(i).getLongitude());
		}

		// Each additional tariff id is sent as its own add_tariff[] entry; an empty list adds
		// nothing.
		for (Integer id : op.getOrder().getTariffAdditional()) {
			sb.append("&");
			sb.append("add_tariff");
			sb.append("[]");
			sb.append("=");
			sb.append(id);
		}

		// Starts the request; results come back only through onParse or onError.
		getQuery(sb.toString());
	}

	@Override
	public void onParse(String responseMsg, int code) {
		// A null body is treated the same as a timeout.
		if (!mTimeOut && responseMsg != null) {
			try {
				Order route = new Order();
				// The reply must hold a "pre_calculation" object and a "distance" value; without
				// either, a JSONException ends parsing with SERVER_ERROR.
				JSONObject jsonRoot = new JSONObject(responseMsg)
						.getJSONObject("pre_calculation");
				// A missing sum reads as 0, which triggers onCostError below.
				double cost = jsonRoot.optDouble("sum", 0);
				String distance = jsonRoot.getString("distance");

				// Cost and distance errors are only reported; parsing continues, and onSuccess can
				// still fire with the zero cost or bad distance.
				if (cost == 0) {
					if (mListener != null)
						mListener.onCostError();
				}

				// The literal text "null" counts as no distance, as does an empty string.
				if (distance.equals("null") || distance.equals("")) {
					if (mListener != null)
						mListener.onDistanceError();
				}

				route.setDistance(distance);
				route.setCost(cost);

				// A missing "route" key throws and ends parsing with SERVER_ERROR before any bonus
				// or discount callback.
				JSONArray jsonArray = jsonRoot.getJSONArray("route");
				Log.i(TAG, "ROUTE ARR " + jsonArray);
				ArrayList<LatLng> list = new ArrayList<LatLng>();

				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Log.i(TAG, "ROUTE: " + jsonArray.getString(i));
						// Each route element is a "lat,lng" string split on the comma, so
						// "1.5,2.5" gives LatLng(1.5, 2.5).
						double lat = Double.parseDouble(jsonArray.getString(i)
								.split(",")[0]);
						double lng = Double.parseDouble(jsonArray.getString(i)
								.split(",")[1]);
						list.add(new LatLng(lat, lng));
					}
				} else {
					// An empty route reports onRouteError, and onRouteListUpdate still receives
					// the empty list.
					if (mListener != null)
						mListener.onRouteError();
				}

				if (mListener != null)
					mListener.onRouteListUpdate(list);

				double bonusAll = jsonRoot.optDouble("bonus_all", 0);
				double bonusSum = jsonRoot.optDouble("bonus_sum", 0);

				// Bonus limits stay 0 when "bonus_limits" or either of its keys is absent.
				int minSum = 0;
				int maxSum = 0;

				if (jsonRoot.has("bonus_limits")) {
					JSONObject jBonus = jsonRoot.getJSONObject("bonus_limits");
					if (jBonus.has("min_sum"))
						minSum = jBonus.getInt("min_sum");
					if (jBonus.has("max_sum"))
						maxSum = jBonus.getInt("max_sum");
				}

				if (mListener != null) {
					// Argument order is min, bonus_all, max, bonus_sum, matching onBonus(minSum,
					// bonusAll, maxSum, bonusSum). Absent values are 0.
					mListener.onBonus(minSum, bonusAll, maxSum, bonusSum);
				}

				int discountType = 0;
				// -1 marks no discount to onSuccess; type 0 makes isFixPrice false.
				double discountValue = -1;

				if (jsonRoot.has("discount")) {
					JSONObject jDiscount = jsonRoot.getJSONObject("discount");

					// Both keys are required once "discount" exists, and getInt truncates a
					// fractional value, so 7.5 arrives as 7.0.
					discountType = jDiscount.getInt("type");
					discountValue = jDiscount.getInt("value");

				}

				boolean canProposePrice = false;
				double minLimit = 0;
				double maxLimit = 0;
				double step = 0;

				// onProposePrice is called only when the reply has "propose_price", and the
				// computed cost is passed as its default value.
				if (jsonRoot.has("propose_price")) {
					JSONObject jProposePrice = jsonRoot
							.getJSONObject("propose_price");
					canProposePrice = jProposePrice.optBoolean("enabled", false);
					step = jProposePrice.optDouble("step", 0);
					minLimit = jProposePrice.optDouble("min_limit", 0);
					maxLimit = jProposePrice.optDouble("max_limit", 0);

					if (mListener != null)
						mListener.onProposePrice(canProposePrice, minLimit,
								maxLimit, cost, step);

				}

				// Called last, after all other callbacks for this reply; isFixPrice is true only
				// for discount type 1.
				if (mListener != null) {
					mListener.onSuccess(route, discountValue,
							discountType == 1);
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
		// Marks the query as failed, so an onParse arriving afterwards reports HTTP_TIMEOUT rather
		// than parsing.
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}

	// ###########################INTERFACE###########################
	public interface OnCalculateCostListener {

		/**
		 * sale is -1 when no discount came back.
		 */
		void onSuccess(Order order, double sale, boolean isFixPrice);

		void onError(ServerFails failInfo);

		void onCostError();

		void onDistanceError();

		void onRouteError();

		void onRouteListUpdate(ArrayList<LatLng> list);

		void onBonus(double minSum, double bonusAll, double maxSum, double bonusSum);

		/**
		 * defaultVal is the cost from the same reply.
		 */
		void onProposePrice(boolean canProposePrice, double minLimit,
				double maxLimit, double defaultVal, double step);

	}

}
