/*
 * Drives the trips history end to end under Robolectric. SignedIn signs a client up, finishes
 * rides at the local server and opens the map, whose drawer item opens SwitchTripsLists, a
 * RangeView with the trips on page 0 and the drivers on page 1. Refreshes go through
 * SignedIn.pull, and Screens.until polls adapter counts because the lists fill only after the
 * server answers. A row click leads to TripsActivity, whose camera target checks the track, and
 * its action button leads to a new order. The last test feeds HistoryList.onParse canned JSON to
 * pin the parsing rules without sending a request.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.queries.api.HistoryList;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.server.LocalServer;
import org.ta.easy.view.widget.tabview.RangeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J17: the trips history from the map's drawer, a trip with its track, ordering its route again. */
@RunWith(RobolectricTestRunner.class)
public class TripsHistoryTest {

    @Test
    public void historyFromTheDrawerOpensATripAndOrdersItAgain() throws Exception {
        String code = SignedIn.client();
        // The first ride has two stops and is finished and rated, so it is already listed when the
        // screen first loads.
        SignedIn.ride(code, 46.9721, 31.9901, 46.9660, 32.0090);
        SwitchTripsLists trips = SignedIn.drawer(SignedIn.map(), R.id.item_trips);
        RecyclerView list = ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(0);
        assertTrue(Screens.until(() -> list.getAdapter().getItemCount() == 1));

        // This three-stop ride is added after the screen has loaded, so only the pull-to-refresh
        // can bring it in; the count going from 1 to 2 shows the list was reloaded.
        SignedIn.ride(code, 46.9660, 32.0090, 46.9760, 31.9980, 46.9600, 32.0300);
        SignedIn.pull((SwipeRefreshLayout) trips.findViewById(R.id.swipeRefreshLayout));
        assertTrue(Screens.until(() -> list.getAdapter().getItemCount() == 2));
        // Non-breaking spaces become plain spaces so the row texts compare. The last stop's street
        // and house come from the stop index in SignedIn.order: index 2 gives Street2 3, index 1
        // gives Street1 2.
        String shown = Screens.texts(trips).replace('\u00a0', ' ');
        assertTrue(shown, shown.contains("street0 1 -\nStreet2 3\n91 UAH"));
        assertTrue(shown, shown.contains("street0 1 -\nStreet1 2\n59 UAH"));
        assertEquals(1, ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(1).getAdapter().getItemCount());
        assertTrue(shown, shown.contains("Ivan\nSkoda Octavia\nwhite\nBE1234AA"));

        // Row 0 holds the three-stop ride, so the trip screen must show its 91 UAH.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TripsActivity trip = Screens.follow();
        Screens.idle(300);
        assertTrue(Screens.texts(trip).replace('\u00a0', ' ').contains("91 UAH"));
        // The camera target is the middle of the three stops' bounds: latitude (46.9600 + 46.9760)
        // / 2 = 46.968 and longitude (31.9980 + 32.0300) / 2 = 32.014.
        assertTrack(trip, 46.968, 32.014);

        // The order intent is only taken from Screens.nextStarted, not opened; its route must hold
        // all three stops, the last one on Street2.
        trip.findViewById(R.id.btnAction).performClick();
        Intent again = Screens.nextStarted();
        List<AddressPush> route = again.getParcelableArrayListExtra(TripsListActivity2.BUNDLE_TRIPS_LIST);
        assertEquals("OrderActivity", again.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(3, route.size());
        assertEquals("Street2", route.get(2).getStreet());
    }

    @Test
    public void aTrackDroppedForLengthIsFetchedAgainAtEachOpen() throws Exception {
        String code = SignedIn.client();
        // With 1002 stops, the trip reaches TripsActivity flagged by BUNDLE_HISTORY_EXCEPTION and
        // with an empty track, as the asserts below expect.
        double[] stops = new double[2 * 1002];
        for (int i = 0; i < stops.length; i += 2) {
            // Because i steps by 2, the latitude climbs 0.00002 per stop: the last stop, at i =
            // 2002, lies at 46.97002, while the longitude stays 32.05.
            stops[i] = 46.95 + i * 0.00001;
            stops[i + 1] = 32.05;
        }
        SignedIn.ride(code, stops);
        SwitchTripsLists trips = SignedIn.drawer(SignedIn.map(), R.id.item_trips);
        RecyclerView list = ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(0);
        assertTrue(Screens.until(() -> list.getAdapter().getItemCount() == 1));
        // The trip is opened twice. The flag and the empty track must still be on the second
        // intent, so the fetched track is not kept for the listed trip.
        for (int open = 0; open < 2; open++) {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent intent = Screens.nextStarted();
            assertTrue(intent.getBooleanExtra(TripsActivity.BUNDLE_HISTORY_EXCEPTION, false));
            assertTrue(((History) intent.getParcelableExtra(TripsActivity.BUNDLE_HISTORY_ITEM)).getTrack().isEmpty());
            TripsActivity trip = Screens.open(intent);
            // The long idle gives the fetch time to finish; the camera then sits at (46.95 +
            // 46.97002) / 2 = 46.96001, which is 46.95 + 1001 * 0.00001.
            Screens.idle(1500);
            assertTrack(trip, 46.95 + 1001 * 0.00001, 32.05);
        }
    }

    @Test
    public void anEmptyHistoryClearsTheRowsOfAnEarlierLoad() throws Exception {
        int ride = SignedIn.ride(SignedIn.client(), 46.9721, 31.9901, 46.9660, 32.0090);
        SwitchTripsLists trips = SignedIn.drawer(SignedIn.map(), R.id.item_trips);
        RecyclerView list = ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(0);
        assertTrue(Screens.until(() -> list.getAdapter().getItemCount() == 1));
        // Status 11 is expected to drop the ride from the server's answer, so after the refresh
        // both pages must lose their rows and a toast must report the empty history.
        LocalServer.setOrderStatus(ride, 11);
        SignedIn.pull((SwipeRefreshLayout) trips.findViewById(R.id.swipeRefreshLayout));
        assertTrue(Screens.until(() -> list.getAdapter().getItemCount() == 0));
        assertEquals(0, ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(1).getAdapter().getItemCount());
        assertEquals(trips.getString(R.string.no_ride_history), ShadowToast.getTextOfLatestToast());
    }

    /** A driver without pictures, listed first after a refresh, shows none of the pictures of the row's earlier driver. */
    @Test
    public void aDriverWithoutPicturesShowsNoneOfTheRowsEarlierDriver() throws Exception {
        String code = SignedIn.client();
        SignedIn.ride(code, 46.9721, 31.9901, 46.9660, 32.0090);
        SwitchTripsLists trips = SignedIn.drawer(SignedIn.map(), R.id.item_trips);
        RecyclerView drivers = ((RangeView) trips.findViewById(R.id.custom_view)).getPageView(1);
        assertTrue(Screens.until(() -> drivers.getAdapter().getItemCount() == 1));
        // The second ride's driver comes without pictures and is listed first after the refresh,
        // so its row may reuse the view holder that showed the earlier driver; both image views
        // must end up empty.
        LocalServer.setCarPhotos(14, false);
        SignedIn.ride(code, 46.96, 32.03, 46.9721, 31.9901);
        SignedIn.pull((SwipeRefreshLayout) trips.findViewById(R.id.swipeRefreshLayout));
        assertTrue(Screens.until(() -> drivers.getAdapter().getItemCount() == 2));
        // The short idle lets any image load for the rebound row finish before the drawables are
        // read.
        Screens.idle(100);
        View row = drivers.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Petro", ((TextView) row.findViewById(R.id.driver)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.img_driver)).getDrawable());
        assertNull(((ImageView) row.findViewById(R.id.img_car)).getDrawable());
    }

    /** The lists stay on their tabs after a rotation and after the process was killed behind the screen; new tabs replace them. */
    @Test
    public void tabsAfterARotationARestoreAndNewTabs() throws Exception {
        SignedIn.ride(SignedIn.client(), 46.9721, 31.9901, 46.9660, 32.0090);
        NavigationView navigation = SignedIn.map().findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(R.id.item_trips, 0);
        // The drawer's intent goes into an ActivityController rather than being followed, so the
        // test can drive recreate (a rotation), state saving and destroy itself.
        ActivityController<SwitchTripsLists> trips = Robolectric.buildActivity(SwitchTripsLists.class, Screens.nextStarted());
        trips.setup().recreate();
        assertTrue(Screens.until(() -> Screens.texts(trips.get()).contains("Street1 2")));
        Bundle saved = new Bundle();
        trips.saveInstanceState(saved);
        // The Parcel round trip with the activity's class loader is what a killed process goes
        // through, so state that can't be parcelled fails here.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(SwitchTripsLists.class.getClassLoader());
        trips.pause().stop().destroy();
        SwitchTripsLists again = Robolectric.buildActivity(SwitchTripsLists.class, trips.getIntent()).setup(restored).get();
        assertTrue(Screens.until(() -> Screens.texts(again).contains("Street1 2")));

        RangeView tabs = again.findViewById(R.id.custom_view);
        // Switching to the drivers tab content replaces the pages: page 0 stays attached, but the
        // trip rows are no longer shown.
        tabs.setTabContent(R.string.drivers);
        Screens.idle(100);
        assertTrue(tabs.getPageView(0).isAttachedToWindow());
        assertFalse(Screens.texts(again).contains("Street1 2"));
    }

    @Test
    public void historyAnswers() throws Exception {
        // Canned answers go straight to onParse with code 200. Each callback appends its arguments
        // to calls, so the order and number of callbacks can be checked.
        SignedIn.service();
        List<Object> calls = new ArrayList<>();
        HistoryList.OnHistoryListListener record = new HistoryList.OnHistoryListListener() {
            @Override
            public void onSuccess(List<History> history, List<Driver> drivers) {
                calls.add(history);
                calls.add(drivers);
            }

            @Override
            public void onError(ServerFails code) {
                calls.add(code);
            }

            @Override
            public void withoutHistory() {
                calls.add("without");
            }
        };
        HistoryList query = new HistoryList(record);
        String item = "\"date\":\"2024-05-01\",\"time\":\"14:30\",\"general_time\":900,\"waiting_time\":120,"
                + "\"distance\":5.2,\"time_driver_wait\":3,\"price\":\"120.50\",\"gos_number\":\"AA1234BB\","
                + "\"auto\":\"Toyota\",\"color\":\"white\",\"img_car\":\"/c.png\",\"img_driver\":\"/d.png\"";

        // There are three trips. The first has a route and a two-point track; the second shares
        // id_car 7 but has no route or track; the third has no id_car. The expected result is
        // three history entries but one driver, with the second trip's name.
        query.onParse("{\"get_history_list\":[{\"id\":1,\"id_car\":7,\"name\":\"Ivan\"," + item
                + ",\"route\":[{\"city\":\"K\",\"street\":\"Main\",\"home\":\"1\",\"entrance\":\"\",\"lat\":\"50.45\",\"lng\":\"30.52\"}],"
                + "\"track\":{\"coords\":[{\"lat\":\"50.45\",\"lon\":\"30.52\"},{\"lat\":\"50.46\",\"lon\":\"30.53\"}]}},"
                + "{\"id\":2,\"id_car\":7,\"name\":\"Petro\"," + item + "},{\"id\":3,\"name\":\"Oleh\"," + item + "}]}", 200);
        List<History> history = (List<History>) calls.get(0);
        List<Driver> drivers = (List<Driver>) calls.get(1);
        assertEquals(3, history.size());
        // The track's lat/lon strings become LatLng values in their order, so index 1 is the
        // second point.
        assertEquals(new LatLng(50.46, 30.53), history.get(0).getTrack().get(1));
        assertEquals("Main", history.get(0).getRoads(0).getStreet());
        assertTrue(history.get(1).getRoads().isEmpty() && history.get(1).getTrack().isEmpty());
        assertEquals(1, drivers.size());
        assertEquals("Petro", drivers.get(0).getDriverName());
        // A driver is one phone, whatever car they drive; the last trip shows in the device's zone.
        Driver again = new Driver(new JSONObject("{\"auto\":\"Skoda\",\"job_timestamp\":1714573800}"));
        assertEquals(1, new HashSet<>(Arrays.asList(drivers.get(0), again)).size());
        // The zone is changed for this one check only and restored in finally, so a failed assert
        // can't leave it changed for later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
        try {
            assertEquals("2024-05-01 17:30:00", again.getLastTripTime());
        } finally {
            TimeZone.setDefault(zone);
        }

        // Three answers in a row. The empty list calls withoutHistory; the item without a name
        // gives SERVER_ERROR; the answer with no get_history_list calls onSuccess with two empty
        // lists. That adds up to four entries.
        calls.clear();
        query.onParse("{\"get_history_list\":[]}", 200);
        query.onParse("{\"get_history_list\":[{\"id\":4," + item + "}]}", 200);
        query.onParse("{}", 200);
        assertEquals("without", calls.get(0));
        assertEquals(ServerFails.SERVER_ERROR, calls.get(1));
        assertTrue(((List<?>) calls.get(2)).isEmpty());
        assertEquals(4, calls.size());

        // A route point without coordinates keeps the trip, at 0.0.
        query.onParse("{\"get_history_list\":[{\"id\":5,\"name\":\"Ivan\"," + item
                + ",\"route\":[{\"city\":\"K\",\"street\":\"Main\",\"home\":\"1\",\"entrance\":\"\",\"lat\":\"\",\"lng\":\"\"}]}]}", 200);
        assertEquals(0.0, ((List<History>) calls.get(4)).get(0).getRoads(0).getLatitude(), 0);
    }

    /** The trip's map shows the track: the camera is moved onto the middle of its bounds. */
    private static void assertTrack(TripsActivity trip, double lat, double lng) {
        // getMapAsync answers through a callback, so the map is kept in a one-slot array the
        // lambda can write; the idle lets the callback run before the camera is read.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Screens.idle(100);
        LatLng target = map[0].getCameraPosition().target;
        assertEquals(lat, target.latitude, 1e-4);
        assertEquals(lng, target.longitude, 1e-4);
    }
}
