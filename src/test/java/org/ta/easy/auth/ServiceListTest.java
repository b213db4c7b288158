/*
 * Covers the service list that opens at start when several services are known. The country and
 * city spinners filter the rows, and choosing a row logs in with the code stored for that service.
 * The second half reopens the list with map coordinates: the filter bar starts hidden, the toolbar
 * switch shows it, and a service with a ride waiting to be rated routes to the rating screen.
 * choose is also used by PhoneScreenTest.
 */
package org.ta.easy.auth;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J3 service list, reached from the start with several services: filters, then choosing a service
 * logs in with the code stored for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceListTest {

    private static final String PHONE = "0521234567";

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    /** Taps the row of the service with this name. */
    static void choose(ActivityTaxiServiceList list, String name) {
        // Only the rows the RecyclerView has laid out as children are searched, so a row that is
        // not laid out is reported as not listed.
        RecyclerView rows = list.findViewById(R.id.taxi_service_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.title_taxi_service);
            if (title.getText().toString().equals(name)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Works like PhoneScreenTest.country but for any spinner, and fails with the missing item
     * named.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                Screens.idle(50);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    @Test
    public void filtersNarrowTheListAndChoosingAServiceLogsIn() throws Exception {
        Screens.signUp(3, PHONE, false);
        Screens.launch();
        ActivityTaxiServiceList list = Screens.follow();
        select((Spinner) list.findViewById(R.id.c_country), "Ukraine");
        // Picking Ukraine removes the Israeli service from the rows.
        assertFalse(Screens.texts(list).contains("Tel Aviv Cabs"));
        select((Spinner) list.findViewById(R.id.c_city), "Kyiv");
        String texts = Screens.texts(list);
        // The city then narrows Ukraine's services to Kyiv's alone.
        assertTrue(texts, texts.contains("Kyiv Express") && !texts.contains("Mykolaiv Taxi"));
        // All countries again: every city can be chosen.
        select((Spinner) list.findViewById(R.id.c_country), list.getString(R.string.hint_c_country));
        // With the country hint selected, Tel Aviv can be chosen as a city.
        select((Spinner) list.findViewById(R.id.c_city), "Tel Aviv");
        texts = Screens.texts(list);
        assertTrue(texts, texts.contains("Tel Aviv Cabs") && !texts.contains("Kyiv Express"));
        // Kyiv is picked again so that its row is laid out for choose.
        select((Spinner) list.findViewById(R.id.c_city), "Kyiv");

        choose(list, "Kyiv Express");
        assertEquals(MapAddressPickUp.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // After the login, service 3 is saved as the current one.
        assertEquals(3, Auth.prefs().getInt("id", 0));

        // From the map's drawer, near the user; the switch brings the filters back. A ride still
        // to be rated at the chosen service opens the rating instead of the map.
        String code = Screens.signUp(2, PHONE, false);
        // Creates an order at service 2 for this phone, in a state that leads to the rating screen
        // below.
        int ride = Auth.order(2, PHONE, code, 6);
        // When opened with the coordinates extra, the list starts with its filter bar hidden.
        list = Screens.open(new Intent(list, ActivityTaxiServiceList.class).putExtra("GoogleMapLatLngCoordinates", new LatLng(32.07, 34.78)));
        assertEquals(View.GONE, list.findViewById(R.id.cfilter).getVisibility());
        // The switch inside the toolbar's filter action shows the filter bar again.
        list.getToolbar().getMenu().findItem(R.id.action_filter).getActionView().findViewById(R.id.custom_switch).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.cfilter).getVisibility());
        // Waits for the list to reload before a row is chosen.
        Screens.idle(300);
        choose(list, "Tel Aviv Cabs");
        Intent rate = Screens.nextStarted();
        assertEquals(EvaluateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(ride, rate.getIntExtra("evaluate_order_id", 0));
        // Once routing is done, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
