/*
 * Shows one trip from the parcelled History and draws its track once. onCreate finishes at once
 * without a History; otherwise initView fills the texts, images, route list and the repeat button
 * from it. The track comes either from the History itself or, when the caller flagged it as left
 * out, from a HistoryList request for this order's id. Every outcome of that request, error
 * included, ends in showTrack, which builds the map helper only on its first call.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.GoogleMapsHistory;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

/**
 * One finished trip: its details, its route, and its track on the map. A track the list dropped
 * for length is fetched again for this order id alone.
 */
public class TripsActivity extends BaseActivity {

    /**
     * Key of the parcelled History the caller has to supply.
     */
    public static final String BUNDLE_HISTORY_ITEM = "history_item";
    /**
     * Optional flag, false when absent; true means the History's track was left out.
     */
    public static final String BUNDLE_HISTORY_EXCEPTION = "history_item_exception";

    private History mHistory;
    private GoogleMapsHistory mMapsHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean trackOmitted = false;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mHistory = b.getParcelable(BUNDLE_HISTORY_ITEM);
            trackOmitted = b.getBoolean(BUNDLE_HISTORY_EXCEPTION, false);
        }
        // Missing extras or a missing History close the screen before any view is filled.
        if (mHistory == null) {
            finish();
            return;
        }

        initView();

        // The list sends an empty track when it was too long for the intent, so the server is
        // asked for this order alone.
        if (trackOmitted) {
            getTrack();
        } else {
            showTrack(mHistory.getTrack());
        }
    }

    /**
     * Texts come straight from mHistory; the cost shows the price large and the service currency
     * small, and times and distance go through UIUtil's HTML formatting with the service's
     * measure, hence the SPANNABLE buffers.
     */
    private void initView() {
        ((TextView) findViewById(R.id.history_date)).setText(mHistory.getDate());
        ((TextView) findViewById(R.id.history_time)).setText(mHistory.getTime());
        ((TextView) findViewById(R.id.cost)).setText(Html.fromHtml(String.format("<big>%s</big>&nbsp<small>%s</small>",
                mHistory.getPrice(), TaxiService.getInstance().getCurrency())), TextView.BufferType.SPANNABLE);
        ((TextView) findViewById(R.id.ride_value)).setText(
                UIUtil.getFormattedTimeHTML(this, mHistory.getGeneralTime()), TextView.BufferType.SPANNABLE);
        ((TextView) findViewById(R.id.waiting_value)).setText(
                UIUtil.getFormattedTimeHTML(this, mHistory.getWaitingTime()), TextView.BufferType.SPANNABLE);
        ((TextView) findViewById(R.id.order_lenght)).setText(UIUtil.getFormattedDistanceMeasureHTML(this,
                mHistory.getDistance(), TaxiService.getInstance().getMeasure(this)), TextView.BufferType.SPANNABLE);
        ((TextView) findViewById(R.id.car)).setText(mHistory.getAuto());
        ((TextView) findViewById(R.id.color)).setText(mHistory.getColor());
        ((TextView) findViewById(R.id.number)).setText(mHistory.getGosNumber());

        // The placeholder shows while loading; with an empty path nothing is loaded and the
        // layout's image stays.
        loadImage(mHistory.getImgDriver(), (ImageView) findViewById(R.id.img_driver), R.drawable.ic_user);
        loadImage(mHistory.getImgAuto(), (ImageView) findViewById(R.id.img_car), R.drawable.title_car_taxi_list);

        // Without listeners the rows only show the points, as on the waiting screen.
        RecyclerAddressListAdapter adapter = new RecyclerAddressListAdapter(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(adapter.getLayoutManager());
        list.setAdapter(adapter);
        // The same roads are what getOrderAgain passes on.
        adapter.setDataChanged(mHistory.getRoads());

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrderAgain();
            }
        });
    }

    /**
     * Image paths are relative to the taxi service, as in the drivers list.
     */
    private void loadImage(String path, ImageView view, int placeholder) {
        if (path != null && !path.isEmpty()) {
            // The application context ties the request to the app's lifetime rather than this
            // activity's.
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(path))
                    .apply(new RequestOptions().placeholder(placeholder))
                    .into(view);
        }
    }

    private void getTrack() {
        // The id is narrowed to int for the query; the first History in the reply is taken as this
        // order.
        new HistoryList((int) mHistory.getId(), new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(List<History> list, List<Driver> drivers) {
                // An empty reply gives an empty track, so the map is still set up.
                showTrack(list.isEmpty() ? new ArrayList<LatLng>() : list.get(0).getTrack());
            }

            @Override
            public void withoutHistory() {
                showTrack(new ArrayList<LatLng>());
            }

            @Override
            public void onError(ServerFails fails) {
                fails.showError(getBaseContext());
                // The error is shown and the map is still set up, with no track.
                showTrack(new ArrayList<LatLng>());
            }
        });
    }

    /**
     * The map is set up once, with the track it is to draw.
     */
    private void showTrack(List<LatLng> track) {
        // Later calls are ignored, so the first track passed is the one drawn.
        if (mMapsHistory == null) {
            mMapsHistory = new GoogleMapsHistory(this,
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map),
                    track, getCurrentSettings());
        }
    }

    /**
     * Opens the order screen with this trip's route, as the trips list does.
     */
    private void getOrderAgain() {
        Intent intent = new Intent(getBaseContext(), OrderActivity.class);
        // The cast holds only when getRoads returns an ArrayList; the points go under the key that
        // TripsListActivity2 uses.
        intent.putParcelableArrayListExtra(TripsListActivity2.BUNDLE_TRIPS_LIST,
                (ArrayList<? extends Parcelable>) mHistory.getRoads());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_trip;
    }
}
