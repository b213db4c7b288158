/*
 * Shows a placed taxi order while it waits for and travels with a car: a map, the order's address
 * list, search progress text and car and driver details. onCreate builds a PresenterMapsWaiting2
 * centred on the order's first road point, the taxi service location or a fixed coordinate, and
 * every later lifecycle callback is forwarded to it. The presenter reports back through the
 * iMapsWaiting.ActivityView methods to toggle panels, fill in car data, list addresses and signal
 * completion or cancellation. The current Order lives in mOrder, can be replaced from the launch
 * intent, a new intent or saved state, and is handed to the presenter on each onStart. A Timer
 * flips the driver image every 4.5 seconds until onDestroy cancels it.
 */
package org.ta.easy.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.map.PresenterMapsWaiting2;
import org.ta.easy.map.iMapsWaiting;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

public class MapOrderWaiting2 extends BaseActivity implements iMapsWaiting.ActivityView {

    /**
     * Key under which the full Order parcel is expected in the launch intent; it is read in both
     * onCreate and onNewIntent.
     */
    public static final String BUNDLE_KEY_ORDER = "THIS_IS_WHOLE_ORDER";
    private FrameLayout mContainer;
    private iMapsWaiting.Presenter presenterMapsWaiting;

    private View mCancel;

    private TextView nameCar, colorCar, numberCar, mCurrentStatus, mTime, mDriverName;

    private EasyFlipView driverImage;
    /**
     * Created in setFlippable, which initView calls, and cancelled only in onDestroy.
     */
    private Timer mFlipTimer;

    private ImageView mPhoneButton_01, mPhoneButton_02, photoDriver, photoCar;

    private LinearLayout linerOnCarArrive, linerSearch;

    private TextView searchCar;

    private RecyclerAddressListAdapter mAdapter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A reused activity gets its new order here, but the presenter is not told directly; it
        // sees the order only through a later doStart(mOrder) or through getOrder.
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_ORDER))
            setOrder((Order) bundle.getParcelable(BUNDLE_KEY_ORDER));
    }

    /**
     * Starts as an empty Order so the field is non-null without extras, though setOrder stores
     * whatever the bundle holds, which is why onCreate still checks for null.
     */
    private Order mOrder = new Order();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusObserver.loadService(this, StatusObserver.class);

        // The order is read before the presenter is built because its first road point decides
        // where the map is centred.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_KEY_ORDER))
            setOrder((Order) bundle.getParcelable(BUNDLE_KEY_ORDER));

        SupportMapFragment supportMapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mContainer = findViewById(R.id.container);

        initView();


        // The centre comes from the order's road 0 if it exists, otherwise from the TaxiService
        // location, otherwise from a fixed coordinate; each branch assigns presenterMapsWaiting,
        // so the lifecycle methods below can call it without a null check.
        if (mOrder != null && mOrder.isRoadExist(0)){
            LatLng latLngOrder = mOrder.getRoad(0).getLatitudeLongitude();
            presenterMapsWaiting = new PresenterMapsWaiting2(this, this, supportMapFragment, latLngOrder);
        }else{
            TaxiService taxiService = TaxiService.getInstance(); if (taxiService != null){ LatLng latLngOrder = taxiService.getLatLng();
                presenterMapsWaiting = new PresenterMapsWaiting2(this, this, supportMapFragment, latLngOrder);
            }else{
                // Fallback camera position when neither the order nor the service provide a location
                LatLng latLngOrder = new LatLng(46.968778, 32.003785);
                presenterMapsWaiting = new PresenterMapsWaiting2(this, this, supportMapFragment, latLngOrder);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under its own key rather than BUNDLE_KEY_ORDER. onRestoreInstanceState runs after
        // onStart, so the doStart of that same cycle still receives the order taken from the
        // intent in onCreate.
        outState.putParcelable("our_order_is", mOrder);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("our_order_is"))

                setOrder((Order) savedInstanceState.getParcelable("our_order_is"));
    }

    @Override
    public int setResourceLayout() { return R.layout.activity_maps_waiting3; }

    @Override
    public boolean setDisplayHomeAsUpEnabled() { return false; }

    @Override
    protected void onStart() {
        super.onStart();

        // The observer is added only here but removed in both onPause and onStop, so after a pause
        // and resume without a stop it stays removed until the next onStart.
        new UIUtil().addViewTreeObserver(this, mContainer);

        presenterMapsWaiting.doStart(mOrder);
    }

    @Override
    protected void onResume() {
        super.onResume();

        presenterMapsWaiting.doResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        new UIUtil().removeViewTreeObserver(this, mContainer);

        presenterMapsWaiting.doStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        new UIUtil().removeViewTreeObserver(this, mContainer);

        presenterMapsWaiting.doPause();


        // Closes the cancellation progress dialog if the screen goes to the background before the
        // cancellation result arrives.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        presenterMapsWaiting.doDestroy();
        // The flips end with the screen.
        mFlipTimer.cancel();
    }

    private void initView() {

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(false);

        mAdapter = new RecyclerAddressListAdapter(MapOrderWaiting2.this);
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());

        recyclerView.setAdapter(mAdapter);

        linerOnCarArrive = (LinearLayout) findViewById(R.id.linerOnCarArrive);
        linerSearch = (LinearLayout) findViewById(R.id.linerSearch);

        searchCar = (TextView) findViewById(R.id.searchCar);

        mCurrentStatus = (TextView) findViewById(R.id.timeArrival);
        mTime = (TextView) findViewById(R.id.waiting);
        mDriverName = (TextView) findViewById(R.id.driver);
        nameCar = (TextView) findViewById(R.id.nameCar);
        colorCar = (TextView) findViewById(R.id.colorCar);
        numberCar = (TextView) findViewById(R.id.numberCar);

        mPhoneButton_01 = (ImageView) findViewById(R.id.callImage01);
        mPhoneButton_01.setOnClickListener(getCallListener());

        mPhoneButton_02 = (ImageView) findViewById(R.id.callImage02);
        // The second call button is hidden when the service info has no phone numbers. Both
        // buttons receive separate listeners built by getCallListener.
        if (getCurrentInfo().isPhonesEmpty()) mPhoneButton_02.setVisibility(View.GONE);
        mPhoneButton_02.setOnClickListener(getCallListener());

        photoCar = (ImageView) findViewById(R.id.photo_car);
        photoDriver = (ImageView) findViewById(R.id.photo_driver);

        mCancel = findViewById(R.id.cancel);
        // Cancel stays disabled until showSearchingCar with a stage below 4, or showArrivalCar,
        // enables it; doSwitchCurrentStateView disables it again.
        mCancel.setEnabled(false);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageCancelOrder(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks the presenter to remove the order by id and shows the progress
                        // dialog; it is dismissed again in onPause or when onChangeState receives
                        // ORDER_CANCELED.
                        presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                        mProgressDialog.show();
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        });

        driverImage = (EasyFlipView) findViewById(R.id.driver_image);

        // Built here, before any cancel click can show it; touching outside it does not close it.
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.cancel_order));

        setFlippable();
    }

    private ProgressDialog mProgressDialog;

    /**
     * listener[0] becomes the Yes button and listener[1] the No button, so callers must pass at
     * least two listeners or the array access fails.
     */
    private void showMessageCancelOrder(@NonNull DialogInterface.OnClickListener... listener){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_order))
                .setMessage(R.string.ask_cancel_content)
                .setPositiveButton(android.R.string.yes, listener[0])
                .setNegativeButton(android.R.string.no, listener[1])
                .show();
    }


    @Override
    public void setOrder(Order order) {

        mOrder = order;
    }

    @Override
    public Order getOrder() {

        return mOrder;
    }

    @Override
    public void onChangeState(OrderStatus orderStatus) {
        // Only ORDER_COMPLETE and ORDER_CANCELED are handled; every other status is ignored.
        switch (orderStatus){
            case ORDER_COMPLETE:
                // Clears every value in the default shared preferences before leaving. Then,
                // depending on the driver-rating setting, it opens either the pick-up screen or
                // the rating screen. NEW_TASK together with CLEAR_TASK removes this activity from
                // the back stack.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().clear().apply();
                if (!getCurrentSettings().isUseDriverRate()) {
                    Order.getInstance().cleanAll();
                    Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }else{
                    // The id is read from mOrder before the shared order is cleared, then passed
                    // to the rating screen as the evaluate_order_id extra.
                    int orderID = mOrder.getIdOrder();
                    Order.getInstance().cleanAll();
                    Intent intent = new Intent(getBaseContext(), EvaluateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("evaluate_order_id", orderID);
                    startActivity(intent);
                }
                break;
            case ORDER_CANCELED:
                Order.getInstance().cleanAll();

                if (mProgressDialog != null) mProgressDialog.dismiss();

                // This activity finishes itself, and the pick-up screen is started with CLEAR_TOP,
                // so an existing pick-up instance in the stack is brought forward and the
                // activities above it are closed.
                finish();

                Intent intent = new Intent(MapOrderWaiting2.this, MapAddressPickUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
        }
    }

    @Override
    public void onOrderAddresses(List<AddressPush> arrayList) {

        // Replaces the adapter's data and redraws the whole list rather than animating individual
        // changes.
        mAdapter.setDataChanged(arrayList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearchingCar(int stage) {

        // Stages 0 to 4 each select a status text; any other value keeps the old text but still
        // shows the panel.
        switch (stage) {
            case 0:
                searchCar.setText(getString(R.string.searching_car));
                break;
            case 1:
                searchCar.setText(getString(R.string.order_in_process));
                break;
            case 2:
                searchCar.setText(getString(R.string.car_is_assigned));
                break;
            case 3:
                searchCar.setText(getString(R.string.car_arrived));
                break;
            case 4:
                searchCar.setText(getString(R.string.nice_trip));
                break;
        }

        // Any stage below 4 enables Cancel, for example stage 3 (car arrived). Stage 4 (trip in
        // progress) leaves the button as it is.
        if (stage < 4) mCancel.setEnabled(true);
        linerSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchingCar() {

        linerSearch.setVisibility(View.GONE);
    }

    @Override
    public void showArrivalCar() {

        mCancel.setEnabled(true);
        linerOnCarArrive.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideArrivalCar() {

        linerOnCarArrive.setVisibility(View.GONE);
    }

    @Override
    public void doUpdateTaxiCarInfo(String currentStatus, String time, String carName, String color, String number, String pathPhotoCar, String pathPhotoDriver, String name) {
        mCurrentStatus.setText(currentStatus); mTime.setText(time); nameCar.setText(carName);
        colorCar.setText(color); numberCar.setText(number);

        // A photo loads only when its path is non-empty. TaxiService turns the path into a URL,
        // and a placeholder is shown until the image arrives.
        if (pathPhotoCar != null && !pathPhotoCar.equals(""))
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(pathPhotoCar))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(photoCar);

        if (pathPhotoDriver != null && !pathPhotoDriver.equals(""))
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(pathPhotoDriver))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(photoDriver);
        mDriverName.setText(name);
    }

    @Override
    public void doPhoneButtonVisible(boolean visible) {
        // Affects only the first call button; the second button's visibility is decided once in
        // initView.
        mPhoneButton_01.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doSwitchCurrentStateView() {

        // Swaps the before panel for the after panel. The first phone button becomes INVISIBLE
        // rather than GONE, so it keeps its space in the layout.
        mCancel.setEnabled(false);
        mPhoneButton_01.setVisibility(View.INVISIBLE);
        findViewById(R.id.before).setVisibility(View.GONE);
        findViewById(R.id.after).setVisibility(View.VISIBLE);
    }

    private void setFlippable(){
        // The Timer runs on its own thread, firing at once and then every 4500 ms, so each flip is
        // posted with runOnUiThread because views may be changed only on the UI thread.
        mFlipTimer = new Timer();
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        driverImage.flipTheView(true);
                    }
                });
            }
        }, 0, 4500);
    }

    private View.OnClickListener getCallListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service info is read at click time. The call dialog opens only after the
                // phone-call permission is granted; if it is denied, nothing happens.
                final TaxiServiceInfo info = getCurrentInfo();
                getQueryPermission(PERMISSION_PHONE_CALL)
                        .getCheckPermission(MapOrderWaiting2.this, new PermissionApplication.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The driver's phone is added only when the order has a driver, the
                        // settings allow showing the driver's phone, and the number is not empty;
                        // otherwise an empty string is passed to the dialog.
                        String driverPhone = "";
                        if (mOrder.getDriverModel() != null)
                            if (getCurrentSettings().isShowDriverPhone()) {
                                Driver driver = mOrder.getDriverModel();
                                if (driver != null) if (!driver.isPhoneEmpty())
                                    driverPhone = driver.getPhone();
                            }
                        new CustomViewHelper(MapOrderWaiting2.this).showCallDialog(info.getPhones(), driverPhone);
                    }

                    @Override
                    public void onPermissionDenied(String[] permission) {

                    }
                });
            }
        };
    }

}
