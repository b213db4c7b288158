/*
 * Fetches the client's ride history from the taxi service and turns it into History objects plus a
 * list of distinct drivers. Each constructor wraps the TaxiService and ClientModel singletons in a
 * HistoryInstance. init then builds a "get_history_list" GET URL from it, adding id_order only
 * when a single order was requested. The OkAsyncQuery base passes the reply to onParse, which
 * hands it to getJsonParse, or passes an I/O failure to onError, which sets mTimeOut. The listener
 * receives onSuccess with the parsed lists, withoutHistory for an empty list or missing
 * credentials, or onError for failures.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class HistoryList extends OkAsyncQuery{

    private OnHistoryListListener mListener;
    private boolean mTimeOut = false;

    /**
     * For one history order (with route and track)
     */
    public HistoryList(int orderId, OnHistoryListListener listener){
        mListener = listener;

        init(new HistoryInstance(TaxiService.getInstance(), ClientModel.getInstance(), orderId));
    }
    /**
     * For a few history orders
     */
    public HistoryList(OnHistoryListListener listener){
        mListener = listener;

        init(new HistoryInstance(TaxiService.getInstance(), ClientModel.getInstance()));
    }

    /**
     * When HistoryInstance.isEmpty holds, no request is sent, and the listener gets withoutHistory
     * followed by onError(SERVER_ERROR).
     */
    private void init(HistoryInstance instance){
        if (instance.isEmpty()) {
            if (mListener != null){
                 mListener.withoutHistory();
                 mListener.onError(ServerFails.SERVER_ERROR);
            }
            return;
        }
        Uri.Builder uriBuilder = instance.getService().getServiceUri();

        uriBuilder.appendQueryParameter("command", "get_history_list")
                .appendQueryParameter("id_taxi", String.valueOf(instance.getTaxiId()))
                .appendQueryParameter("phone", instance.getPhone())
                .appendQueryParameter("code", instance.getCode());

        // Only the single-order constructor sets an order id other than -1, so only it adds
        // id_order.
        if (instance.isByOrder())
            uriBuilder.appendQueryParameter("id_order", String.valueOf(instance.getOrderId()));

        getQuery(uriBuilder.build().toString(), true);
    }

    @Override
    public void onParse(String jsonResponse, int responseCode) {
        getJsonParse(jsonResponse);
    }

    @Override
    public void onError(IOException error, int responseCode) {
        mTimeOut = true;
        if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    private void getJsonParse(String responseData){
        // A null reply and an earlier I/O failure are both reported as HTTP_TIMEOUT, and nothing
        // is parsed.
        if (mTimeOut || responseData == null) {
            if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        List<History> historyList = new ArrayList<>();
        // Keyed by id_car, so a driver who appears in several orders is kept once. A later order's
        // data replaces the earlier entry, but the id keeps the position where it was first
        // inserted.
        Map<Integer, Driver> driversMap = new LinkedHashMap<>();

        String date, time, price, driverName, gosNumber, carType, carColor, imgUrlCar, imgUrlDriver;
        int id;
        double distance;
        long generalTime, waitingTime;
        int timeDriverWait;

        JSONArray routeArray;
        JSONArray historyArray;
        JSONObject routeObject;
        ArrayList<AddressPush> addressPushes;
        AddressPush addressPush;

        JSONObject historyObject;
        JSONObject coordsObject;
        String city;
        String street;
        String home;
        String entrance;
        String trackLat;
        String trackLng;
        int driverId;
        List<LatLng> latLngList;

        try {
            JSONObject rootObject = new JSONObject(responseData);
            // If "get_history_list" is missing or null, the loop is skipped and onSuccess still
            // runs with two empty lists.
            if (rootObject.has("get_history_list") && !rootObject.isNull("get_history_list")) {

                historyArray = rootObject.optJSONArray("get_history_list");

                // An empty array, or a value that is not an array, ends in withoutHistory with no
                // onSuccess call.
                if (historyArray == null || historyArray.length() == 0){
                    if (mListener != null) mListener.withoutHistory();
                    return;
                }

                for(int i = 0; i < historyArray.length(); i++) {
                    historyObject = historyArray.getJSONObject(i);

                    id = historyObject.getInt("id");
                    // Falls back to 0 when id_car is absent or not numeric; such orders add no
                    // Driver.
                    driverId = historyObject.optInt("id_car", 0);
                    date = historyObject.getString("date");
                    time = historyObject.getString("time");
                    generalTime = historyObject.getLong("general_time");
                    waitingTime = historyObject.getLong("waiting_time");
                    addressPushes = new ArrayList<>();

                    /**
                     * Parse address list
                     */
                    if (!historyObject.isNull("route")) {
                        routeArray = historyObject.getJSONArray("route");
                        for (int j = 0; j < routeArray.length(); j++) {
                            routeObject = routeArray.getJSONObject(j);

                            // Every route point must carry city, street, home and entrance. A
                            // missing key throws JSONException, and the whole reply fails with
                            // SERVER_ERROR.
                            city = routeObject.getString("city");
                            street = routeObject.getString("street");
                            home = routeObject.getString("home");
                            entrance = routeObject.getString("entrance");

                            // Coordinates arrive as strings. If they are absent, null, empty or not
                            // a number they stay 0.0.
                            Double lat = 0.0;
                            Double lng = 0.0;
                            if (routeObject.has("lat") && !routeObject.isNull("lat"))
                                lat = routeObject.optDouble("lat", 0.0);

                            if (routeObject.has("lng") && !routeObject.isNull("lng"))
                                lng = routeObject.optDouble("lng", 0.0);

                            addressPush = new AddressPush(city, street, home, entrance, lat, lng);
                            addressPush.setDataType(2);
                            addressPushes.add(addressPush);
                        }
                    }

                    // Every order must carry all of these keys; one absent key fails the entire
                    // history, not just that order.
                    distance      = historyObject.getDouble("distance");
                    timeDriverWait= historyObject.getInt("time_driver_wait");
                    price         = historyObject.getString("price");
                    gosNumber     = historyObject.getString("gos_number");
                    carType       = historyObject.getString("auto");
                    carColor      = historyObject.getString("color");
                    driverName    = historyObject.getString("name");
                    imgUrlCar     = historyObject.getString("img_car");
                    imgUrlDriver  = historyObject.getString("img_driver");

                    /**
                     * Parse track list
                     */
                    latLngList = new ArrayList<>();
                    // Track points are read from track.coords. Each point is an object whose
                    // longitude key is "lon", unlike "lng" in the route. A missing or null track
                    // or coords gives an empty track.
                    if (!historyObject.isNull("track")){
                        coordsObject = historyObject.getJSONObject("track");
                        if (!coordsObject.isNull("coords")){
                            routeArray = coordsObject.getJSONArray("coords");
                            for (int j = 0; j < routeArray.length(); j++){
                                routeObject = routeArray.getJSONObject(j);

                                trackLat = routeObject.getString("lat");
                                trackLng = routeObject.getString("lon");

                                // Example: {"lat":"50.45","lon":"30.52"} becomes LatLng(50.45,
                                // 30.52).
                                latLngList.add(new LatLng(Double.parseDouble(trackLat), Double.parseDouble(trackLng)));
                            }
                        }
                    }

                    historyList.add(new History(id, date, time, generalTime, waitingTime, addressPushes, distance,
                            timeDriverWait, price, gosNumber, carColor, carType, driverName, imgUrlCar, imgUrlDriver, latLngList));

                    if (driverId > 0){
                        // The Driver is built from the whole order object, not from a nested
                        // driver object.
                        driversMap.put(driverId, new Driver(driverId, historyObject));
                    }
                }
            }

            // The driver list follows the map's order, one entry per distinct positive id_car.
            if (mListener != null) mListener.onSuccess(historyList, new ArrayList<>(driversMap.values()));
        } catch (JSONException e) {
            Log.i(TAG, e.toString());
            if (mListener != null) mListener.onError(ServerFails.SERVER_ERROR);
        }

    }

    public interface OnHistoryListListener{
        void onSuccess(List<History> historyList, List<Driver> drivers);
        void onError(ServerFails code);
        void withoutHistory();
    }

    /**
     * Snapshot of the service URL, taxi id and client credentials, taken when the query is
     * created. An order id and taxi id of -1 mean "unset".
     */
    public class HistoryInstance{

        private String _url, _phone, _code;
        private int _id_order = -1, _id_taxi = -1;
        private TaxiService _service;

        HistoryInstance(TaxiService service, ClientModel clientModel){
            _service = service;
            _url = service.getUrlString();
            _id_taxi = service.getId();
            _phone = clientModel.getPhone();
            _code = clientModel.getCode();
        }

        HistoryInstance(TaxiService service, ClientModel clientModel, int orderId){
            this(service, clientModel);
            _id_order = orderId;
        }

        public TaxiService getService() { return _service; }

        public String getUrl(){ return _url; }

        int getTaxiId(){ return _id_taxi; }

        public String getPhone(){ return _phone; }

        public String getCode(){ return _code; }

        public int getOrderId(){ return _id_order; }

        /**
         * Any order id other than -1, including 0, makes this a single-order request.
         */
        boolean isByOrder(){ return _id_order != -1;}

        /**
         * True only when all four values are unset together. A single missing value, such as an
         * empty phone, still lets the request go out.
         */
        public boolean isEmpty(){
            return (_url == null || _url.isEmpty())
                && _id_taxi == -1
                && (_phone == null || _phone.isEmpty())
                && (_code == null || _code.isEmpty());
        }
    }
}
