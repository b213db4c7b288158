/*
 * Drives the map screen shown while a taxi order is waiting: it binds to the StatusObserver
 * service, takes order, route and status callbacks through one listener, and turns them into view
 * calls and map drawings. The constructor asks for the map asynchronously; onMapReady sets it up,
 * and once the Google API client connects a MarkerDrawer starts its timer and the saved route is
 * drawn. doStart binds the service and connects the API client, doPause and doResume detach and
 * reattach the listener, and doStop or doDestroy stop the marker timer, disconnect and unbind.
 * drawRoad and onRoute share the map, the route-drawn flag and the mPoints markers keyed by route
 * index.
 */
package org.ta.easy.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.MapOrderWaiting2;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.service.OnStatusObserverListener;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.ServiceConnectionManager;

/**
 * The class is passed as a Context to ServiceConnectionManager and PreferenceManager and calls
 * getString and getBaseContext on itself, so the base class must supply a Context.
 */
public class PresenterMapsWaiting2 extends GoogleMapViewSetting2 implements
        iMapsWaiting.Presenter, OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Stays null until onMapReady runs, which is why onRoute checks it before drawing.
     */
    private GoogleMap mGoogleMap;
    /**
     * Camera centre used at zoom 13 when the map first becomes ready, before any route moves the
     * camera.
     */
    private LatLng mCoordinates;
    private Activity mParentActivity;
    private iMapsWaiting.ActivityView mMapsActivityView;

    /**
     * Set only after the service connection comes up, so doPause and doResume may run while it is
     * still null.
     */
    private StatusObserver mService;
    private ServiceConnectionManager manager;

    /**
     * Becomes true once a route has been drawn or the saved route was found missing or empty;
     * either way it stops onRoute and later drawRoad calls from drawing.
     */
    private boolean isRouteDraw = false;
    /**
     * Set after the first successful update even when that order has no road, so addresses from
     * later updates never reach the view.
     */
    private boolean addressesPassed = false;

    /**
     * Created only when the API client connects, hence the null checks before stopping its timer.
     */
    private MarkerDrawer mMarkerDrawer;

    private OnStatusObserverListener mStatusObserverListener = new OnStatusObserverListener() {

        @Override
        public void onSuccess(Order order) {
            // Each update replaces the order held by the view; lookStatus later reads it back
            // through getOrder.
            mMapsActivityView.setOrder(order);

            if (!addressesPassed){
                if (order.getRoad() != null) {
                    mMapsActivityView.onOrderAddresses(order.getRoad());
                }
                addressesPassed = true;
            }
        }

        @Override
        public void onRoute(List<LatLng> listCoordinate) {
            // With drawPoints given size 1, only index 0 is visited, so only the start marker is
            // placed; for a 4-point list the end marker at index 3 is never drawn here.
            if (listCoordinate != null) {
                if (listCoordinate.size() > 0)
                    if (!isRouteDraw && mGoogleMap != null) {
                        setSettingsCamera(mGoogleMap, listCoordinate.get(0), 15f);
                        drawPoints(listCoordinate, 1);
                    }
            }
        }

        @Override
        public void onStatusChange(OrderStatus status, boolean isStatusValid) {
            // A null status is ignored, leaving the view as it was.
            if (status != null)
                lookStatus(status);
        }

    };

    /**
     * Keys are route indexes; drawPoints puts a new marker over an index and removes the one it
     * replaces.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Marker> mPoints = new HashMap<>();
    private BitmapUtil mBitmapUtil = new BitmapUtil();

    public PresenterMapsWaiting2(MapOrderWaiting2 view, Activity parentActivity,
                                 SupportMapFragment mapFragment, LatLng coordinates) {
        super(view);
        mCoordinates = coordinates;
        mParentActivity = parentActivity;
        mMapsActivityView = view;
        // The map arrives later through onMapReady; until then mGoogleMap is null.
        mapFragment.getMapAsync(this);
    }

    /**
     * Sends the cancel request for this order id; a failure shows a short error toast, and success
     * changes nothing on this screen.
     */
    public void doOrderRemove(int orderId){
        new OrderQuery(new Options(TaxiService.getInstance(), ClientModel.getInstance()), orderId, new OrderQuery.OnCancelOrderListener() {
            @Override
            public void onError(ServerFails serverFails) {
                Toasty.error(getBaseContext(), R.string.cancel_order_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {

            }
        });
    }



    /**
     * On connection it fetches the service with mStatusObserverListener attached and starts
     * watching the order; an exception from start is only printed, so the screen then gets no
     * updates.
     */
    private ServiceConnectionManager getService(final Order order){
        return new ServiceConnectionManager(this, StatusObserver.class){

            public void onServiceConnected(ComponentName className, IBinder service) {
                super.onServiceConnected(className, service);
                mService = ((StatusObserver.LocalBinder) service).getService(mStatusObserverListener);
                try {
                    mService.start(order);
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName arg0) {
                super.onServiceDisconnected(arg0);
                Log.e("TEST", "onServiceDisconnected");
            }
        };
    }

    /**
     * Must run before doStop can unbind, since it is what sets manager.
     */
    public void doStart(Order order) {
        manager = getService(order).bindToService();
        setGoogleApiConnect();
    }

    /**
     * manager is null if doStart never ran, so unbinding is skipped in that case.
     */
    public void doStop() {
        if (mMarkerDrawer != null) mMarkerDrawer.stopTimer();

        setGoogleApiDisconnect();
        if (manager != null){
            manager.unbindFromService();
        }
    }

    /**
     * Removing the listener keeps callbacks from reaching the view while it is paused.
     */
    public void doPause(){
        if (mService != null) mService.removeListener();
    }

    public void doResume(){
        // The listener taken away by doPause comes back, so the screen follows the order again.
        if (mService != null) ((StatusObserver.LocalBinder) mService.getBindClass()).getService(mStatusObserverListener);
    }

    /**
     * Repeats the whole of doStop, so a doStop followed by doDestroy tears down twice.
     */
    public void doDestroy(){
        doStop();
    }

    public void onCameraIdle() {}

    public void onCameraMove() {}

    /**
     * The local ints are the search states handed to the view; for example CAR_CONFIRMED calls
     * orderUpdateView with the car_on_theway text and state 2. Statuses not listed in the switch
     * leave the view unchanged.
     */
    private void lookStatus(OrderStatus status) {
        final int CAR_SEARCH = 0,
                CAR_ASSIGNED_NOT_CONFIRMED = 1,
                CAR_ON_THE_WAY = 2,
                CAR_HAS_ARRIVED = 3,
                NICE_TRIP = 4;

        switch (status) {
            case CAR_SEARCH:
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(CAR_SEARCH);
                break;
            case CAR_ASSIGNED_NOT_CONFIRMED:
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(CAR_ASSIGNED_NOT_CONFIRMED);
                break;
            case CAR_CONFIRMED:
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_on_theway, CAR_ON_THE_WAY);
                break;
            case CAR_ON_PLACE:
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_has_arrived, CAR_HAS_ARRIVED);
                break;
            case PASSENGER_IN_CAR:
                showOrderType(mMapsActivityView.getOrder(), R.string.nice_trip, NICE_TRIP);
                mMapsActivityView.doSwitchCurrentStateView();
                break;
            // Completion and cancellation stop the marker timer and the API client, but the
            // service stays bound until doStop runs.
            case ORDER_COMPLETE:

                if (mMarkerDrawer != null)
                    mMarkerDrawer.stopTimer();

                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(status);
                break;
            case ORDER_CANCELED:

                if (mMarkerDrawer != null)
                    mMarkerDrawer.stopTimer();

                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(status);
                break;
        }
    }

    /**
     * With a driver assigned, it fills the taxi card and shows the arriving car; without one it
     * falls back to the search panel with searchState. A null order does nothing.
     */
    private void showOrderType(final Order order,
                               @StringRes int text,
                               int searchState) {
        if (order != null) {
            String orderMsg = getString(text);
            if (order.getDriverModel() != null) {
                final String modelCar = order.getDriverModel().getModelCar();
                // The minutes text is the min string formatted with the order's time on post.
                String minut = getString(R.string.min, order.getTimeOnPost());
                final String driver = order.getDriverModel().getDriverName();
                final String color = order.getDriverModel().getColor();
                final String number = order.getDriverModel().getNumber();
                final String avatar = order.getDriverModel().getImageDriver();
                final String carImage = order.getDriverModel().getImageCar();
                if (mMapsActivityView != null) {
                    mMapsActivityView.doUpdateTaxiCarInfo(orderMsg, minut, modelCar, color, number, carImage, avatar, driver);
                    mMapsActivityView.showArrivalCar();
                }

            } else {
                if (mMapsActivityView != null) {
                    mMapsActivityView.hideArrivalCar();
                    mMapsActivityView.showSearchingCar(searchState);
                }
            }
        }
    }

    /**
     * The order must not be null, because getDriverModel is called on it before any check.
     */
    private void orderUpdateView(Order order,
                                 @StringRes int text,
                                 int searchState) {

        Driver driverModel = order.getDriverModel();
        TaxiService tservice = TaxiService.getInstance();

        if (mMapsActivityView != null) {
            mMapsActivityView.hideSearchingCar();

            showOrderType(order, text, searchState);

            if (tservice != null) {
                // The phone button shows when the current info has phones or the driver has a
                // phone; the view must be a BaseActivity for this cast.
                boolean phoneButton = !((BaseActivity)mMapsActivityView).getCurrentInfo().isPhonesEmpty()
                        || !(driverModel == null || driverModel.isPhoneEmpty());
                mMapsActivityView.doPhoneButtonVisible(phoneButton);
            }
        }

    }

    /**
     * Camera and map type are set here at once, while markers and the route wait for the API
     * connection callback.
     */
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = setSettingsMap(googleMap, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                boolean isShow = ((BaseActivity)mMapsActivityView).getCurrentSettings().isShowCarsOnMap();
                mMarkerDrawer = new MarkerDrawer(mParentActivity, googleMap, isShow);
                mMarkerDrawer.startTimer(true);
                drawRoad();
            }
            @Override
            public void onConnectionSuspended(int i) {}
        });

        // Zoom 13 on the given coordinates; drawRoad later replaces this view with the route
        // bounds.
        setSettingsCamera(googleMap, mCoordinates, 13);
        // Choose map
        new ChooserMap(googleMap, ((BaseActivity)mMapsActivityView).getCurrentSettings().getMapType()).chooserMap();
    }

    /**
     * Reads the route saved as JSON under the key route in the default preferences; a missing key
     * gives a null string, which Gson turns into a null list.
     */
    private void drawRoad(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<LatLng>>() {}.getType();
        List<LatLng> listCoordinate = gson.fromJson(prefs.getString("route", null), type);

        if (isRouteDraw) return;

        // A null or empty route still counts as drawn, so neither this method nor onRoute will
        // draw one later.
        isRouteDraw = listCoordinate == null || listCoordinate.isEmpty();
        if (isRouteDraw) return;

        PolylineOptions options = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng coordinate : listCoordinate) {
            options.add(new LatLng(coordinate.latitude, coordinate.longitude));
            builder.include(new LatLng(coordinate.latitude, coordinate.longitude));
        }

        Polyline polyline = mGoogleMap.addPolyline(options);
        polyline.setZIndex(5000);
        polyline.setColor(Color.argb(255, 5, 200, 0));

        // Fits the whole route into a 700 by 700 pixel area with 14 pixels of padding.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 700, 700, 14);
        mGoogleMap.moveCamera(update);

        // Removes markers already placed, such as the start marker from onRoute, before the full
        // route gets its own.
        if(!mPoints.isEmpty()){
            for(Integer key : mPoints.keySet()){
                Marker m = mPoints.get(key);
                if (m != null) m.remove();
            }

            mPoints.clear();
        }

        // Passing the full size lets both ends get markers; for 5 points, index 0 gets the start
        // icon, index 4 the end icon, and indexes 1 to 3 none.
        drawPoints(listCoordinate, listCoordinate.size());

        isRouteDraw = true;
    }

    /**
     * Only the first and last indexes below size get markers; both icons are scaled to 0.08 of
     * their bitmaps.
     */
    private void drawPoints(List<LatLng> listCoordinate, int size){
        Bitmap startBit = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.point_begin);
        Bitmap endBit = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.point_end);

        for(int i = 0; i < size; i++){
            BitmapDescriptor descriptor = null;

            if (i == 0) descriptor = mBitmapUtil.bitmapSizeByScale(startBit, 0.08f);
            // The i > 0 test keeps a one-point route from getting an end marker on top of its
            // start marker.
            if (i > 0 && i == listCoordinate.size() - 1) descriptor = mBitmapUtil.bitmapSizeByScale(endBit, 0.08f);

            if (descriptor != null) {
                Marker m = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(listCoordinate.get(i).latitude, listCoordinate.get(i).longitude))
                        .icon(descriptor));

                Marker old = mPoints.put(i, m);
                if (old != null) old.remove();
            }
        }
    }


}
