/*
 * Shows the ride history and the drivers on two tabs of a RangeView, both filled from one
 * HistoryList response. onCreate builds the tabs, adapters, listeners, pull-to-refresh and a
 * progress dialog; onStart and a swipe each run getHistoryList, whose three callbacks all end the
 * loading state through stopRefresh, as onPause does. Trip rows open a trip screen or start an
 * order from their roads, and a driver row opens a dialog chosen by whether that driver is
 * blocked. The two adapters are the shared state: handlers read rows by position, and successful
 * or empty loads replace both lists together.
 */
package org.ta.easy.activity.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerDriversListAdapter;
import org.ta.easy.view.recycler.RecyclerHistoryListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

public class TripsListActivity2 extends BaseActivity {

    /**
     * Extra key under which the chosen trip's roads are handed to OrderActivity.
     */
    public static final String BUNDLE_TRIPS_LIST = "TRIPS_ROADS_LIST";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;
    /**
     * Back the two tabs; click handlers index into getData() with the clicked position, so each
     * list must match what its tab shows.
     */
    private RecyclerHistoryListAdapter mTripsAdapter;
    private RecyclerDriversListAdapter mDriversAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getHistoryList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefresh();
    }

    private void initView() {
        RangeView rangeView = (RangeView) findViewById(R.id.custom_view);
        // Two labels for pages 0 and 1 below, in this order: trips first, drivers second.
        rangeView.setTabContent(new int[]{R.string.orders, R.string.drivers});

        mTripsAdapter = new RecyclerHistoryListAdapter(this);
        mDriversAdapter = new RecyclerDriversListAdapter(this);

        rangeView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Page 0 gets the trips adapter and page 1 the drivers adapter, each with the layout
        // manager that adapter supplies and the same empty-message string.
        rangeView.setPageUpdate(0, mTripsAdapter,
                mTripsAdapter.getLayoutManager(), R.string.no_ride_history);
        rangeView.setPageUpdate(1, mDriversAdapter, mDriversAdapter.getLayoutManager(),
                R.string.no_ride_history);

        mTripsAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                // A tap and the menu's view item reach the same screen through
                // getOpenSelectedOrder.
                getOpenSelectedOrder(mTripsAdapter.getData().get(position));
            }
        });
        mTripsAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View v, int position, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_view:
                        getOpenSelectedOrder(mTripsAdapter.getData().get(position));
                        break;
                    case R.id.menu_order:
                        Intent intent = new Intent(getBaseContext(), OrderActivity.class);
                        // At runtime the cast checks only that getRoads() returns an ArrayList;
                        // any other List type throws ClassCastException here, and the element type
                        // is not checked.
                        intent.putParcelableArrayListExtra(BUNDLE_TRIPS_LIST, (ArrayList<? extends Parcelable>) mTripsAdapter.getData().get(position).getRoads());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                }
            }
        });


        mDriversAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The dialog's message and positive button label follow driver.isBlocked(), and
                // the driver id fills the %s in the message.
                final Driver driver = mDriversAdapter.getData().get(position);
                // For a blocked driver whose id is 7 the message reads Driver id:7 is blocked!
                // with an Unblock button; both branches use the title Blocked and a Cancel button.
                if (driver.isBlocked()) {
                    // The builder takes the activity itself rather than getBaseContext(), because
                    // a dialog needs an activity context to attach its window.
                    new AlertDialog.Builder(TripsListActivity2.this)
                            .setTitle("Blocked")
                            .setMessage(String.format("Driver id:%s is blocked!", driver.getId()))
                            .setPositiveButton("Unblock", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    new AlertDialog.Builder(TripsListActivity2.this)
                            .setTitle("Blocked")
                            .setMessage(String.format("Driver id:%s is NOT blocked!", driver.getId()))
                            .setPositiveButton("Block", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Unlike the other lookups, a missing swipe layout is tolerated here: without it no swipe
        // reloads the data, and stopRefresh skips it as well.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getHistoryList();
                }
            });
        }
        // The dialog is shown once, here; later loads from onStart or a swipe do not show it
        // again, so after the first stopRefresh only the swipe spinner can show progress.
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.update_ride_history));
        mProgressDialog.show();
    }

    /**
     * Runs after every load outcome and from onPause, and checks each view before acting, so a
     * repeat call finds nothing to hide and changes nothing; the dismiss runs only if the dialog
     * still shows after the cancel.
     */
    private void stopRefresh() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }


    /**
     * No value is returned: the outcome comes back through one of the three callbacks, and each
     * calls stopRefresh.
     */
    private void getHistoryList() {
        new HistoryList(new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(List<History> history, List<Driver> drivers) {
                stopRefresh();
                // Both lists come from the same response, so the trips tab and the drivers tab
                // update together.
                mTripsAdapter.setDataChanged(history);
                mDriversAdapter.setDataChanged(drivers);
            }

            @Override
            public void withoutHistory() {
                Toasty.info(getBaseContext(), R.string.no_ride_history, Toast.LENGTH_SHORT).show();
                stopRefresh();
                // Fresh empty lists clear both tabs, so rows from an earlier load do not stay on
                // screen once the server reports no history.
                mTripsAdapter.setDataChanged(new ArrayList<History>());
                mDriversAdapter.setDataChanged(new ArrayList<Driver>());
            }

            @Override
            public void onError(ServerFails fails) {
                // An error leaves both tabs showing their previous rows.
                fails.showError(getBaseContext());
                stopRefresh();
            }
        });
    }

    private void getOpenSelectedOrder(History item) {
        Intent intent = new Intent(getBaseContext(), TripsActivity.class);
        boolean trackOmitted = false;
        // A track above 5000 points is cleared before sending. With 5001 points the extra is true
        // and the track is empty; with 5000 it passes intact and the extra is false. Only a copy
        // is cleared, so the row keeps its track and a second open sends the flag again.
        if (item.getTrack().size() > 5000) {
            trackOmitted = true;
        }
        if (trackOmitted) {
            item = item.copyWithoutTrack();
        }
        // TripsActivity receives the flag under history_item_exception and the possibly trimmed
        // row under history_item; this putExtra overload needs History to be Parcelable or
        // Serializable.
        intent.putExtra("history_item_exception", trackOmitted);
        intent.putExtra("history_item", item);
        startActivity(intent);
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        // initView reads custom_view from this layout without a null check; swipeRefreshLayout may
        // be absent from it.
        return R.layout.activity_history_list2;
    }

}
