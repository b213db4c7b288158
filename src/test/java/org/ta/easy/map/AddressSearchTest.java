/*
 * Tests the address search screen that the map's search menu item opens. Helpers give the result
 * list an explicit size so its rows exist to be read, type after the city prefix that the field
 * opens with, and press Enter and read back the AddressPush from the result intent. The tests
 * cover OSM suggestions sent back to the map, Google's nearby places and typed suggestions,
 * geocoding on Enter with a fallback that names the map address by the text, a cleared field
 * dropping its pending search, a frequent address from a past order, and a street without
 * coordinates that narrows the search.
 */
package org.ta.easy.map;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.AutoCompleteAddress;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.server.LocalServer;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11, the address search opened from the map, and the rules of its field.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {

    /**
     * Measures and lays out the list at exactly 1000 by 4000 px so its child rows exist to read;
     * the tall height lets every row of these short results attach at once.
     */
    private static RecyclerView list(AutoCompleteAddress screen) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** The rows as shown: the title and, when visible, the second line. */
    private static String rows(AutoCompleteAddress screen) {
        // Each row becomes its title, then " / " and the second line when that line is shown, and
        // ends with a newline, so tests compare whole lists as one string.
        StringBuilder out = new StringBuilder();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView second = list.getChildAt(i).findViewById(R.id.address);
            // The second line is read from its hint rather than its text, and counts only when it
            // is visible and the hint is non-empty.
            boolean shown = second.getVisibility() == View.VISIBLE && second.getHint() != null && second.getHint().length() > 0;
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.point)).getText())
                    .append(shown ? " / " + second.getHint() : "").append('\n');
        }
        return out.toString();
    }

    private static EditText field(AutoCompleteAddress screen) {
        return screen.findViewById(R.id.autoCompleteTextView1);
    }

    /** Types after the "<service city>, " that the field opens with. */
    private static void type(AutoCompleteAddress screen, String text) {
        String city = TaxiService.getInstance().getCity() + ", ";
        // An empty string clears the field entirely, city prefix included, which is the cleared
        // state that clearedFieldDropsThePendingSearch checks.
        field(screen).setText(text.isEmpty() ? "" : city + text);
    }

    private static AddressPush enter(AutoCompleteAddress screen, String text) {
        type(screen, text);
        // Only a key-up Enter is sent; the screen is expected to react to it by geocoding what was
        // typed.
        screen.findViewById(R.id.autoCompleteTextView1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Geocoding is asynchronous, so the result intent is read only after the screen starts
        // finishing.
        Screens.until(screen::isFinishing);
        return shadowOf(screen).getResultIntent().getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
    }

    private static AutoCompleteAddress search(MapAddressPickUp map) {
        // The menu item starts the search screen, and the intent it starts is then opened as the
        // screen under test.
        shadowOf(map).clickMenuItem(R.id.action_search);
        return Screens.open(Screens.nextStarted());
    }

    @Test
    public void typedLettersListMatchingAddressesAndTheChosenOneGoesToTheMap() {
        MapFlow.service(MapType.OSM.ordinal(), false, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", map);
        shadowOf(map).clickMenuItem(R.id.action_search);
        Intent started = Screens.nextStarted();
        AutoCompleteAddress screen = Screens.open(started);
        // Before anything is typed, the field holds exactly the service city followed by ", ".
        assertEquals(TaxiService.getInstance().getCity() + ", ", field(screen).getText().toString());
        // The empty field shows a starting list, whose first two rows are checked here.
        assertTrue(Screens.until(() -> rows(screen).startsWith("Mykolaiv City Hall\nShipbuilding Museum\n")));

        type(screen, "Che");
        Screens.until(() -> rows(screen).startsWith("Chekhov"));
        // Exact equality means "Che" leaves a single row, whose second line carries the city,
        // district and street.
        assertEquals("Chekhov Theatre / Mykolaiv / Tsentralnyi Nikolska Street\n", rows(screen));
        list(screen).getChildAt(0).performClick();

        assertTrue(screen.isFinishing());
        // The map receives the search screen's result code and intent, just as the framework would
        // deliver them.
        shadowOf(map).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.until(() -> MapFlow.shown(map).startsWith("Chekhov Theatre | Nikolska Street, 59"));
        assertTrue(MapFlow.shown(map), MapFlow.shown(map).startsWith("Chekhov Theatre | Nikolska Street, 59"));
        // The latitude 46.9759 is the chosen theatre's, so the order's temporary address follows
        // the pick.
        assertEquals(46.9759, Order.getInstance().getTemp().getLatitude(), 1e-9);
    }

    /** With Google, a typed suggestion is resolved by its place details, a nearby place goes back as it is. */
    @Test
    public void googleResolvesTypedSuggestionsAndReturnsNearbyPlaces() {
        MapFlow.service(MapType.GOOGLE.ordinal(), false, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        AutoCompleteAddress screen = search(map);
        // With Google, the starting list is a single nearby place that shows its street as the
        // second line.
        Screens.until(() -> rows(screen).equals("Mykolaiv City Hall / Soborna Street 14\n"));
        list(screen).getChildAt(0).performClick();
        // No wait is needed here: the nearby place is sent back as listed, without a further
        // lookup.
        AddressPush nearby = shadowOf(screen).getResultIntent().getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
        // The point name and latitude are joined into one string so a single assertion checks
        // both.
        assertEquals("Mykolaiv City Hall 46.9693", nearby.getPoint() + " " + nearby.getLatitude());

        AutoCompleteAddress again = search(map);
        type(again, "Che");
        // With Google, a typed suggestion lists its street and house first, then the place name.
        Screens.until(() -> rows(again).startsWith("Nikolska Street 59, Chekhov Theatre"));
        list(again).getChildAt(0).performClick();
        // Unlike the nearby place, a typed suggestion is resolved through its place details first,
        // so the test waits for the screen to finish.
        Screens.until(again::isFinishing);
        AddressPush typed = shadowOf(again).getResultIntent().getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
        assertEquals("Chekhov Theatre 46.9759", typed.getPoint() + " " + typed.getLatitude());
    }

    /** Enter geocodes the text; when nothing matches, the map's address comes back named by the text. */
    @Test
    public void enterGeocodesTheTextOrNamesTheMapAddressByIt() {
        // The second argument turns on the service's local autocomplete for this test and the one
        // after it.
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", map);

        AddressPush found = enter(search(map), "Nikolska Street 25");
        // The typed street and house come back with the geocoded latitude 46.9748.
        assertEquals("Nikolska Street 25 46.9748", found.getStreet() + " " + found.getHouse() + " " + found.getLatitude());

        AddressPush named = enter(search(map), "Qwerty");
        // "Qwerty" matches nothing, so the result is the map's own Soborna Street 1, with the
        // typed text as its point name.
        assertEquals("Qwerty: Soborna Street 1", named.getPoint() + ": " + named.getStreet() + " " + named.getHouse());
    }

    /** Clearing the field within the search delay shows the starting list, not the search's answer. */
    @Test
    public void clearedFieldDropsThePendingSearch() {
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        AutoCompleteAddress screen = search(MapFlow.pickUpMap(46.9705, 31.9946));
        String start = "Mykolaiv City Hall\nShipbuilding Museum\nChekhov Theatre\nCity Center Mall\n";
        // The starting list must be complete before typing, because the test compares the list to
        // it afterwards.
        Screens.until(() -> rows(screen).equals(start));
        type(screen, "Sob");
        // The field is cleared straight after typing, before the search delay runs out.
        type(screen, "");
        // The 1500 ms idle gives a pending search time to answer, so an unchanged list shows that
        // the search was dropped.
        Screens.idle(1500);
        assertEquals(start, rows(screen));
        // A dropped search must also leave the progress bar hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
    }

    /** A frequent address south and west of zero goes back to the map as it is. */
    @Test
    public void frequentAddressSouthAndWestGoesBack() throws Exception {
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        // A fresh sign-up code lets the raw request below place an order for this phone.
        String code = LocalServer.signUp(1, MapFlow.PHONE);
        // The order's two points have a negative latitude (x) and longitude (y), so their signs
        // must survive the trip to the list.
        try (InputStream in = new URL("https://taxi1.example/taxi/client_app/get_taxi_light.php?command=new_order"
                + "&id_taxi=1&phone=%2B380501234567&code=" + code + "&car_type=1&pay_type=0"
                + "&x=-34.6037&y=-58.3816&street=Avenida+de+Mayo&x=-34.6090&y=-58.3730&street=Rivadavia").openStream()) {
            while (in.read() >= 0) ;
        }
        // The order just created is given status 11 before the search opens; its first street then
        // heads the starting list.
        LocalServer.setOrderStatus(LocalServer.lastOrderId(), 11);
        AutoCompleteAddress screen = search(MapFlow.pickUpMap(46.9705, 31.9946));
        Screens.until(() -> rows(screen).startsWith("Avenida de Mayo\n"));
        list(screen).getChildAt(0).performClick();

        assertTrue(screen.isFinishing());
        AddressPush chosen = shadowOf(screen).getResultIntent().getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
        // The longitude comes back as -58.3816, sign included.
        assertEquals(-58.3816, chosen.getLongitude(), 1e-9);
    }

    /** A street without coordinates from the taxi server is not returned: it narrows the search to that street. */
    @Test
    public void streetWithoutCoordinatesNarrowsTheSearch() {
        // In this map type, the taxi server's own street suggestions can lack coordinates.
        MapFlow.service(MapType.GOOGLE_YANDEX.ordinal(), false, false);
        AutoCompleteAddress screen = search(MapFlow.pickUpMap(46.9705, 31.9946));
        type(screen, "Nik");
        Screens.until(() -> rows(screen).startsWith("Nikolska Street\n"));
        list(screen).getChildAt(0).performClick();

        // Picking the street replaces the field with the city prefix plus the street name rather
        // than returning a result.
        assertEquals(TaxiService.getInstance().getCity() + ", Nikolska Street", field(screen).getText().toString());
        Screens.until(() -> rows(screen).contains("Chekhov Theatre"));
        // The narrowed list starts with the street itself, followed by its house and a place on
        // it.
        assertEquals("Nikolska Street\nNikolska Street 25\nChekhov Theatre\n", rows(screen));
        // No result has been returned, so the screen stays open.
        assertFalse(screen.isFinishing());
    }
}
