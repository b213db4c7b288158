/*
 * Logs the stored client into the taxi service and spreads the login reply over listener
 * callbacks. The constructor reads the service id and the client's phone and SMS code from the
 * singletons. If either phone or code is null or empty, it calls onNotAuthorized and sends no
 * request. Otherwise it builds a "login" URI and starts the query. onParse hands the reply to
 * parseJSONAuthorization, which updates the ClientModel and TaxiService singletons and reports
 * tariffs, top addresses, service info and settings, and at most one of onUnPaid, onUnRated or
 * onSuccess. onError sets mTimeOut, and from then on any onParse is reported as a timeout.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.CountryCodes;
import org.ta.easy.utils.net.OkAsyncQuery;

public class Authorization extends OkAsyncQuery {

    /**
     * Held as given; parsing calls check it for null, but the constructor's not-authorized path
     * calls it directly.
     */
    private OnAuthorizeTaskListener mListener;
    /**
     * Set only by onError and never cleared, so once an I/O error occurs every later onParse on
     * this instance takes the timeout branch.
     */
    private boolean mTimeOut = false;

    public interface OnAuthorizeTaskListener {
        void onNotAuthorized(String phone, String code);
        void onProfileEmpty(Requirements requirements, ClientModel client);
        void onServiceInfo(TaxiServiceInfo info);
        void onServiceSettings(@Nullable LatLng serviceLocation, TaxiServiceSettings settings, double unit, String currency);
        void onSuccess(Order order, boolean status);
        void onUnRated(int id);
        void onUnPaid(Order order);
        void onServiceTariffs(Tariffs tariffs);
        void onError(ServerFails fails);
        void onTopOrders(List<AddressPush> addresses, List<AddressPush> addressesTo);
        void onComplete();
    }

    public Authorization(String pushToken, @NonNull OnAuthorizeTaskListener listener) {
        this.mListener = listener;
        Options options = new Options(TaxiService.getInstance(), ClientModel.getInstance(), null);

        int idService = options.getService().getId();
        String phoneNumber = options.getClient().getPhone();
        String codeSMS = options.getClient().getCode();
        // A missing phone or code sends no request, and this path returns without calling
        // onComplete.
        if (phoneNumber == null || phoneNumber.isEmpty() || codeSMS == null || codeSMS.isEmpty()) {
            mListener.onNotAuthorized(phoneNumber, codeSMS);
            return;
        }

        // The push token and the client's OS and app versions go into the query together with the
        // credentials; device_type is always sent as "-1".
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "login")
                .appendQueryParameter("id_taxi", String.valueOf(idService))
                .appendQueryParameter("phone", phoneNumber)
                .appendQueryParameter("code", codeSMS)
                .appendQueryParameter("a_push_token", pushToken)
                .appendQueryParameter("device_type", "-1")
                .appendQueryParameter("version_os", options.getClient().getVersionOS())
                .appendQueryParameter("version_app", options.getClient().getVersionApp()).build();

        getQuery(uri.toString());
    }

    @Override
    public void onParse(String response, int code) {
        // A null response is treated the same as an earlier I/O error: onError(HTTP_TIMEOUT)
        // followed by onComplete, with no parsing.
        if (mTimeOut || response == null) {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            Log.e(TAG, "time out error");
                if (mListener != null) {
                    mListener.onComplete();
                }
            return;
        }
        parseJSONAuthorization(response);
    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * The reply must hold a "login" object with an integer "status". If either is missing, a
     * JSONException leads to onError(SERVER_ERROR) in the catch below.
     */
    private void parseJSONAuthorization(String response) {
        try {
            JSONObject json = new JSONObject(response);
            json = json.getJSONObject("login");
            int status = json.getInt("status");

            // Status -1 means an error code follows. For example, error 2 becomes NOT_FOUND and
            // error 7 goes through ServerFails.getWhichOne(7). No other data is read in this case.
            if (status == -1) {
                int error = json.getInt("error");
                switch(error) {
                    case 1:
                        if (mListener != null) {
                            mListener.onError(ServerFails.PARSE_FIELDS);
                        }
                        break;
                    case 2:
                        if (mListener != null) {
                            mListener.onError(ServerFails.NOT_FOUND);
                        }
                        break;
                    case 3:
                        if (mListener != null) {
                            mListener.onError(ServerFails.SERVER_ERROR);
                        }
                        break;
                    default:
                        if (mListener != null) {
                            mListener.onError(ServerFails.getWhichOne(error));
                        }
                        break;
                }
                return;
            } else {
                // Coordinates come as strings and default to "0.0", so a reply without x/y gives
                // LatLng(0,0). A non-numeric string throws NumberFormatException, which the catch
                // reports as SERVER_ERROR. x is used as latitude and y as longitude.
                String sx = json.optString("x", "0.0");
                String sy = json.optString("y", "0.0");
                double X = Double.parseDouble(sx);
                double Y = Double.parseDouble(sy);
                LatLng newPosition = new LatLng(X, Y);
                // currency stays null and distanceUnit stays 0 when absent; both are used only by
                // onServiceSettings.
                String currency = json.optString("currency", null);
                double distanceUnit = json.optDouble("distance_unit", 0d);

                // clients profile
                updateClient(json);

                // hasOrder turns true only for a non-empty id_order. For example,
                // {"id_order":"12","order_status":""} gives id 12, leaves the status unset and
                // gives a road with no points unless order_route has entries.
                Order order = new Order();
                boolean hasOrder = false;
                if (json.has("order") && !json.isNull("order")) {
                    JSONObject orderObject = json.getJSONObject("order");
                    String orderStatus = orderObject.optString("order_status", "");
                    String orderId = orderObject.optString("id_order", "");
                    hasOrder = !orderId.isEmpty();
                    if (hasOrder) {
                        if (!orderStatus.isEmpty()) {
                            // A non-numeric order_status or id_order makes parseInt throw, and the
                            // whole login is then reported as SERVER_ERROR.
                            order.setStatus(OrderStatus.getByID(Integer.parseInt(orderStatus)));
                        }
                        order.setIdOrder(Integer.parseInt(orderId));
                        List<AddressPush> road = new ArrayList<>();
                        if (orderObject.has("order_route") && !orderObject.isNull("order_route") ) {
                            JSONArray orderRoute = orderObject.getJSONArray("order_route");
                            // Each route point keeps its city and street, which default to "", and
                            // its x/y, which default to 0.0.
                            for (int co = 0; orderRoute.length() > co; co++) {
                                JSONObject o = orderRoute.getJSONObject(co);
                                String routeCity = o.optString("city_route", "");
                                String routeStreet = o.optString("street", "");
                                String routeX = o.optString("x", "0.0");
                                String routeY = o.optString("y", "0.0");
                                road.add(new AddressPush(routeCity, routeStreet,
                                        Double.parseDouble(routeX), Double.parseDouble(routeY)));
                            }
                        }
                        order.setRoad(road);
                    }
                }

                // set tariffs
                JSONArray tariffsArray = json.getJSONArray("tarif");
                // The "tarif" array read just above is required. Without it, getJSONArray throws
                // after updateClient has already changed the client singleton.
                Tariffs serviceTariffs = new Tariffs();
                for(int i = 0; i < tariffsArray.length(); i++){
                    JSONObject jTariffs = tariffsArray.getJSONObject(i);
                    // id, name and car_type are each required; id arrives as a string and is
                    // parsed to an int.
                    String sIdServiceTariff = jTariffs.getString("id");
                    String sNameServiceTariff = jTariffs.getString("name");
                    String sTypeServiceTariff = jTariffs.getString("car_type");
                    serviceTariffs.addTariff(
                            new Tariffs(
                                    Integer.parseInt(sIdServiceTariff),
                                    sNameServiceTariff,
                                    sTypeServiceTariff));
                }
                // Extra tariffs are optional and go into the same Tariffs container through
                // addAdditional; a missing sum counts as 0.0.
                if (json.has("add_tariffs")) {
                    JSONArray additionalArray = json.getJSONArray("add_tariffs");
                    for (int i = 0; i < additionalArray.length(); i++) {
                        JSONObject jAdditional = additionalArray.getJSONObject(i);
                        int id = jAdditional.getInt("id");
                        String name = jAdditional.getString("name");
                        double sum = jAdditional.optDouble("sum", 0.0d);
                        serviceTariffs.addAdditional(new Tariffs(id, name, sum));
                    }
                }
                // Tariffs are reported before the profile check further down, so the listener
                // receives them even when onProfileEmpty ends the parse.
                if (mListener != null) {
                    mListener.onServiceTariffs(serviceTariffs);
                }

                // set country code
                if (!json.isNull("country_code")) {
                    // Runs only when country_code is present and not null. An empty value falls
                    // back to the device locale's country in lower case (for example "us" under
                    // en_US) before CountryCodes.returnCode. Without the field, the service's
                    // country code is left unchanged.
                    String countryCode = json.optString("country_code", "");
                    if (countryCode == null || countryCode.isEmpty()) {
                        countryCode = Locale.getDefault().getCountry().toLowerCase();
                    }
                    TaxiService.getInstance().setCountryCode(new CountryCodes().returnCode(countryCode));
                }

                // from/to top points
                List<AddressPush> topAddressFrom = new ArrayList<>();
                // Both lists stay empty when their field is absent or null. onTopOrders still
                // receives them, so the listener always gets two lists.
                List<AddressPush> topAddressTo = new ArrayList<>();
                if (!json.isNull("top_orders")) {
                    JSONArray topOrders = json.getJSONArray("top_orders");
                    AddressPush address;
                    JSONObject topFrom;
                    for(int counter=0; counter < topOrders.length(); counter++){
                        topFrom = topOrders.getJSONObject(counter);
                        address = new AddressPush();
                        // Every top address is given data type 3, for origins and destinations
                        // alike.
                        address.setDataType(3);
                        // The address text is set as both street and oneStr. Coordinates are set
                        // only when both x and y are non-null; otherwise AddressPush keeps its own
                        // values.
                        if (!topFrom.isNull("address")) {
                            address.setStreet(topFrom.getString("address"));
                            address.setOneStr(topFrom.getString("address"));
                        }
                        if (!topFrom.isNull("x") && !topFrom.isNull("y")) {
                            address.setLatitude(topFrom.getDouble("x"));
                            address.setLongitude(topFrom.getDouble("y"));
                        }
                        topAddressFrom.add(address);
                    }
                }
                if (!json.isNull("top_orders_to")) {
                    JSONArray topOrdersTo = json.getJSONArray("top_orders_to");
                    AddressPush address;
                    JSONObject topTo;
                    for(int counter=0; counter < topOrdersTo.length(); counter++){
                        // Built exactly like the origin entries above, but from top_orders_to.
                        topTo = topOrdersTo.getJSONObject(counter);
                        address = new AddressPush();
                        address.setDataType(3);
                        if (!topTo.isNull("address")) {
                            address.setStreet(topTo.getString("address"));
                            address.setOneStr(topTo.getString("address"));
                        }
                        if (!topTo.isNull("x") && !topTo.isNull("y")) {
                            address.setLatitude(topTo.getDouble("x"));
                            address.setLongitude(topTo.getDouble("y"));
                        }
                        topAddressTo.add(address);
                    }
                }
                if (mListener != null) {
                    mListener.onTopOrders(topAddressFrom, topAddressTo);
                }

                // info stays null when the reply has no "info". The service location then falls
                // back to the login x/y below.
                TaxiServiceInfo info = null;
                if (json.has("info") && !json.isNull("info")) {
                    // The profile check is inside the listener branch, so with a null listener the
                    // parse never stops at it. When require_profile_info is true, a "profile"
                    // object is required.
                    info = getInfo(json);
                    if (mListener != null) {
                        mListener.onServiceInfo(info);
                        // if shows profile
                        if(json.optBoolean("require_profile_info", false)) {
                            // When isRequirementsIncomplete returns true, onProfileEmpty ends the
                            // parse here. The settings, unpaid, unrated and success callbacks are
                            // all skipped.
                            ClientModel clientModel = new ClientModel(json.getJSONObject("profile"));
                            if (clientModel.isRequirementsIncomplete(info.getRequirements())) {
                                mListener.onProfileEmpty(info.getRequirements(), clientModel);
                                return;
                            }
                        }
                    }
                }
                if (json.has("setup") && !json.isNull("setup")) {
                    TaxiServiceSettings setup = getSetup(json);
                    // The service location comes from info when info exists and its city is not
                    // empty; otherwise it is the login x/y. For example, a reply with no "info"
                    // uses newPosition, which is (0,0) if x/y were absent.
                    LatLng serviceLocation = newPosition;
                    if (info != null && !info.isCityEmpty()) {
                        serviceLocation = info.getPosition();
                    }
                    if(mListener!=null){
                        mListener.onServiceSettings(serviceLocation, setup, distanceUnit, currency);
                    }
                    // Reverse geocoding starts whether or not a listener is set.
                    setLocateService(serviceLocation);
                }

                // Reading "unpaid" overwrites order, so onUnPaid receives the unpaid order rather
                // than the active one.
                boolean hasUnPaid = json.isNull("unpaid") ? false : getUnpaid(order, json.getJSONObject("unpaid"));

                // stays -1 when the response has no "unrated" field
                int unRated = -1;
                if (json.has("unrated")){
                    unRated = json.getInt("unrated");
                }
                // Only an order id (above 0) is there to rate; 0 and the -1 default mean nothing.
                boolean hasUnRated = (unRated > 0);

                // Unpaid takes priority over unrated, and unrated over success. For example, a
                // non-null unpaid object with unrated 7 gives only onUnPaid.
                if (mListener != null) {
                    if (hasUnPaid) {
                        mListener.onUnPaid(order); // update order here if we have unpaid order
                    } else if (hasUnRated) {
                        mListener.onUnRated(unRated);
                    } else {
                        mListener.onSuccess(order, hasOrder); // set order if we have valid order
                    }
                }
            }
        } catch (JSONException | NumberFormatException err) {
            // The catch also takes NumberFormatException from the parseInt and parseDouble calls
            // above, so badly formed numbers are reported as SERVER_ERROR.
            Log.e(TAG, err.getMessage());
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        } finally {
            // This block runs on every exit from the try, including the early returns above and
            // after a JSONException, so onComplete comes once.
            if (mListener != null) {
                mListener.onComplete();
            }
        }
    }

    /**
     * On success, the geocoded country and city are written into the TaxiService singleton. Empty
     * and error results change nothing, so earlier values remain.
     */
    private void setLocateService(LatLng location) {
        new GeoCoding(location, new GeoCoding.GeoCodingListener() {
            @Override
            public void onSuccess(AddressPush addressPush) {
                TaxiService.getInstance().setCountry(addressPush.getCountry());
                TaxiService.getInstance().setCity(addressPush.getCity());
            }
            @Override
            public void onEmpty(AddressPush addressPush) {
            }

            @Override
            public void onError(ServerFails error) {

            }
        });
    }

    /**
     * account is set only when present and non-null; a non-numeric value becomes 0 through
     * optDouble. invite_code is copied as a string when non-null.
     */
    private void updateClient(JSONObject json) throws JSONException {
        if (!json.isNull("account")) {
            double account = json.optDouble("account", 0d);
            ClientModel.getInstance().setAccountValue(account);
        }
        if (!json.isNull("invite_code")) {
            ClientModel.getInstance().setInviteCode(json.getString("invite_code"));
        }
    }

    /**
     * Copies the top-level card_pay_enable flag (false when absent) into the setup object before
     * building the settings. put changes the parsed setup object itself.
     */
    private TaxiServiceSettings getSetup(JSONObject json) throws JSONException {
        boolean isCardPayEnable = json.optBoolean("card_pay_enable", false);
        JSONObject jsonSetup = json.getJSONObject("setup").put("card_pay_enable", isCardPayEnable);
        return new TaxiServiceSettings(jsonSetup);
    }

    private TaxiServiceInfo getInfo(JSONObject json) throws JSONException {
        JSONObject jsonInfo = json.getJSONObject("info");
        return new TaxiServiceInfo(jsonInfo);
    }

    /**
     * Overwrites the given order with the unpaid one: status ORDER_UNPAID and a road of two
     * points, address_from then address_to. Missing fields take the opt defaults, 0 or "". It
     * always returns true, so any non-null "unpaid" object makes hasUnPaid true.
     */
    private boolean getUnpaid(Order order, JSONObject jsonUnpaid){
        order.setStatus(OrderStatus.ORDER_UNPAID);
        order.setIdOrder(jsonUnpaid.optInt("id"));
        order.setDate(jsonUnpaid.optString("date"));
        order.setTime(jsonUnpaid.optString("time"));
        order.setGeneralTime(jsonUnpaid.optLong("general_time"));
        order.setTimeWaitFact(jsonUnpaid.optLong("waiting_time"));
        order.setDistanceFact(jsonUnpaid.optDouble("distance", 0.d));
        order.setPriceFact(jsonUnpaid.optDouble("price", 0.d));
        List<AddressPush> road = new ArrayList<>();
        road.add(new AddressPush(jsonUnpaid.optString("address_from")));
        road.add(new AddressPush(jsonUnpaid.optString("address_to")));
        order.setRoad(road);
        return true;
    }

}
