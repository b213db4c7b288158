/*
 * Creates a new taxi order or cancels an existing one, and parses the service's reply for either.
 * The first constructor picks the car type, builds a "new_order" GET URL with buildGetQuery and
 * sends it with OkHttpQuery.Timeout.LONG. The second constructor builds a "cancel_order" URL. Each
 * constructor sets only one of mOrderListener and mCancelListener. onParse tells the two cases
 * apart by whether the reply holds a "new_order" object. buildPostQuery assembles the same order
 * fields as a JSON object.
 */
package org.ta.easy.queries.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;
import org.ta.easy.utils.net.OkHttpQuery;

public class OrderQuery extends OkAsyncQuery {

    private OnCreateOrderListener mOrderListener;
    private OnCancelOrderListener mCancelListener;
    private boolean mTimeOut = false;

    public OrderQuery(Context context, Options options, double price, String comment, OnCreateOrderListener listener){
         mOrderListener = listener;

        // The car type starts empty, becomes the first tariff's car type when any tariff exists,
        // and is overridden by the order's own non-empty tariff car. With no tariffs and no chosen
        // car, car_type is sent as an empty string.
        String carType = new String();

        List<Tariffs.Tariff> listTariff = options.getService().getTariffsList();

        if (listTariff.size() > 0)
            carType = listTariff.get(0).getCarType();

        int useBonuses = (options.getOrder().isUseBonus()) ? 1 : 0;

        if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty())
            carType = options.getOrder().getTariffCar();

        Uri.Builder uri = options.getService().getServiceUri().appendQueryParameter("command", "new_order");

        String command = buildGetQuery(context, options, uri, carType, comment, price, useBonuses);

        getQuery(command, false, OkHttpQuery.Timeout.LONG);
    }

    /**
     * mOrderListener stays null here, which lets the error paths in onParse and onError fall
     * through to mCancelListener.
     */
    public OrderQuery(Options options, int orderId, OnCancelOrderListener listener){
        mCancelListener = listener;

        String buildCommand = options.getService().getServiceUri()
                .appendQueryParameter("command", "cancel_order")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_order", String.valueOf(orderId)).build().toString();

        getQuery(buildCommand);
    }

    @Override
    public void onParse(String jsonResponse, int responseCode) {
        if (mTimeOut || jsonResponse == null){
            if (mOrderListener != null) mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }

        try{
            JSONObject rootObject = new JSONObject(jsonResponse);
            JSONObject orderObject;
            // For new order create
            boolean isCancel = false;
            orderObject = rootObject.optJSONObject("new_order");
            if (orderObject == null) {
                isCancel = true;
            }
            // For order cancel
            if (isCancel) orderObject = rootObject.optJSONObject("cancel_order");
            // Neither object: an error like a malformed reply.
            if (orderObject == null) throw new JSONException("no new_order or cancel_order");

            // Both reads default when the key is absent, to error 0 and status 1, so an object
            // with neither key counts as success. Example: {"status":1,"error":3} fails and is
            // reported as getWhichOne(3).
            int err=orderObject.optInt("error",0);
            boolean isSuccess = (orderObject.optInt("status",1) == 1 && orderObject.optInt("error",0) == 0);
            if (isCancel) {
                if (isSuccess && mCancelListener != null) mCancelListener.onSuccess();
                else if (mCancelListener != null) mCancelListener.onError(ServerFails.NONE);
            }
            else {
                if (isSuccess) {
                    // id_order is required on success and may arrive as a numeric string. An empty
                    // string yields order id 0.
                    String id = orderObject.getString("id_order");
                    int orderId = 0;
                    if (id != null && !id.isEmpty()) orderId = Integer.parseInt(id);
                    if (mOrderListener != null) mOrderListener.onSuccess(orderId);
                }
                else if (mOrderListener != null) mOrderListener.onError(ServerFails.getWhichOne(err));

            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // Tries the order listener first; on a cancel instance that listener is null, so the
            // cancel listener is told instead.
            if (mOrderListener != null) mOrderListener.onError(ServerFails.SERVER_ERROR);
            else if (mCancelListener != null) mCancelListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    @Override
    public void onError(IOException error, int responseCode) {
        mTimeOut = true;
        // An I/O failure is reported as SERVER_ERROR to whichever listener this instance holds.
        if (mOrderListener != null) mOrderListener.onError(ServerFails.SERVER_ERROR);
        else if (mCancelListener != null) mCancelListener.onError(ServerFails.SERVER_ERROR);
    }

    /**
     * Phone and code come from the ClientModel singleton here, while the taxi id comes from
     * options. After uri.build(), the add_tariff[] entries and the buildAddressForPush text are
     * joined as raw text, so they do not pass through Uri.Builder's encoding.
     */
    private String buildGetQuery(Context context, Options options, Uri.Builder uri, String carType, String priceComment, double price, int useBonuses){

        uri.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                    .appendQueryParameter("phone", ClientModel.getInstance().getPhone())
                    .appendQueryParameter("code", ClientModel.getInstance().getCode());

        // Sent only when positive, with two decimals and a point whatever the device's locale:
        // 150.5 gives "150.50".
        if (price > 0) uri.appendQueryParameter("propose_price",
                                                String.format(Locale.US, "%.2f", price));

        uri.appendQueryParameter("car_type", carType)
                    .appendQueryParameter("message", priceComment)
                    .appendQueryParameter("use_bonuses", String.valueOf(useBonuses))
                    .appendQueryParameter("device_type", "-1");

        // Payment mapping: CASH is "0", CASHLESS is "1", PAY_CARD is "2", and any other type falls
        // back to "0".
        switch (options.getOrder().getPaymentType()){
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
        }

        // id_car is sent only for a positive id, so 0 or a negative value leaves the car choice
        // out.
        int idCar = options.getOrder().getIdCar();
        if ( idCar > 0){
            uri.appendQueryParameter("id_car", String.valueOf(idCar));
        }

        // The pre-order time is sent in its toString form, and only when isPreOrder is true.
        if (options.getOrder().getPreOrderTime().isPreOrder())
            uri.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());

        StringBuilder builder = new StringBuilder(uri.build().toString());

        // Example: additional tariffs [3, 7] append "&add_tariff[]=3&add_tariff[]=7".
        for(Integer item : options.getOrder().getTariffAdditional()){
            builder.append("&add_tariff[]=").append(item);
        }

        // The address text is appended last, after the tariff entries.
        return builder.toString().concat(options.getOrder().buildAddressForPush(context));
    }

    /**
     * Holds the same fields as buildGetQuery, but as a JSON object. add_tariff is added only when
     * non-empty. On JSONException the object is returned as filled so far.
     */
    private JSONObject buildPostQuery(Context context, Options options, String carType, String priceComment, double price, int useBonuses){

        JSONObject object = new JSONObject();

        try{
            object.put("command", "new_order");
            // Numeric fields such as id_taxi, use_bonuses, device_type and pay_type are stored as
            // JSON numbers here, where buildGetQuery sends them as strings.
            object.put("id_taxi", options.getService().getId());
            object.put("phone", ClientModel.getInstance().getPhone());
            object.put("code", ClientModel.getInstance().getCode());

            if (price > 0) object.put("propose_price",
                                      String.format(Locale.US, "%.2f", price));
            object.put("car_type", carType);
            object.put("message", priceComment);
            object.put("use_bonuses", useBonuses);
            object.put("device_type", -1);

            switch (options.getOrder().getPaymentType()){
                case CASH:
                    object.put("pay_type", 0);
                    break;
                case CASHLESS:
                    object.put("pay_type", 1);
                    break;
                case PAY_CARD:
                    object.put("pay_type", 2);
                    break;
                default:
                    object.put("pay_type", 0);
            }

            int idCar = options.getOrder().getIdCar();
            if ( idCar > 0) object.put("id_car", idCar);

            if (options.getOrder().getPreOrderTime().isPreOrder())
                object.put("advanced", options.getOrder().getPreOrderTime().toString());

            // The additional tariffs go in as one JSON array instead of repeated add_tariff[]
            // parameters.
            JSONArray tariffArray = new JSONArray();
            for(Integer item : options.getOrder().getTariffAdditional()){
                tariffArray.put(item);
            }

            if (tariffArray.length() > 0)
                object.put("add_tariff", tariffArray);

            // buildJsonAddress writes the address fields directly into the same object.
            options.getOrder().buildJsonAddress(context, object);
        } catch (JSONException e) {
            e.fillInStackTrace();
        }

        return object;
    }

    public interface OnCreateOrderListener{
        void onSuccess(int orderId);
        void onError(ServerFails code);
    }

    public interface OnCancelOrderListener{
        void onSuccess();
        void onError(ServerFails code);
    }
}
