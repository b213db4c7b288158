/*
 * Drop-off step of the map booking flow, working on index 1 of the order's road. BaseMapActivity
 * drives the map and the presenter, and getInitializeView binds the title views, the action button
 * and the GPS button. The presenter updates the screen through the title, confirm button and GPS
 * button callbacks. Pressing back drops this step's point from the road before the usual back
 * handling.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.map.iMap;

public class MapAddressDropOff extends BaseMapActivity {
    private TextView placeMapTitlePoint, mapTitleAddress;
    private Button mAction;
    private iMap.Presenter presenterMaps;
    private ImageView gpsButton;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map3;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that the GPS button can ask the presenter to detect the position again.
        presenterMaps = getPresenterMaps();
    }

    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }

    @Override
    public void getInitializeView(final Order order) {
        placeMapTitlePoint = (TextView) findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = (TextView) findViewById(R.id.mapTitleAddress);
        mAction = (Button) findViewById(R.id.btnAction);
        mAction.setText(R.string.drop_off);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getButtonAction(order, 1, false);
            }
        });


        gpsButton = (ImageView) findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenterMaps.doDetectPosition();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Removes only when the road has more than one point: a road of 2 loses index 1, while a
        // road of 1 keeps its only point.
        if (Order.getInstance().getRoad().size() > 1)
            Order.getInstance().getRoad().remove(getActivityIndex());
        super.onBackPressed();
    }

    @Override
    protected int getActivityIndex() {
        // Position of the drop-off point in the order's road; onBackPressed removes the point at
        // this index.
        return 1;
    }

    @Override
    public void setPlaceMapTitlePoint(String text) {
        placeMapTitlePoint.setText(text);
    }

    @Override
    public void setMapTitleAddress(String address) {
        // The address is set as a hint, not as text, so it shows only while the field is empty.
        mapTitleAddress.setHint(address);
    }

    @Override
    public void useConfirmButton(boolean active) {
        mAction.setEnabled(active);
    }

    @Override
    public void showGpsButton(boolean visibility) {
        // GONE, unlike INVISIBLE, also frees the button's space in the layout.
        gpsButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }


}
