package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.map.GoogleMaps;
import org.ta.easy.map.iMap;

/**
 * Base of the address maps (pick-up 0, drop-off 1, edit -1). It builds the map presenter, runs it
 * with the activity, opens the address search from the toolbar and stores the chosen address in
 * the order's road.
 */
public abstract class BaseMapActivity extends BaseActivity implements iMap.ActivityView {

    /**
     * The road index that MapAddressEdit changes. An index at or past the end of the road adds a
     * point.
     */
    public static final String BUNDLE_EDIT_INDEX = "MapsActivityEditIndex";

    private iMap.Presenter mPresenter;

    /**
     * Read again each time the toolbar menu is built.
     */
    protected abstract int getActivityToolbarMenu();

    protected abstract int getActivityIndex();

    public abstract void getInitializeView(Order order);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Order order = Order.getInstance();

        // The edit map has no road index of its own; the presenter gets the edited one instead.
        if (getActivityIndex() == -1)
            mPresenter = new GoogleMaps(this, this, getEditIndex());
        else
            mPresenter = new GoogleMaps(this, this);
        mPresenter.doLoadPreferences(this);
        mPresenter.doAcceptUpdatedOrder(order, getActivityIndex());

        // The views are ready before the map calls back into them.
        getInitializeView(order);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
            mapFragment.getMapAsync(mPresenter);
    }

    protected iMap.Presenter getPresenterMaps() {
        return mPresenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mPresenter.doStartCars();
    }

    @Override
    protected void onStop() {
        mPresenter.doStopCars();
        super.onStop();
    }

    /**
     * The edited road index from the intent; 0 when none is given.
     */
    protected int getEditIndex() {
        return getIntent().getIntExtra(BUNDLE_EDIT_INDEX, 0);
    }

    /**
     * Whether the housing, entrance, room and comment dialog comes before the address is kept.
     */
    protected boolean isExtraOptionsVisible() {
        return getCurrentSettings().isServiceRequiredAddressParams();
    }

    /**
     * The device's position, or the map centre while it is unknown.
     */
    public LatLng getMyPosition() {
        LatLng position = mPresenter.getPosition();
        return position != null ? position : mPresenter.getPositionOnMap();
    }

    /**
     * Keeps the picked address at index of the road, then returns it to the order screen when
     * editing (consistent), or moves on: to the drop-off map after the pick-up when the service
     * requires an end address, otherwise to the order screen.
     */
    protected void getButtonAction(Order order, int index, boolean consistent) {
        AddressPush temp = order.getTemp();
        if (temp == null) {
            Toasty.info(this, R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }
        order.setItem(index, temp);

        if (consistent) {
            setResult(RESULT_OK, new Intent().putExtra(MapAddressEdit.BUNDLE_RESULT, temp));
            finish();
        } else if (index == 0 && getCurrentSettings().isRequireEndAddress()) {
            startActivity(new Intent(this, MapAddressDropOff.class));
        } else {
            startActivity(new Intent(this, OrderActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getActivityToolbarMenu(), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                // 1 asks for the frequent pick-up addresses, 2 for the destinations.
                startActivityForResult(new Intent(this, AutoCompleteAddress.class)
                                .putExtra(AutoCompleteAddress.BUNDLE_KEY_ADDRESS_ITEM, getActivityIndex() == 0 ? 1 : 2)
                                .putExtra("GoogleMapLatLngCoordinates", mPresenter.getPositionOnMap())
                                .putExtra(AutoCompleteAddress.BUNDLE_KEY_TEMP_ORDER, mPresenter.doGetAddress()),
                        AutoCompleteAddress.REQUEST_CODE_OK);
                return true;
            case R.id.action_bonus:
                startActivity(new Intent(this, BonusActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AutoCompleteAddress.REQUEST_CODE_OK && resultCode == RESULT_OK && data != null) {
            AddressPush addressPush = data.getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
            if (addressPush != null)
                mPresenter.doChooseAddress(addressPush);
        }
    }
}
