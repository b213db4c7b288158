/*
 * Shows an active taxi order on a map screen, from the car search through arrival, the trip and
 * payment or completion. The order comes from the launch intent or saved state, and a
 * PresenterMapsWaiting1 drives the map. The lifecycle methods start, stop and destroy that
 * presenter. It calls back through the iMapsWaiting.ActivityView methods to update status text,
 * panels, the driver and car details and the address list. When the order status changes, the
 * activity moves on to the pickup, payment or rating screen, clearing the task each time, and a
 * repeating timer flips the driver image until the activity is destroyed.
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
import org.ta.easy.map.PresenterMapsWaiting1;
import org.ta.easy.map.iMapsWaiting;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

public class MapOrderWaiting1 extends BaseActivity implements iMapsWaiting.ActivityView{

    /**
     * Intent extra key under which the launching screen passes the whole Order parcelable; saved
     * state uses the separate key "our_order_is".
     */
    public static final String BUNDLE_KEY_ORDER = "THIS_IS_WHOLE_ORDER";

    private EasyFlipView driverImage;
    /**
     * Runs the periodic driver image flip; created in setFlippable and cancelled in onDestroy.
     */
    private Timer mFlipTimer;
    private View mCancel;
    private TextView mCurrentStatus, mTime, mDriverName, nameCar, colorCar, numberCar, searchCar;
    private ImageView mPhoneButton_01, mPhoneButton_02;
    private ImageView photoCar, photoDriver;
    private LinearLayout linerSearch, linerOnCarArrive;

    private RecyclerAddressListAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    private FrameLayout mContainer;
    private iMapsWaiting.Presenter presenterMapsWaiting;
    /**
     * Starts as an empty Order so callers see a non-null order until one arrives from the intent
     * or restored state.
     */
    private Order mOrder = new Order();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order is read before the presenter is built because its first road point decides the
        // initial map center.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(BUNDLE_KEY_ORDER))
            setOrder((Order) b.getParcelable(BUNDLE_KEY_ORDER));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mContainer = findViewById(R.id.container);

        initView();

        // Map center choice: with no order or no road at index 0, the TaxiService singleton
        // position is used, else the fixed fallback; otherwise the first road point's coordinates
        // are used.
        if (mOrder == null || !mOrder.isRoadExist(0)) {
            TaxiService taxi = TaxiService.getInstance();
            if (taxi != null)
                presenterMapsWaiting = new PresenterMapsWaiting1(this, mapFragment, taxi.getLatLng());
            else
                // default map center when no start point is known
                presenterMapsWaiting = new PresenterMapsWaiting1(this, mapFragment, new LatLng(46.968778, 32.003785));
        } else {
            LatLng latLng = mOrder.getRoad(0).getLatitudeLongitude();
            presenterMapsWaiting = new PresenterMapsWaiting1(this, mapFragment, latLng);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "our_order_is", which onRestoreInstanceState reads back; the key differs
        // from BUNDLE_KEY_ORDER.
        outState.putParcelable("our_order_is", mOrder);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("our_order_is"))
            setOrder((Order) savedInstanceState.getParcelable("our_order_is"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view tree observer is added on every start and removed in both onPause and onStop.
        new UIUtil().addViewTreeObserver(this, mContainer);
        // The presenter is handed the current order each time the screen becomes visible, so a
        // restored order reaches it here.
        presenterMapsWaiting.doStart(mOrder);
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

        // Closes the cancellation progress dialog so it is not left showing once the screen is no
        // longer in the foreground.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the presenter; mFlipTimer exists from initView, so the cancel call has a timer
        // to stop.
        presenterMapsWaiting.doDestroy();
        // The flips end with the screen.
        mFlipTimer.cancel();
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_maps_waiting3;
    }

    private void initView() {

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setHasFixedSize(false);
        // The adapter provides its own layout manager, which must be set before the adapter is
        // attached.
        mAdapter = new RecyclerAddressListAdapter(this);

        RecyclerView.LayoutManager layoutManager = mAdapter.getLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        linerOnCarArrive = findViewById(R.id.linerOnCarArrive);
        linerSearch = findViewById(R.id.linerSearch);
        searchCar = findViewById(R.id.searchCar);

        mCurrentStatus = findViewById(R.id.timeArrival);
        mTime = findViewById(R.id.waiting);
        mDriverName = findViewById(R.id.driver);

        nameCar = findViewById(R.id.nameCar);
        colorCar = findViewById(R.id.colorCar);
        numberCar = findViewById(R.id.numberCar);

        mPhoneButton_01 = findViewById(R.id.callImage01);
        mPhoneButton_01.setOnClickListener(getCallListener());

        mPhoneButton_02 = findViewById(R.id.callImage02);

        // The second call button is hidden when the service info holds no phones, though its click
        // listener is still set.
        if (getCurrentInfo().isPhonesEmpty()) mPhoneButton_02.setVisibility(View.GONE);
        mPhoneButton_02.setOnClickListener(getCallListener());

        photoCar = findViewById(R.id.photo_car);
        photoDriver = findViewById(R.id.photo_driver);

        mCancel = findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageCancelOrder(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        // Confirming asks the presenter to remove the order by id and shows the
                        // progress dialog; that dialog is dismissed when ORDER_CANCELED arrives in
                        // onChangeState or on pause.
                        presenterMapsWaiting.doOrderRemove(mOrder.getIdOrder());
                        mProgressDialog.show();
                        d.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int id) {
                        d.dismiss();
                    }
                });
            }
        });

        driverImage = findViewById(R.id.driver_image);

        // Built once here and reused for every cancel attempt; outside touches cannot close it.
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.cancel_order));
        setFlippable();
    }

    /**
     * Expects at least two listeners: index 0 handles "yes" and index 1 handles "no", so fewer
     * throw ArrayIndexOutOfBoundsException.
     */
    private void showMessageCancelOrder(@NonNull DialogInterface.OnClickListener... listeners) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cancel_order))
                .setMessage(R.string.ask_cancel_content)
                .setPositiveButton(android.R.string.yes, listeners[0])
                .setNegativeButton(android.R.string.no, listeners[1])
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
    public void onChangeState(OrderStatus status) {
        // Status values other than the handled ones leave the screen unchanged.
        switch (status) {
            case ORDER_CANCELED:
                // reset local order, close progressDialog and finish activity
                Order.getInstance().cleanAll();
                if (mProgressDialog != null) mProgressDialog.dismiss();
                finish();
                Intent intent = new Intent(MapOrderWaiting1.this, MapAddressPickUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            case ORDER_PAY_FAILED:
            case ORDER_UNPAID:
                Intent payed = new Intent(getBaseContext(), PaymentActivity.class);
                // The current order goes to the payment screen under the key "ORDER_UNPAID", and
                // that screen starts a fresh task.
                payed.putExtra("ORDER_UNPAID", mOrder);
                payed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(payed);
                break;

            case ORDER_COMPLETE:
                // Clears every entry in the app's default shared preferences once the trip
                // completes.
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .clear()
                        .apply();

                if (getCurrentSettings().isUseDriverRate()) {
                    // The order id is copied into a local before the shared order is reset, and
                    // the rating screen receives it as "evaluate_order_id".
                    int orderId = mOrder.getIdOrder();
                    Order.getInstance().cleanAll();
                    Intent evaluate = new Intent(getBaseContext(), EvaluateActivity.class);
                    evaluate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    evaluate.putExtra("evaluate_order_id", orderId);
                    startActivity(evaluate);
                } else {
                    // reset local order
                    Order.getInstance().cleanAll();
                    Intent complete = new Intent(getBaseContext(), MapAddressPickUp.class);
                    complete.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(complete);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOrderAddresses(List<AddressPush> road) {
        mAdapter.setDataChanged(road);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showSearchingCar(int stage) {
        // Stages 0 to 4 pick the status text, for example 2 shows the car-assigned string; any
        // other stage keeps the previous text, but the panel is still made visible.
        switch (stage){
            case 0: searchCar.setText(getString(R.string.searching_car)); break;
            case 1: searchCar.setText(getString(R.string.order_in_process)); break;
            case 2: searchCar.setText(getString(R.string.car_is_assigned)); break;
            case 3: searchCar.setText(getString(R.string.car_arrived)); break;
            case 4: searchCar.setText(getString(R.string.nice_trip)); break;
            default: break;
        }

        linerSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSearchingCar() {
        linerSearch.setVisibility(View.GONE);
    }

    @Override
    public void showArrivalCar() {
        linerOnCarArrive.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideArrivalCar() {
        linerOnCarArrive.setVisibility(View.GONE);
    }

    @Override
    public void doUpdateTaxiCarInfo(String currentStatus, String time, String car, String color, String gosNumber, String photoCar, String photoDriver, String driver) {
        mCurrentStatus.setText(currentStatus);
        mTime.setText(time);

        nameCar.setText(car);
        colorCar.setText(color);
        numberCar.setText(gosNumber);

        // A photo loads only for a non-null, non-empty path, resolved to a URL by TaxiService with
        // a placeholder shown while loading; otherwise the image view keeps what it showed before.
        if (photoCar != null && !photoCar.equals(""))
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(photoCar))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(this.photoCar);

        if (photoDriver != null && !photoDriver.equals(""))
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(photoDriver))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(this.photoDriver);

        mDriverName.setText(driver);
    }
    @Override
    public void doPhoneButtonVisible(boolean visible) {
        mPhoneButton_01.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void doSwitchCurrentStateView() {
        // After the switch the order can no longer be cancelled from this screen; INVISIBLE keeps
        // the call button's layout space, unlike GONE.
        mCancel.setEnabled(false);
        mPhoneButton_01.setVisibility(View.INVISIBLE);

        // Swaps the "before" layout for the "after" layout; no method shown here switches them
        // back.
        findViewById(R.id.before).setVisibility(View.GONE);
        findViewById(R.id.after).setVisibility(View.VISIBLE);
    }

    private void setFlippable() {

        mFlipTimer = new Timer();
        // The timer thread is not the UI thread, so each flip is posted through runOnUiThread. The
        // first flip runs at once, then every 1.5*3000 = 4500 ms.
        mFlipTimer.scheduleAtFixedRate(new TimerTask () {
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        driverImage.flipTheView(true);
                    }
                });
            }}, 0, (long) (1.5*3000));
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    private View.OnClickListener getCallListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Service info is read when the button is clicked, not when the listener is
                // created.
                final TaxiServiceInfo info = getCurrentInfo();

                getQueryPermission(PERMISSION_PHONE_CALL)
                        .getCheckPermission(MapOrderWaiting1.this, new PermissionApplication.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // The driver's phone is offered only when settings allow showing it and
                        // the driver has one; otherwise an empty string goes to the dialog
                        // alongside the service phones.
                        String phoneTaxi = "";
                        if (mOrder.getDriverModel() != null && getCurrentSettings().isShowDriverPhone()) {
                            Driver driver = mOrder.getDriverModel();
                            if (driver != null && !driver.isPhoneEmpty()) phoneTaxi = driver.getPhone();
                        }
                        new CustomViewHelper(MapOrderWaiting1.this).showCallDialog(info.getPhones(), phoneTaxi);
                    }

                    @Override
                    public void onPermissionDenied(String[] permission) {
                    }
                });
            }
        };
    }

}
