/*
 * Edits one address point of the shared Order on a map screen. It binds the title, address hint,
 * save button and GPS button, and the presenter's callbacks update those views. Saving either
 * calls getButtonAction at once or first opens a dialog that collects housing, entrance, room and
 * a comment. The dialog's continue button passes those values to setConfirmedOrder. That method
 * writes them into the order's temp address and then calls getButtonAction with the same index and
 * the consistent flag set to true. getInitializeView must run before the setter callbacks, because
 * they use the views it looks up.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.map.iMap;

public class MapAddressEdit extends BaseMapActivity {

    private TextView placeMapTitlePoint, mapTitleAddress;
    private Button mAction;
    private iMap.Presenter presenterMaps;
    private ImageView gpsButton;

    public final static String BUNDLE_RESULT = "MapsActivityEditableResult";
    public final static int REQUEST_CODE_OK = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map3;
    }

    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }

    @Override
    protected int getActivityIndex() {
        return -1;
    }

    @Override
    public void getInitializeView(final Order order) {

        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.save);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive edit index always saves directly without the dialog. Only an index of
                // zero or below can open the dialog, and only while isExtraOptionsVisible() is
                // true. For example, index 2 calls getButtonAction(order, 2, true), while index 0
                // with extra options visible opens the dialog first.
                if (getEditIndex() > 0) {
                    getButtonAction(order, getEditIndex(), true);
                } else {
                    if (isExtraOptionsVisible()) {
                        getConfirmation(order, getEditIndex(), true);
                    } else {
                        getButtonAction(order, getEditIndex(), true);
                    }
                }
            }
        });
        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterMaps.doDetectPosition();
            }
        });
    }

    @Override
    public void setPlaceMapTitlePoint(String text) {
        placeMapTitlePoint.setText(text);
    }

    @Override
    public void setMapTitleAddress(String text) {
        mapTitleAddress.setHint(text);
    }

    @Override
    public void useConfirmButton(boolean active) {
        mAction.setEnabled(active);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Prefills the dialog from the road entry at editIndex when isRoadExist reports one. Otherwise
     * it uses a blank AddressPush, so a new point starts with empty housing, entrance and room
     * fields.
     */
    private void getConfirmation(final Order order, final int editIndex, final boolean consistent) {

        final AddressPush temp = order.getTemp();
        final AddressPush allDetails;
        if (order.isRoadExist(editIndex)) {
            allDetails = order.getRoad().get(editIndex);
        } else {
            allDetails = new AddressPush();
        }

        // With no temp address there is nothing to attach details to, so an error toast is shown
        // and no dialog opens.
        if (temp == null) {
            Toasty.error(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
        builder.setCancelable(true);
        builder.setView(view);

        ((TextView) view.findViewById(R.id.title_point)).setText(placeMapTitlePoint.getText());
        ((TextView) view.findViewById(R.id.address_point)).setHint(mapTitleAddress.getHint());

        final TextInputEditText housing = view.findViewById(R.id.housing);
        final TextInputEditText entrance = view.findViewById(R.id.entrance);
        // Focus goes to entrance rather than the first field, housing.
        entrance.requestFocus();
        final TextInputEditText room = view.findViewById(R.id.room);
        final TextInputEditText comments = view.findViewById(R.id.comments);

        // Only saved values that are non-null are copied into the fields.
        if (allDetails.getHousing() != null) {
            housing.setText(allDetails.getHousing());
        }

        if (allDetails.getEntrance() != null) {
            entrance.setText(allDetails.getEntrance());
        }

        if (allDetails.getRoom() != null) {
            room.setText(allDetails.getRoom());
        }

        if (order.getComment() != null) {
            comments.setText(order.getComment());
        }

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The layout has no standard dialog buttons, so this continue button is the only way to
        // save. A cancel closes the dialog without touching the order.
        View btnContinue = view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConfirmedOrder(order, editIndex, consistent, housing.getText().toString(), entrance.getText().toString(), room.getText().toString(), comments.getText().toString());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * The shown callers pass exactly four values, in the order housing, entrance, room, comment,
     * matching indices 0 to 3. The comment goes onto the Order itself, not onto the temp address.
     */
    private void setConfirmedOrder(Order order, int editIndex, boolean consistent, String... params) {
        AddressPush temp = order.getTemp();
        if (temp != null) {
            if (params != null && params.length > 0) {
                temp.setHousing(params[0]);
                temp.setEntrance(params[1]);
                temp.setRoom(params[2]);
                order.setComment(params[3]);
            }
            // The same mutated temp object is stored back before getButtonAction runs. If temp is
            // null, nothing is saved and no action follows.
            order.setTemp(temp);
            getButtonAction(order, editIndex, consistent);
        }
    }
}
