package org.ta.easy.map;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J10, the pick-up map, and the presenter's choice of the address under the map centre.
 */
@RunWith(RobolectricTestRunner.class)
public class PickUpMapTest {

    @Test
    public void pickUpMapShowsTheAddressUnderItsCentreAndKeepsIt() {
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", map);

        MapFlow.moveTo(map, 46.9718, 32.0012);
        MapFlow.assertShows("Velyka Morska Street, 40 | Mykolaiv / Tsentralnyi", map);
        map.findViewById(R.id.btnAction).performClick();
        MapFlow.continueDetails("3");

        assertEquals(OrderActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        AddressPush start = Order.getInstance().getRoad().get(0);
        assertEquals("Velyka Morska Street 40, entrance 3, 46.9718", start.getStreet() + " " + start.getHouse()
                + ", entrance " + start.getEntrance() + ", " + start.getLatitude());
    }

    /** A place pin within 20 m wins over geocoding; away from it the address is geocoded; where nothing is, a map point. */
    @Test
    public void centreTakesANearPinElseTheGeocodedAddressElseAMapPoint() {
        MapFlow.service(MapType.OSM.ordinal(), false, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", map);

        MapFlow.moveTo(map, 46.9694, 31.9956);
        MapFlow.assertShows("Mykolaiv City Hall | ", map);
        assertEquals(46.9693, Order.getInstance().getTemp().getLatitude(), 1e-9);

        MapFlow.moveTo(map, 46.9689, 31.9962);
        MapFlow.assertShows("Soborna Street, 12 | Mykolaiv / Tsentralnyi", map);

        MapFlow.moveTo(map, 46.5, 31.5);
        MapFlow.assertShows("Point on the map | lat: 46.5 lon: 31.5", map);
        assertEquals(46.5, Order.getInstance().getTemp().getLatitude(), 1e-9);
    }

    /** The welcome shows on the first start after sign-in only; the privacy dialog until the client agrees. */
    @Test
    public void welcomeOnceAndPrivacyUntilAgreed() {
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        String welcome = map.getString(R.string.welcome), privacy = map.getString(R.string.privacy_policy);
        assertTrue(Screens.until(() -> dialogs().contains(welcome) && dialogs().contains(privacy)));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.until(() -> LocalServer.client(1, MapFlow.PHONE).mPrivacyAgreed));

        for (int launch = 2; launch <= 3; launch++) {
            MapFlow.launch();
            Screens.idle(300);
            assertEquals("launch " + launch, "", dialogs());
        }
    }

    /** A denial of the policy that the server does not record leaves the client signed in on this phone. */
    @Test
    public void privacyDeniedButNotRecordedKeepsTheSignIn() {
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        MapAddressPickUp map = MapFlow.pickUpMap(46.9705, 31.9946);
        String privacy = map.getString(R.string.privacy_policy);
        assertTrue(Screens.until(() -> dialogs().contains(privacy)));
        // Signed in on another phone since, so the server refuses this phone's code.
        LocalServer.signUp(1, MapFlow.PHONE);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.idle(1000);
        assertEquals(MapFlow.PHONE, map.getSharedPreferences("settingService", 0).getString("phoneNumber", null));
    }

    /** The titles of the alert dialogs showing, one line each. */
    private static String dialogs() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.alertTitle);
            if (dialog.isShowing() && title != null) out.append(title.getText()).append('\n');
        }
        return out.toString();
    }
}
