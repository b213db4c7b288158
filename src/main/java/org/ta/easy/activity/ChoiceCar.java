/*
 * Lets the user pick a taxi near the start point and returns the order with the chosen car id as
 * the activity result. It reads the order and start position from the intent, then shows nearby
 * cars both on a map and in a list. Once the map's API client connects, a background thread posts
 * a cars query to the main thread every delay milliseconds. Each reply redraws the car markers,
 * lists up to the first three drivers, and closes the open driver dialog if that car is no longer
 * in the reply. Tapping a list row or a car marker opens the dialog, whose continue button writes
 * the car id into the order and finishes. Polling stops when onStop clears mContinue, or when a
 * newer thread replaces mThread.
 */
package org.ta.easy.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.ChooserMap;
import org.ta.easy.map.CompatMapViewSetting;
import org.ta.easy.map.MarkerDrawer;
import org.ta.easy.queries.api.SelectCars;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.view.DriverView;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerCarsListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class ChoiceCar extends BaseActivity implements OnMapReadyCallback {
    public static final int REQUEST_CODE_OK = 999;
    /**
     * Key under which the result intent carries the order, with the chosen car id set on it.
     */
    public static final String BUNDLE_RESULT = "ChoiceCarActivityResult";
    /**
     * The start position and the order are read only when both of these extras are present.
     */
    public static final String BUNDLE_POSITION = "THIS_IS_BEGIN_PLACE";
    public static final String BUNDLE_ORDER = "THIS_IS_OUR_ORDER";
    private BitmapUtil mBitmapUtil;
    private AlertDialog mDialog;
    //---Logic Variables--------------
    private LatLng mCurrentPosition = new LatLng(46.968778, 32.003785);
    /**
     * Pause in milliseconds between two cars queries of the polling loop.
     */
    private long delay = 5000;
    private RecyclerCarsListAdapter mAdapter;
    /**
     * Polling flag: onStart sets it and onStop clears it, and the loop checks it on each pass.
     */
    private boolean mContinue = true;
    /**
     * Id of the driver whose dialog was last opened, or -1 when none is open; only ids above zero
     * start the check for a vanished car.
     */
    private int mIdCar = -1;
    private Order mOrder;
    //---Map Variables--------------------
    private GoogleMap mGoogleMap;
    private MarkerDrawer mMarkerDrawer;
    private GoogleMapView mGoogleMapView;
    /**
     * Volatile so that the polling thread sees a replacement at once; a loop runs only while it is
     * still the thread stored here.
     */
    private volatile Thread mThread;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_choice_car;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBitmapUtil = new BitmapUtil();
        // An unstarted placeholder, so mThread is non-null but not alive until onConnected
        // replaces it.
        mThread = new Thread();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Bundle bundle = getIntent().getExtras();
        // Without both extras, mOrder stays null and the position keeps its default value.
        if ((bundle != null) && bundle.containsKey(BUNDLE_POSITION) && bundle.containsKey(BUNDLE_ORDER)) {
            mOrder = bundle.getParcelable(BUNDLE_ORDER);
            mCurrentPosition = bundle.getParcelable(BUNDLE_POSITION);
        }
        // Wraps the map settings and the API client; onStart and onResume connect it, while
        // onPause and onStop disconnect it.
        mGoogleMapView = new GoogleMapView(getBaseContext());
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMapAsync(this);

        mAdapter = new RecyclerCarsListAdapter(ChoiceCar.this);
        StatefulRecyclerView recyclerView = (StatefulRecyclerView) findViewById(R.id.cars);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));

        recyclerView.addItemDecoration(new DividerItemDecoration(ChoiceCar.this, android.R.drawable.divider_horizontal_bright));
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The position indexes the adapter's current data, which holds at most three
                // drivers from the latest reply.
                Driver driver = mAdapter.getData().get(position);
                if (driver != null) {
                    mIdCar = driver.getId();
                    aboutDriver_Dialog(driver, mOrder);
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Wakes the polling thread from its sleep; the loop itself ends only through mContinue
        // being cleared below or the thread being replaced.
        if (mThread != null && mThread.isAlive() && !mThread.isInterrupted())
            mThread.interrupt();

        mContinue = false;
        mGoogleMapView.setGoogleApiDisconnect();
        // Markers are cleared here and drawn again by the next reply.
        if (mMarkerDrawer != null) mMarkerDrawer.clearCarsInRadius();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGoogleMapView.setGoogleApiDisconnect();
        if (mMarkerDrawer != null) mMarkerDrawer.clearCarsInRadius();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGoogleMapView.setGoogleApiConnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag must be true again before any polling loop can keep running after a restart.
        mContinue = true;
        mGoogleMapView.setGoogleApiConnect();

    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // MarkerDrawer is built only after the API connects, so it is null until then and every
        // use checks for that. Each onConnected starts another polling thread, and the one it
        // replaces ends after its sleep.
        mGoogleMap = mGoogleMapView.setSettingsMap(map, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {

                boolean isShowCars = getCurrentSettings().isShowCarsOnMap();
                mMarkerDrawer = new MarkerDrawer(ChoiceCar.this, map, isShowCars);

                drawPoints();

                mThread = new Thread(getAvailableCars());
                mThread.start();
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        });

        // Returning false keeps the map's default marker behaviour, which moves the camera and
        // shows the info window.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Car markers carry their Driver as the tag; the start point marker from
                // drawPoints has none, so a tap on it is ignored.
                Driver driver = (Driver) marker.getTag();
                if (driver != null) {
                    mIdCar = driver.getId();
                    aboutDriver_Dialog(driver, mOrder);
                }
                return false;
            }
        });

        // Centres the camera on the start position at zoom level 13.
        mGoogleMapView.setSettingsCamera(map, mCurrentPosition, 13f);
        new ChooserMap(map, getCurrentSettings().getMapType()).chooserMap();
    }


    private Runnable getAvailableCars() {
        return new Runnable() {
            @Override
            public void run() {
                while (mContinue && mThread == Thread.currentThread()) {

                    // Only the sleeping happens on this thread; the query and all the UI work it
                    // triggers run on the main looper.
                    new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the position at the moment the posted task runs, not when it
                            // was posted.
                            getCarsInRadius(mCurrentPosition);
                        }
                    });

                    try {
                        // The caught interrupt does not end the loop by itself. Only mContinue,
                        // or a newer polling thread, does.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    private void getCarsInRadius(LatLng currentLocation) {
        // Errors are ignored, and the next poll simply tries again.
        new SelectCars(new Options(TaxiService.getInstance(), ClientModel.getInstance(), mOrder), currentLocation,
                new SelectCars.OnFreeCarListener() {
                    @Override
                    public void onError(ServerFails serverFails) {
                    }

                    @Override
                    public void onShowNearestCars(List<Driver> list) {
                        boolean isCarListed;
                        if (mMarkerDrawer != null)
                            mMarkerDrawer.showCarsInRadius(list);

                        if (!list.isEmpty()) {
                            int count;
                            // Takes at most three drivers: a reply of 2 gives a count of 2, and a
                            // reply of 5 gives a count of 3.
                            if (list.size() - 1 < 3) {
                                count = list.size();
                            } else {
                                count = 3;
                            }

                            // The sublist is a view over the reply list and is passed as is to the
                            // adapter.
                            List<Driver> subcars = list.subList(0, count);


                            // The adapter is refreshed only when the top drivers differ as a set,
                            // so a reply that only reorders the same drivers leaves the list as it
                            // is.
                            if (!isTwoArrayListsWithSameValues(subcars, mAdapter.getData())) {
                                Log.i(TAG, "Update");
                                mAdapter.setDataChanged(subcars);
                            }

                            if (mIdCar > 0) {
                                isCarListed = false;
                                // Searches the whole reply, not just the listed three, so the
                                // dialog stays open while its car is anywhere in range.
                                for (Driver driver : list) {
                                    if (driver.getId() == mIdCar) {
                                        isCarListed = true;
                                        break;
                                    }
                                }
                                // mDialog is set whenever mIdCar gets a positive id, because both
                                // the list click and the marker click open the dialog right away.
                                if (!isCarListed && mDialog.isShowing()) {
                                    mIdCar = -1;
                                    mDialog.dismiss();
                                }
                            }
                        }

                    }

                    @Override
                    public void onEmptyNearestCars() {
                        if (mMarkerDrawer != null)
                            mMarkerDrawer.clearCarsInRadius();
                        // An empty reply clears both the markers and the list, so the empty view
                        // shows.
                        mAdapter.setDataChanged(new ArrayList<Driver>());
                    }
                });
    }

    //-----------Add Position Marker------------------------------------------------------------
    private void drawPoints() {
        Bitmap bitmap = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.point_begin);
        // The start point icon is scaled to 0.08 of the bitmap's size.
        BitmapDescriptor markerIcon = mBitmapUtil.bitmapSizeByScale(bitmap, 0.08f);
        // This marker has no tag, which is how the marker click listener tells it apart from car
        // markers.
        mGoogleMap.addMarker(new MarkerOptions()
                .position(mCurrentPosition)
                .icon(markerIcon));
    }

    //------------Dialog--------------------------------------------------------------------
    private void aboutDriver_Dialog(final Driver driver, final Order order) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ChoiceCar.this);
        DriverView driverView = new DriverView(ChoiceCar.this);
        driverView.setDriverInfo(driver);
        // Each photo is loaded only when the driver has a path for it; otherwise, or until the
        // load ends, the view keeps the placeholder.
        if (!driver.getImageCar().isEmpty())
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(driver.getImageCar()))
                    .apply(new RequestOptions().placeholder(R.drawable.title_car_taxi_list))
                    .into(driverView.viewCarPhoto());
        if (!driver.getImageDriver().isEmpty())
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(driver.getImageDriver()))
                    .apply(new RequestOptions().placeholder(R.drawable.ic_user))
                    .into(driverView.viewDriverPhoto());
        dialogBuilder.setView(driverView);
        // A new dialog replaces mDialog on each call; the vanished car check and the continue
        // button always act on the latest one.
        mDialog = dialogBuilder.create();
        mDialog.setCancelable(true);
        mDialog.show();
        // Only a cancel resets the selected id; closing the dialog through the continue button
        // leaves it set while the activity finishes.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Log.i(TAG, "this is canceled");
                mIdCar = -1;
            }
        });

        driverView.findViewById(R.id.btnContinue)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The order passed in is mOrder; it is changed in place and returned to
                        // the caller under BUNDLE_RESULT.
                        order.setIdCar(driver.getId());
                        setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, order));

                        if (mDialog.isShowing())
                            mDialog.dismiss();

                        finish();
                    }
                });
    }

    /**
     * Compares the lists as sets by Driver equality, ignoring order: [A,B] and [B,A] match, and so
     * do [A,A] and [A,B], since the sizes are equal and A is in [A,B].
     */
    public boolean isTwoArrayListsWithSameValues(List<Driver> newList, List<Driver> currentList) {
        //Both lists are null
        if (newList == null && currentList == null) return true;

            //One list is null, other list is not null
        else if ((newList == null && currentList != null)
                || (newList != null && currentList == null)) return false;


            /*Both lists are not null, so check if their sizes are same, if they are same
            check if every element of 'newList' is contained in 'currentList'*/
        else return newList.size() == currentList.size() &&
                    currentList.containsAll(newList);
    }

    /**
     * Each override only delegates to the superclass; declaring them here makes these protected
     * methods callable from the enclosing activity.
     */
    private class GoogleMapView extends CompatMapViewSetting {

        public GoogleMapView(Context context) {
            super(context);
        }

        @Override
        protected GoogleMap setSettingsMap(GoogleMap map, GoogleApiClient.ConnectionCallbacks callbacks) {
            return super.setSettingsMap(map, callbacks);
        }

        @Override
        protected void setSettingsCamera(GoogleMap map, LatLng latLng, float zoom) {
            super.setSettingsCamera(map, latLng, zoom);
        }

        @Override
        protected void setGoogleApiConnect() {
            super.setGoogleApiConnect();
        }

        @Override
        protected void setGoogleApiDisconnect() {
            super.setGoogleApiDisconnect();
        }
    }
}
