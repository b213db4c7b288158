/*
 * Polls the server for the current state of one order, writes what it learns into that Order
 * object and hands it to an OnStatusOrderListener. The public constructor takes the service and
 * client from the TaxiService and ClientModel singletons and sends check_order_status at once.
 * onParse updates status, driver and, for unpaid orders, payment and trip figures, then replaces
 * the order's road from the route and unpaid detail, and finishes with onSuccess followed by
 * onStatusChange. Failures are only logged: no listener call is made on a timeout, a JSON error or
 * a non-numeric value.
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
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CheckStatusOrder extends OkAsyncQuery {

    private boolean mTimeOut = false;
    /**
     * The Order passed in is changed in place, so the caller's reference reflects every update.
     */
    private Order mOrder;
    private OnStatusOrderListener mListener;

    private CheckStatusOrder(Options op, Order order) {
        super();

        mOrder = order;

        Uri.Builder builder = op.getService().getServiceUri()
                .appendQueryParameter("command", "check_order_status")
                .appendQueryParameter("phone", op.getClient().getPhone())
                .appendQueryParameter("code", op.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(op.getService().getId()))
                .appendQueryParameter("id_order", String.valueOf(mOrder.getIdOrder()));

        getQuery(builder.build().toString());
    }

    /**
     * The listener is assigned after the private constructor has already called getQuery.
     */
    public CheckStatusOrder(Order o, OnStatusOrderListener listener) {
        this(new Options(TaxiService.getInstance(), ClientModel.getInstance()), o);
        this.mListener = listener;
    }

    @Override
    public void onParse(String responseMsg, int code) {
        if (!mTimeOut && responseMsg != null) {
            try {
                JSONObject jsonRoot = new JSONObject(responseMsg)
                        .getJSONObject("check_order_status");

                String idOrder = jsonRoot.getString("id_order");
                // An empty id becomes -1. A non-numeric id or status drops the reply, as a JSON
                // error does.
                idOrder = idOrder == null || idOrder.isEmpty() ? "-1" : idOrder;
                int orderId = Integer.parseInt(idOrder);
                // Status, driver and payment fields are updated only when the reply's id matches
                // this order; the route and unpaid detail below are read regardless.
                if (mOrder.getIdOrder() == orderId) {

                    // order_status must be numeric; "0" is used when it is absent.
                    String orderStatus = jsonRoot.optString("order_status", "0");

                    // Minutes until the car arrives; 0 when the reply has none.
                    int timeOnPos = jsonRoot.optInt("time_onpos", 0);

                    mOrder.setStatus(OrderStatus.getByID(Integer.parseInt(orderStatus)));
                    // The driver is reset on every matching reply and replaced only for a
                    // car-confirmed status that has car_info.
                    mOrder.setDriverModel(new Driver());

                    // A cancelled order stops here with isStatusValid false, so no route,
                    // onSuccess or second onStatusChange follows.
                    if (mOrder.getStatus().isCanceled()) {

                        if (mListener != null)
                            mListener.onStatusChange(mOrder.getStatus(), false);
                        return;
                    }

                    if (mOrder.getStatus().isUnpaid()) {
                        if (!jsonRoot.isNull("id_car"))
                            mOrder.setDriverModel(new Driver());

                        // For unpaid orders pay_type, date, time, time_wait_fact, price_fact and
                        // distance_fact are all required, and any missing one aborts the reply;
                        // pay_type 0, 1 and 2 map to cash, cashless and card, and anything else to
                        // cash.
                        int paymentType = jsonRoot.getInt("pay_type");
                        switch (paymentType) {
                            case 0:
                                mOrder.setPaymentType(PaymentType.CASH);

                                break;

                            case 1:
                                mOrder.setPaymentType(PaymentType.CASHLESS);

                                break;
                            case 2:
                                mOrder.setPaymentType(PaymentType.PAY_CARD);

                                break;

                            default:
                                mOrder.setPaymentType(PaymentType.CASH);
                                break;

                        }

                        mOrder.setDate(jsonRoot.getString("date"));
                        mOrder.setTime(jsonRoot.getString("time"));

                        mOrder.setTimeWaitFact(jsonRoot.getLong("time_wait_fact"));

                        mOrder.setPriceFact(jsonRoot.getDouble("price_fact"));

                        mOrder.setDistanceFact(jsonRoot.getDouble("distance_fact"));
                    }

                    if (mOrder.getStatus().isCarConfirmed()) {
                        if (jsonRoot.has("car_info")
                                && !jsonRoot.isNull("car_info")) {
                            JSONObject jCar = jsonRoot.getJSONObject("car_info");

                            Driver driverModel = new Driver(jCar);

                            // time_onpos is stored only here, together with a driver built from
                            // car_info.
                            mOrder.setTimeOnPost(timeOnPos);
                            mOrder.setDriverModel(driverModel);
                        }
                    }

                }

                // Route points are objects whose lat and lng are read as strings defaulting to
                // "0.0"; city and street are required for every point.
                if (jsonRoot.has("route")) {

                    JSONArray road = jsonRoot.getJSONArray("route");
                    ArrayList<LatLng> route = new ArrayList<>();
                    List<AddressPush> listAddress = new ArrayList<>();

                    for (int i = 0; i < road.length(); i++) {
                        JSONObject jsonPoint = road.getJSONObject(i);
                        double latitude = Double.parseDouble(jsonPoint.optString("lat", "0.0"));
                        double longitude = Double.parseDouble(jsonPoint.optString("lng", "0.0"));

                        route.add(new LatLng(latitude, longitude));

                        String city = jsonPoint.getString("city");
                        String street = jsonPoint.getString("street");

                        listAddress.add(new AddressPush(city, street, latitude, longitude));
                    }

                    // The road built from the route replaces the order's previous road.
                    mOrder.setRoad(listAddress);

                    if (mListener != null)
                        mListener.onRoute(route);

                }

                if (mOrder.getStatus().isUnpaid()) {
                    // isNull is also true for a missing key, so getUnpaid runs only when
                    // unpaid_detail is present and not null.
                    if (!jsonRoot.isNull("unpaid_detail")) {
                        JSONObject unpaidDetail = jsonRoot.optJSONObject("unpaid_detail");
                        mOrder = getUnpaid(mOrder, unpaidDetail);
                    }
                }

                Log.e(TAG, "Order: " + mOrder);

                if (mListener != null) {
                    // For a reply that parses, onSuccess always comes before onStatusChange with
                    // isStatusValid true.
                    mListener.onSuccess(mOrder);
                }

                if (mListener != null)
                    mListener.onStatusChange(mOrder.getStatus(), true);

            } catch (JSONException | NumberFormatException e) {
                Log.e(TAG, e.toString());
            }

        } else
            Log.e("checkStatusOrder", "UPS: HTTP_TIMEOUT");
    }

    @Override
    public void onError(IOException exception, int code) {
        // Only sets the flag; the listener hears nothing of the failure.
        mTimeOut = true;
    }

    /**
     * Overwrites the order's id, date, time, durations, distance and price from the detail and
     * replaces its road with two addresses from address_from and address_to, so this road wins
     * over one set from "route". Returns the same order, unchanged when detail is null.
     */
    private Order getUnpaid(Order order, JSONObject detail) throws JSONException {
        if (detail != null) {
            order.setIdOrder(detail.getInt("id"));
            order.setDate(detail.getString("date"));
            order.setTime(detail.getString("time"));
            order.setGeneralTime(detail.getLong("general_time"));
            order.setTimeWaitFact(detail.getLong("waiting_time"));
            order.setDistanceFact(detail.getDouble("distance"));
            order.setPriceFact(detail.getDouble("price"));

            List<AddressPush> list = new ArrayList<AddressPush>();

            list.add(new AddressPush(detail.getString("address_from")));
            list.add(new AddressPush(detail.getString("address_to")));

            order.setRoad(list);

        }

        return order;
    }

    // ###########################INTERFACE###########################
    public interface OnStatusOrderListener {

        void onSuccess(Order changedOrder);

        /**
         * isStatusValid is false only for the early cancelled-order call.
         */
        void onStatusChange(OrderStatus statusID, boolean isStatusValid);

        void onRoute(List<LatLng> route);

    }

}
