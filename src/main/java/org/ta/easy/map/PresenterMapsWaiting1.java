/*
 * Drives the order-waiting map screen. doStart starts a background thread that, every delay
 * milliseconds, posts a CheckStatusOrder request to the main thread. The request's listener feeds
 * the order, its addresses, the route and status changes to the activity view. lookStatus turns
 * each status into view changes and sounds, and on final statuses it stops the polling thread.
 * When the map is ready and the Google API connects, MarkerDrawer starts and the route saved in
 * shared preferences is drawn. isRouteDraw and mPoints are shared between that path and onRoute,
 * so the route is drawn once and its pins are replaced rather than stacked. doStart has to run
 * before doStop, doDestroy or a final status, because those use the thread it creates.
 */
package org.ta.easy.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.MapOrderWaiting1;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.AudioManagers;
import org.ta.easy.utils.BitmapUtil;

/**
 * В этом классе определены все взаимодействие.
 *
 * @see org.ta.easy.activity.MapOrderWaiting1 {@link org.ta.easy.activity.MapOrderWaiting1}
 */

public class PresenterMapsWaiting1 extends GoogleMapViewSetting2 implements iMapsWaiting.Presenter, OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Loop condition of the polling thread; set to false by doDestroy and by the cancel, unpaid,
     * pay-failed and complete statuses.
     */
    private boolean mContinue = true;
    /**
     * Created by doStart; doStop and lookStatus interrupt it, which ends its sleep and returns
     * from run.
     */
    private Thread mThread;
    private iMapsWaiting.ActivityView mMapsActivityView;
    /**
     * Becomes true once drawRoad has run or found no stored route; after that, onRoute no longer
     * moves the camera or draws the start pin.
     */
    private boolean isRouteDraw = false;
    /**
     * Pause in milliseconds between status requests, so about one request every two seconds.
     */
    private long delay = 2000;
    private GoogleMap mGoogleMap;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, Marker> mPoints = new HashMap<>();
    private BitmapUtil mBitmapUtil = new BitmapUtil();
    private MarkerDrawer mMarkerDrawer;
    /**
     * First camera target, used at zoom 13 in onMapReady.
     */
    private LatLng mCoordinates;
    /**
     * Адреса заказа уже переданы в активити.
     */
    private boolean addressesPassed = false;
    private AudioManagers mAudio;


    //===========Основные функции==============================================================
    public PresenterMapsWaiting1(MapOrderWaiting1 activity, SupportMapFragment fragment, LatLng coordinates) {
        super(activity);
        mCoordinates = coordinates;
        mMapsActivityView = activity;
        // onMapReady is called back later, so mGoogleMap stays null until then and onRoute skips
        // drawing in the meantime.
        fragment.getMapAsync(this);
        mAudio = new AudioManagers(getBaseContext());

    }



    @Override
    public void doOrderRemove(int id) {
        // Sends the cancel request. A success does nothing here; the cancellation is handled when
        // polling reports ORDER_CANCELED.
        new OrderQuery(new Options(TaxiService.getInstance(), ClientModel.getInstance()), id, new OrderQuery.OnCancelOrderListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ServerFails fails) {
                Toasty.error(getBaseContext(), R.string.cancel_order_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the callbacks for one status request: the order goes to the view, the route to the
     * map and the status to lookStatus.
     */
    private CheckStatusOrder.OnStatusOrderListener getStatusOrderListener() {
        return new CheckStatusOrder.OnStatusOrderListener() {
            @Override
            public void onSuccess(Order order) {

                mMapsActivityView.setOrder(order);
                // The flag belongs to the presenter, so the addresses go to the view at most once,
                // even though each tick makes a new listener.
                if (!addressesPassed) {
                    if (order.getRoad() != null) {
                        mMapsActivityView.onOrderAddresses(order.getRoad());
                    }

                    // Set even when the road is null, so an order that first arrives without a
                    // road never sends its addresses later.
                    addressesPassed = true;
                }
            }

            @Override
            public void onRoute(List<LatLng> route) {
                if (route != null && route.size() > 0) {

                    // Only before the full route is drawn: centre on the first route point at zoom
                    // 15 and pin just index 0.
                    if (!isRouteDraw && mGoogleMap != null) {
                        setSettingsCamera(mGoogleMap, route.get(0), 15);
                        drawPoints(route, 1);
                    }
                }
            }

            @Override
            public void onStatusChange(OrderStatus status, boolean isStatusValid) {
                // A null status is ignored, and polling goes on.
                if (status != null) {
                    lookStatus(status);
                }
            }
        };
    }

    @Override
    public void doStart(Order order) {
        mThread = new Thread() {
            @Override
            public void run() {
                // The loop ends once mContinue is false, or when doStop interrupts it.
                while (mContinue) {

                    // The request and its callbacks run on the main thread, which the view and map
                    // updates need.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Every tick builds a new listener. The shared addressesPassed flag still
                            // limits passing addresses to once.
                            new CheckStatusOrder(order, getStatusOrderListener());
                        }
                    });

                    // An interrupt from doStop or lookStatus, during or before this sleep, ends
                    // the thread through the return below.
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mThread.start();
        // Connects the Google API client; onMapReady's connection callback then starts
        // MarkerDrawer and drawRoad.
        setGoogleApiConnect();
    }

    @Override
    public void doPause() {

    }

    @Override
    public void doResume() {

    }

    @Override
    public void doStop() {
        // mMarkerDrawer exists only after the API connection callback ran, so it may still be
        // null.
        if (mMarkerDrawer != null)
            mMarkerDrawer.stopTimer();

        if (mThread.isAlive() && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
        setGoogleApiDisconnect();
    }

    @Override
    public void doDestroy() {
        // mContinue is cleared after doStop as well, so the loop cannot go on even if the
        // interrupt is missed.
        doStop();
        mContinue = false;
    }
//========================================================================================================================================

    /**
     * Проверка текущего состояния заказа
     *
     * @param status Статус заказа (Обновление с полученного информации)
     */
    private void lookStatus(OrderStatus status) {
        Log.i("checkStatusOrder", "Статус заказа: " + status.name());
        // Runs on every poll, so a status that stays the same repeats its view updates on each
        // tick.
        switch (status) {
            case CAR_SEARCH:
                //Автомобиль выбирается
                mMapsActivityView.hideArrivalCar();
                // Argument 0 selects the searching state; 1 is used once a car is found but not
                // yet confirmed.
                mMapsActivityView.showSearchingCar(0);
                mAudio.orderOk();
                break;
            case CAR_ASSIGNED_NOT_CONFIRMED:
                //Автомобиль найден
                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(1);
                break;

            case CAR_CONFIRMED:
                //Автомобиль едет
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_on_theway, 2);
                mAudio.carOk();
                break;


            case CAR_ON_PLACE:
                //Автомобиль приехал
                orderUpdateView(mMapsActivityView.getOrder(), R.string.car_has_arrived, 3);
                mAudio.carOnPos();
                break;

            case PASSENGER_IN_CAR:
                //пассажир в авто
                showOrderType(mMapsActivityView.getOrder(), R.string.nice_trip, 4);
                // Once the passenger is in the car, the view switches to its trip state and
                // polling goes on.
                mMapsActivityView.doSwitchCurrentStateView();
                break;
            case ORDER_CANCELED:
                // отмена заказа
                mContinue = false;
                mAudio.orderCancel();
                if (mMarkerDrawer != null)
                    mMarkerDrawer.stopTimer();

                if (mThread.isAlive() && !mThread.isInterrupted()) {
                    mThread.interrupt();
                }
                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(status);
                break;
            // These two statuses stop only the polling; the marker timer and the API connection
            // are left as they are.
            case ORDER_UNPAID:
            case ORDER_PAY_FAILED:
                mContinue = false;
                if (mThread.isAlive() && !mThread.isInterrupted()) {
                    mThread.interrupt();
                }
                mMapsActivityView.onChangeState(status);
                break;

            case ORDER_COMPLETE:
                //Заказ выполнен
                mContinue = false;
                if (mMarkerDrawer != null)
                    mMarkerDrawer.stopTimer();

                if (mThread.isAlive() && !mThread.isInterrupted()) {
                    mThread.interrupt();
                }
                setGoogleApiDisconnect();
                mMapsActivityView.onChangeState(status);
                break;


            default:
                break;
        }
    }

    /**
     * With a driver, fills the car card with the status text, the arrival time, car details and
     * photos and shows it. Without one, falls back to the searching panel with typeSearch.
     */
    private void showOrderType(Order order, @StringRes int id, int typeSearch) { // отображение инфы об авто после поиска авто
        if (order != null) {

            String modelAuto, numberAuto, driverName, colorAuto,
                    photoUriCar, photoUriDriver, time;

            String text = getString(id);
            if (order.getDriverModel() != null) {

                modelAuto = order.getDriverModel().getModelCar();
                // The arrival time is formatted into the "min" string from the order's
                // time-on-post value.
                time = getString(R.string.min, order.getTimeOnPost());
                driverName = order.getDriverModel().getDriverName();
                colorAuto = order.getDriverModel().getColor();
                numberAuto = order.getDriverModel().getNumber();
                photoUriDriver = order.getDriverModel().getImageDriver();
                photoUriCar = order.getDriverModel().getImageCar();

                if (mMapsActivityView != null) {
                    mMapsActivityView.doUpdateTaxiCarInfo(text, time, modelAuto, colorAuto, numberAuto, photoUriCar, photoUriDriver, driverName);
                    mMapsActivityView.showArrivalCar();
                }
            } else if (mMapsActivityView != null) {

                mMapsActivityView.hideArrivalCar();
                mMapsActivityView.showSearchingCar(typeSearch);
            }
        }
    }

    /**
     * Hides the searching panel, shows the driver card, then decides whether the call button is
     * visible.
     */
    private void orderUpdateView(Order order, @StringRes int id, int typeSearch) {
        boolean showCall;

        Driver driverCar = order.getDriverModel();
        TaxiService service = TaxiService.getInstance();

        if (mMapsActivityView != null) {
            mMapsActivityView.hideSearchingCar();
            showOrderType(order, id, typeSearch);

            if (service != null) {
                // If the service has no phone numbers, the button shows only when the driver has a
                // phone; otherwise it always shows.
                if (((BaseActivity) mMapsActivityView).getCurrentInfo().isPhonesEmpty()) {
                    if (driverCar != null) {
                        showCall = !driverCar.isPhoneEmpty();
                    } else {
                        showCall = false;
                    }
                } else {
                    showCall = true;
                }
                mMapsActivityView.doPhoneButtonVisible(showCall);
            }
        }
    }


    //Обнавление карты.
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // setSettingsMap gets the callback that runs once the Google API client connects.
        mGoogleMap = setSettingsMap(googleMap, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                /*
                 * Выбираем автомобили из настроек.
                 */
                boolean showCars = ((BaseActivity) mMapsActivityView).getCurrentSettings().isShowCarsOnMap();
                // Whether other cars are shown comes from the user's current settings.
                mMarkerDrawer = new MarkerDrawer(
                        (Activity) mMapsActivityView,
                        googleMap,
                        showCars
                );

                // Both the marker timer and the stored route wait for the API connection.
                mMarkerDrawer.startTimer(true);
                drawRoad();
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
        setSettingsCamera(googleMap, mCoordinates, 13);

        // Applies the map type chosen in settings.
        new ChooserMap(googleMap, ((BaseActivity) mMapsActivityView).getCurrentSettings().getMapType()).chooserMap();
    }

    /*
     * Рисуем маршрут.
     */
    private void drawRoad() {
        // The route is read from the "route" key as a JSON list of LatLng; a missing key gives
        // null.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        List<LatLng> points = new Gson().fromJson(preferences.getString("route", null), new TypeToken<ArrayList<LatLng>>() {
        }.getType());
        // drawRoad only draws once; the flag is also set when no route was stored.
        if (isRouteDraw) {
            return;
        }
        /*
         * Проверка на маршрут.
         */
        this.isRouteDraw = points == null || points.isEmpty();
        if (isRouteDraw) {
            return;
        }
        PolylineOptions lineOptions = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            lineOptions.add(new LatLng(point.latitude, point.longitude));

            builder.include(new LatLng(point.latitude, point.longitude));
        }
        Polyline line = mGoogleMap.addPolyline(lineOptions);

        // A high z-index keeps the line above other map overlays.
        line.setZIndex(5000);
        line.setColor(Color.argb(255, 5, 200, 0));
        // Fits the camera to all route points inside a 700 by 700 pixel area with 14 pixels of
        // padding.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 700, 700, 14);

        mGoogleMap.moveCamera(cu);

        /*
         * Убираем старые пины.
         */
        if (!mPoints.isEmpty()) {

            // Removes the start pin that onRoute may have drawn, before drawing both ends again.
            for (int key : mPoints.keySet()) {
                mPoints.get(key).remove();
            }
            mPoints.clear();
        }
        /*
         * Рисуем их Вновь.
         */
        drawPoints(points, points.size());
        // Set only after the pins are drawn, so onRoute adds nothing after this point.
        isRouteDraw = true;
    }

    /**
     * Pin's Map
     *
     * @param points   - массив координат точек маршрута
     * @param pointCount - количество первых точек маршрута, которые проверяются для отображения на карте
     */

    private void drawPoints(List<LatLng> points, int pointCount) {
        // Both bitmaps are loaded on each call and scaled to 0.08 of their size when a pin needs
        // them.
        Bitmap pointBegin = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.point_begin);
        Bitmap markerStop = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.point_end);

        // Only index 0 and the last index of the list get a pin. With 5 points and pointCount 5,
        // pins go to keys 0 and 4. With pointCount 1, only the start pin is drawn.
        for (int i = 0; i < pointCount; i++) {
            BitmapDescriptor icon = null;
            if (i == 0) icon = mBitmapUtil.bitmapSizeByScale(pointBegin, 0.08f);
            if (i > 0 && i == points.size() - 1)
                icon = mBitmapUtil.bitmapSizeByScale(markerStop, 0.08f);

            if (icon != null) {
                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(points.get(i).latitude, points.get(i).longitude))
                        .icon(icon));
                // Putting a marker at an index already in mPoints returns the old marker, which is
                // removed from the map.
                Marker old = mPoints.put(i, marker);
                if (old != null) old.remove();
            }
        }
    }

    /**
     * Both camera listeners are empty, so camera moves have no effect here.
     */
    @Override
    public void onCameraMove() {
    }

    @Override
    public void onCameraIdle() {
    }
}
