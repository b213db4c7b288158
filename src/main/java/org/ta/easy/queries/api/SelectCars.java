/*
 * Asks the taxi service for free cars near a map point and passes the parsed drivers to a
 * listener. The constructor picks the car type, builds the get_select_cars query from the client's
 * phone and code and the coordinates, and starts it. onParse turns the get_select_cars array into
 * Driver objects, and onError sets mTimeOut so that a later onParse reports HTTP_TIMEOUT instead
 * of parsing.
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
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class SelectCars extends OkAsyncQuery {

    public interface OnFreeCarListener {
        void onShowNearestCars(List<Driver> drivers);
        void onEmptyNearestCars();
        void onError(ServerFails fail);
    }

    private OnFreeCarListener mListener;
    private boolean mTimeOut = false;

    public SelectCars(final Options options, LatLng latLng, OnFreeCarListener listener) {
        this.mListener = listener;
        // Starts empty, so car_type is sent empty when the service has no tariffs and the order
        // names none.
        String carTariff = new String();

        // The first tariff's car type is the default, and a non-empty tariff on the current order
        // overrides it. For example, with tariffs economy and comfort and an order tariff of
        // comfort, comfort is sent; with an order tariff that is null or empty, economy is sent.
        final List<Tariffs.Tariff> carList = options.getService().getTariffsList();
        if (carList.size() > 0) {
            carTariff = carList.get(0).getCarType();
        }

        if (options.getOrder().getTariffCar() != null) {
            if (!options.getOrder().getTariffCar().isEmpty()) {
                carTariff = options.getOrder().getTariffCar();
            }
        }

        Uri.Builder uri = options.getService().getServiceUri();
        uri.appendQueryParameter("command", "get_select_cars")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                .appendQueryParameter("car_type", carTariff);
        getQuery(uri.build().toString());
    }

    @Override
    protected void onParse(String response, int statusCode) {
        if (mTimeOut || response == null) {
            if (mListener != null) {
                this.mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }
        try {
            // A missing or JSON-null get_select_cars key leaves this list empty rather than
            // failing.
            List<Driver> drivers = new ArrayList<>();
            JSONObject object = new JSONObject(response);
            if (object.has("get_select_cars") && !object.isNull("get_select_cars")) {
                JSONArray cars = object.getJSONArray("get_select_cars");
                if (cars.length() > 0) {
                    for (int i = 0; i < cars.length(); i++) {
                        JSONObject carObj = cars.getJSONObject(i);
                        drivers.add(new Driver(carObj));
                    }
                }
            }
            if (mListener != null) {
                // An empty list triggers onEmptyNearestCars and then still onShowNearestCars with
                // that empty list, so listeners receive both calls.
                if (drivers.isEmpty()) {
                    mListener.onEmptyNearestCars();
                }
                this.mListener.onShowNearestCars(drivers);
            }
        } catch (JSONException error) {
            Log.e(TAG, error.toString());
            if (mListener != null) {
                this.mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    protected void onError(IOException error, int statusCode) {
        // Network failures report HTTP_TIMEOUT, the same code as a null body.
        mTimeOut = true;
        if (mListener != null) {
            this.mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }
}
