/*
 * Shows the ride history in a list and lets a row open a trip or start an order from its roads.
 * onCreate builds the list, its listeners, pull-to-refresh and a progress dialog, and onStart asks
 * HistoryList for the data on every start. The result arrives through a listener whose three
 * callbacks all end in stopRefresh, which hides both loading indicators; a swipe runs the same
 * load, and onPause hides the indicators too. The adapter is the shared state: click and menu
 * handlers read rows from it by position, and only a successful load replaces its data.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.OnRecyclerViewMenuListener;
import org.ta.easy.view.recycler.RecyclerHistoryListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class TripsListActivity1 extends BaseActivity {

    /**
     * Extra key under which the chosen row's roads are handed to OrderActivity.
     */
    public static final String BUNDLE_TRIPS_LIST = "TRIPS_ROADS_LIST";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mProgressDialog;
    private RecyclerHistoryListAdapter mAdapter;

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
        mAdapter = new RecyclerHistoryListAdapter(this);
        // These lookups are cast and used without null checks, so the content view must hold each
        // id with the matching view type, or onCreate throws.
        StatefulRecyclerView recyclerView = (StatefulRecyclerView) findViewById(R.id.order_history_list);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                android.R.drawable.divider_horizontal_bright));
        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);

        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                Log.e(TAG, ">>>>>>>>>>" + mAdapter.getData().get(position));
                // A tap and the menu's view item reach the same screen through
                // getOpenSelectedOrder.
                getOpenSelectedOrder(mAdapter.getData().get(position));
            }
        });

        mAdapter.setOnRecyclerViewMenuListener(new OnRecyclerViewMenuListener() {
            @Override
            public void onMenuItemClick(View v, int position, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_view:
                        getOpenSelectedOrder(mAdapter.getData().get(position));
                        break;
                    case R.id.menu_order:
                        Intent intent = new Intent(getBaseContext(), OrderActivity.class);
                        // At runtime the cast checks only that getRoads() returns an ArrayList;
                        // any other List type throws ClassCastException here, and the element type
                        // is not checked.
                        intent.putParcelableArrayListExtra(BUNDLE_TRIPS_LIST, (ArrayList<? extends Parcelable>) mAdapter.getData().get(position).getRoads());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getHistoryList();
            }
        });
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
                mAdapter.setDataChanged(history);
            }

            @Override
            public void withoutHistory() {
                // An empty history only shows a toast; rows from an earlier load stay in the
                // adapter.
                Toasty.info(getBaseContext(), R.string.no_ride_history, Toast.LENGTH_SHORT).show();
                stopRefresh();
            }

            @Override
            public void onError(ServerFails fails) {
                // An error also leaves the current rows as they are.
                fails.showError(getBaseContext());
                stopRefresh();
            }
        });
    }

    private void getOpenSelectedOrder(History item) {
        Intent intent = new Intent(getBaseContext(), TripsActivity.class);
        boolean trackOmitted = false;
        // A track above 5000 points is not passed on. With 5001 points the track is cleared and
        // the extra is true; with exactly 5000 it goes through intact and the extra is false. Only
        // a copy is cleared, so the row keeps its track.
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
        return R.layout.activity_history_list;
    }

}
