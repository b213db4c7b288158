/*
 * Lets the user pick an address and returns it to the caller as a RESULT_OK extra under
 * BUNDLE_RESULT. On start the list shows one of two frequent-address lists, chosen by the item
 * extra, then the nearby places that the presenter reports through fillNearestPlaces. Text typed
 * into the field, which starts as the city name and a comma, goes to the presenter for type-ahead
 * search. The presenter drives the list, the loader and the result through the
 * iAutoComplete.ActivityView methods. A tapped entry is returned directly, resolved through
 * GoogleGeoByPlace first, or turned into new search text when it has no coordinates.
 */
package org.ta.easy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.autocomplete.PresenterAutoComplete;
import org.ta.easy.autocomplete.iAutoComplete;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.GoogleGeoByPlace;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.DividerItemDecoration;
import org.ta.easy.view.recycler.OnRecyclerViewClickListener;
import org.ta.easy.view.recycler.RecyclerAutocompleteAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

public class AutoCompleteAddress extends BaseActivity implements iAutoComplete.ActivityView {
    private RecyclerAutocompleteAdapter mAdapter;
    private EditText mSearchText;
    /**
     * Holds everything shown: frequent addresses, then nearby places. fillList copies it into
     * points.
     */
    private List<AddressPush> list = new ArrayList<>();

    public static final int REQUEST_CODE_OK = 777;
    private ProgressBar progressbar;
    private iAutoComplete.Presenter autoComplete;
    private Timer timer;
    private LatLng mCurrentPosition;
    public static final String BUNDLE_KEY_ADDRESS_ITEM = "AutoCompleteAddressItem";
    public static final String BUNDLE_KEY_TEMP_ORDER = "CurrentTempSelectedAddress";

    /**
     * The list last handed to the adapter; click positions index into it.
     */
    private List<AddressPush> points = new ArrayList<>();
    public static final String BUNDLE_RESULT = "AutoCompleteAddressResult";
    private boolean allowSearch = true;
    private int countAllowSearch = 0;

    /**
     * 1 selects getTopOrders. Any other value, including the default 0 when the extra is absent,
     * selects getTopOrdersTo.
     */
    private int item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AddressPush currentTempAddress = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(BUNDLE_KEY_ADDRESS_ITEM)) {
                item = bundle.getInt(BUNDLE_KEY_ADDRESS_ITEM);
            }
            if (bundle.containsKey("GoogleMapLatLngCoordinates")){
                mCurrentPosition = bundle.getParcelable("GoogleMapLatLngCoordinates");
            }
            if (bundle.containsKey(BUNDLE_KEY_TEMP_ORDER)){
                currentTempAddress = bundle.getParcelable(BUNDLE_KEY_TEMP_ORDER);
            }
        }

        // The presenter must exist before initTextViewSearch, because its key listener, text
        // watcher and timer all call it.
        autoComplete = new PresenterAutoComplete(this, getCurrentSettings(), currentTempAddress);

        initTextViewSearch();
        mSearchText.requestFocus();
        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        // Отображение в View
        mAdapter = new RecyclerAutocompleteAdapter(this);
        StatefulRecyclerView recyclerView = (StatefulRecyclerView) findViewById(R.id.list);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, android.R.drawable.divider_horizontal_bright));

        recyclerView.setLayoutManager(mAdapter.getLayoutManager());
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnRecyclerViewClickListener(new OnRecyclerViewClickListener() {
            @Override
            public void onClick(View ignored, final int position) {
                // position indexes points, the list last passed to the adapter by fillList.
                final AddressPush selectedAddressPushItem = points.get(position);
                Log.i(TAG, "GoogleMaps onItemClick Latitude: " + selectedAddressPushItem.getLatitude() + " Longitude: " + selectedAddressPushItem.getLongitude());
                if (getCurrentSettings().getMapType().isGoogle() && !getCurrentSettings().isServiceAutoComplete()
                        && selectedAddressPushItem.getPlaceId() != null) {
                    // Google type-ahead results (they carry a place id; nearby places and frequent
                    // addresses already have coordinates) must be resolved to coordinates first.
                    // If the lookup fails, the screen stays open.
                    new GoogleGeoByPlace(getCurrentSettings(), selectedAddressPushItem, new GoogleGeoByPlace.OnRequestListener() {
                        @Override
                        public void onSuccess(AddressPush response) {
                            setActionDone(response);
                        }

                        @Override
                        public void onError(ServerFails serverFails) {
                        }
                    });
                } else {
                    // An entry at 0.0, 0.0 is treated as unresolved. Its text goes into the field
                    // after the city, which triggers a new search through the text watcher.
                    if (selectedAddressPushItem.getLatitude() == 0.0 && selectedAddressPushItem.getLongitude() == 0.0) {
                        // For example, city "Abc" and entry "Main St 5" give "Abc, Main St 5",
                        // with the cursor placed at the end.
                        String searchText = String.format("%s, %s", TaxiService.getInstance().getCity(), selectedAddressPushItem.getOneStr());
                        mSearchText.setText(searchText);
                        mSearchText.setSelection(searchText.length());
                    } else {
                        setActionDone(selectedAddressPushItem);
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen rebuilds the list from the frequent
        // addresses and asks for nearby places again.
        startAddresses();
    }

    private void initTextViewSearch() {

        mSearchText = (EditText) findViewById(R.id.autoCompleteTextView1);

        // Set before the watcher is attached, so it starts no search. The same prefix is also
        // passed to searchByGeoCode on Enter.
        final String beforeSearch = String.format("%s, ", TaxiService.getInstance().getCity());
        mSearchText.setText(beforeSearch);
        mSearchText.setSelection(beforeSearch.length());

        // schedule with a single delay runs the task once, 500 ms after setup, and runOnUiThread
        // moves its body to the UI thread. onStop cancels it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "checkautocomplete schedule timer");
                        if (!allowSearch) {
                            countAllowSearch++;
                            if (countAllowSearch == 2) {
                                //if selected autocomplete item allow search and reset fake autocomplete text
                                countAllowSearch = 0;
                                allowSearch = true;
                                if(mSearchText.getText().length() > 2)
                                    autoComplete.search(String.valueOf(mSearchText.getText()));
                            }
                        }
                    }
                });
            }
        }, 500);

        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-up of Enter sends the geocode search, so one press sends one
                // request. Key-down returns false and gets default handling.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    // Send request
                    autoComplete.searchByGeoCode(String.valueOf(mSearchText.getText()), beforeSearch);
                    return true;
                }
                return false;
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field stops any running search and shows the start list again, with
                // the loader hidden.
                if (editable.length() == 0 || editable.toString().isEmpty()) {
                    autoComplete.stopSearch();
                    startAddresses();
                    showLoader(false);
                } else {
                    Log.i(TAG, "checkautocomplete autoComplete.search0:" + editable.toString());
                    if (!allowSearch) {
                        Log.i(TAG, "checkautocomplete if(!allowSearch) {");
                        autoComplete.stopSearch();
                        return;
                    }

                    // No search runs while the text ends with a space or has fewer than 3
                    // characters. "Abc, " ends with a space and "ab" is too short, while "Abc, M"
                    // is sent.
                    if (editable.length() > 0
                            && editable.charAt(editable.length() - 1) == ' ')
                        return;

                    if (editable.length() < 3) return;

                    Log.i(TAG, "checkautocomplete autoComplete.search:" + editable.toString());

                    autoComplete.search(editable.toString());
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });
    }

    /**
     * Rebuilds from scratch. clearList empties list, then the frequent addresses are added and
     * shown at once. Nearby places arrive later through fillNearestPlaces, which appends to the
     * same list.
     */
    private void startAddresses() {
        clearList();

        if (item == 1) {
            list.addAll(TaxiService.getInstance().getTopOrders());
        } else {
            list.addAll(TaxiService.getInstance().getTopOrdersTo());
        }

        fillList(list);

        autoComplete.nearestPlaces(mCurrentPosition);
    }

    @Override
    public void fillNearestPlaces(List<AddressPush> items) {
        Log.i(TAG, "fillNearestPlaces incoming from map service: " + items.toString());
        // Appends rather than replaces, so the frequent addresses stay at the top.
        list.addAll(items);
        fillList(list);
    }

    @Override
    public void clearList() {
        // Clears list only; points is replaced at the next fillList.
        list.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void fillList(List<AddressPush> items) {
        // points is rebuilt as a copy of items, so later changes to list show only after fillList
        // runs again.
        this.points.clear();
        Log.i(TAG, "autocomplete VIEW<<<");
        this.points.addAll(items);
        mAdapter.setDataChanged(this.points);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void showLoader(boolean flag) {
        progressbar.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActionDone(AddressPush addressPush) {
        Log.i(TAG, addressPush + " ");
        // A null address is ignored and the screen stays open.
        if (addressPush != null) {
            setResult(RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, addressPush));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The timer is created only during onCreate's setup, so it is not restarted when the
        // screen starts again after a stop.
        if (timer != null) timer.cancel();
        timer = null;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_auto_complite_address2;
    }
}
