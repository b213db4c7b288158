/*
 * Lists the taxi services the user can switch to and leaves loading and selection to a presenter
 * that drives this activity as its view. At start the list comes from one of three sources: a
 * server query around coordinates passed in the intent, a list preloaded into the intent, or a
 * server query without a position, in which case the country filter is shown. The presenter calls
 * back into doRefreshListServices, the spinner setters and the progress-dialog methods. A toolbar
 * switch toggles the country filter and queries the server again.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.presenter.PresenterTaxiServiceListImp;
import org.ta.easy.presenter.iTaxi;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerTaxiServiceListAdapter;
import org.ta.easy.view.widget.CustomSwitch;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class ActivityTaxiServiceList extends BaseActivity implements iTaxi.ActivityView {

    /**
     * Extras key for a parcelable list of services to show without asking the server; it is used
     * only when no coordinates were passed.
     */
    public static final String PRELOAD_SERVICES_KEY = "use_currently_loaded_service_list";
    private iTaxi.Presenter mPresenter;

    private ProgressDialog mProgressDialog;
    private RecyclerTaxiServiceListAdapter mAdapter;
    /**
     * Set from the intent extras and otherwise left null. When it is null, the switch's OFF branch
     * also queries with null.
     */
    private LatLng mCurrentPosition = null;
    private Spinner cCountry;
    private Spinner cCity;

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        // Callers can hide the back arrow by passing false under this extra; if the extra is
        // absent, the arrow is shown.
        return getIntent().getBooleanExtra("initialize_toolbar_back_arrow", true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPresenter = new PresenterTaxiServiceListImp(this);

        cCountry = (Spinner) findViewById(R.id.c_country);
        cCity = (Spinner) findViewById(R.id.c_city);

        // The dialog is created and shown, and the adapter built, before any branch below asks the
        // presenter to load.
        initPdLoad();
        initRefresh();

        List<TaxiService> taxiServiceList = new ArrayList<>();

        Bundle data = getIntent().getExtras();
        if (data != null){
            if(data.containsKey("GoogleMapLatLngCoordinates")) {
                mCurrentPosition = data.getParcelable("GoogleMapLatLngCoordinates");
            }
            if (data.containsKey(PRELOAD_SERVICES_KEY)){
                taxiServiceList = data.getParcelableArrayList(PRELOAD_SERVICES_KEY);
            }
        }

        // The filter starts visible only when GPS is enabled and no position was passed. For
        // example, GPS on with no coordinates shows it, while GPS off with a preloaded list hides
        // it.
        boolean needCountryFilter = doCheckLocationManager() && mCurrentPosition == null;
        findViewById(R.id.cfilter).setVisibility(needCountryFilter ? View.VISIBLE : View.GONE);

        if(mCurrentPosition != null){
            mPresenter.doFillServicesFromServer(mCurrentPosition);
        }else{
            if(taxiServiceList != null && !taxiServiceList.isEmpty()) {
                mPresenter.doFillServices(taxiServiceList);
            }else {
                // With neither coordinates nor a non-empty preloaded list, the filter is forced
                // visible whatever the GPS state, to match the position-less query.
                findViewById(R.id.cfilter).setVisibility(View.VISIBLE);
                mPresenter.doFillServicesFromServer(null);
            }
        }
    }

    public boolean doCheckLocationManager() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts the same as GPS being off.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filter_services, menu);

        final CustomSwitch customSwitch = (CustomSwitch)menu.findItem(R.id.action_filter).getActionView();
        // The switch starts in step with the filter's visibility at the moment the menu is built.
        customSwitch.setSwitcherState(findViewById(R.id.cfilter).getVisibility() == View.VISIBLE ? CustomSwitch.State.ON : CustomSwitch.State.OFF);
        customSwitch.setSwitcherStateListener(new CustomSwitch.OnCheckedListener() {
            @Override
            public void onChecked(CompoundButton switcher, CustomSwitch.State state) {
                // ON shows the filter and queries without a position. OFF hides it and queries
                // around mCurrentPosition, which may itself be null.
                doStartProgressDialog(R.string.update_taxi_services);
                switch (state) {
                    case ON:
                        findViewById(R.id.cfilter).setVisibility(View.VISIBLE);
                        mPresenter.doFillServicesFromServer(null);
                        break;
                    case OFF:
                        findViewById(R.id.cfilter).setVisibility(View.GONE);
                        mPresenter.doFillServicesFromServer(mCurrentPosition);
                        break;
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen dismisses any dialog still open from an unfinished load or switch.
        doStopProgressDialog();
    }

    private void initPdLoad(){
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        doStartProgressDialog(R.string.update_taxi_services);
    }

    private void initRefresh(){
        StatefulRecyclerView lvService = (StatefulRecyclerView) findViewById(R.id.taxi_service_list);
        lvService.setEmptyView(findViewById(R.id.empty_view));

        mAdapter = new RecyclerTaxiServiceListAdapter(this, TaxiService.getInstance());
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                doStartProgressDialog(R.string.switching_taxi_serivces);
                // Shows progress before handing the tapped service to the presenter.
                mPresenter.doChooseServiceFromList(mAdapter.getItem(position));
            }
        });
        lvService.setLayoutManager(mAdapter.getLayoutManager());
        lvService.setAdapter(mAdapter);
    }

    @Override
    public void doRefreshListServices(List<TaxiService> services) {
        mAdapter.putServices(services);
    }

    @Override
    public void doStopProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void doStartProgressDialog(int message) {
        // Calling this while the dialog is already visible does nothing, so its message is not
        // replaced. The null check covers calls made before initPdLoad.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(getString(message));
            mProgressDialog.show();
        }
    }

    @Override
    public Spinner getSpinnerCountry() {
        return cCountry;
    }

    @Override
    public Spinner getSpinnerCity() {
        return cCity;
    }

    @Override
    public void setSpinnerCountry(ArrayAdapter adapter, int i) {
        cCountry.setAdapter(adapter);
        cCountry.setPrompt(getString(R.string.c_country));
        cCountry.setSelection(i);
    }

    @Override
    public void setSpinnerCity(ArrayAdapter adapter, int i) {
        cCity.setAdapter(adapter);
        cCity.setPrompt(getString(R.string.c_city));
        cCity.setSelection(i);
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_services_list;
    }
}
