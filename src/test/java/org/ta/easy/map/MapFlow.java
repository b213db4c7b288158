package org.ta.easy.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.instances.Order;
import org.ta.easy.server.LocalServer;

import static org.junit.Assert.assertEquals;

/**
 * The way to the address maps in this area's tests: a client signed up at service 1 (Mykolaiv)
 * starts the app from Preloader with the service's map settings as given, and moves the map.
 */
final class MapFlow {

    static final String PHONE = "+380501234567";

    private MapFlow() {
    }

    /** Service 1's map settings on the local server ("setup.map_type" is the MapType ordinal). */
    static void service(int mapType, boolean localAutocomplete, boolean endAddress) {
        Screens.device();
        LocalServer.reset();
        LocalServer.setServiceValue(1, "setup.map_type", mapType);
        LocalServer.setServiceValue(1, "setup.use_local_autocomplete", localAutocomplete);
        LocalServer.setServiceValue(1, "setup.require_end_address", endAddress);
    }

    /** Signs the client in with the prefs the app saves and follows the start to the pick-up map at the device's position. */
    static MapAddressPickUp pickUpMap(double lat, double lng) {
        Screens.signUp(1, PHONE, true);
        LocalServer.client(1, PHONE).mName = "Olena";
        Order.getInstance().cleanAll();
        Screens.position(lat, lng);
        return launch();
    }

    /** Starts the app from its launcher, as on a relaunch, and follows it to the pick-up map. */
    static MapAddressPickUp launch() {
        Activity screen = Screens.launch();
        Intent next;
        while (!(screen instanceof MapAddressPickUp) && (next = Screens.nextStarted()) != null)
            screen = Screens.open(next);
        return (MapAddressPickUp) screen;
    }

    /** Moves the map's camera as a drag would, at the zoom the address maps use. */
    static void moveTo(BaseMapActivity screen, double lat, double lng) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Screens.until(() -> map[0] != null);
        map[0].moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(17).build()));
    }

    /** The centre title and the address line under it. */
    static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.PlaceMapTitlePoint)).getText() + " | "
                + ((TextView) screen.findViewById(R.id.mapTitleAddress)).getHint();
    }

    static void assertShows(String expected, Activity screen) {
        Screens.until(() -> expected.equals(shown(screen)));
        assertEquals(expected, shown(screen));
    }

    /** The address-details dialog, with an entrance typed in, continued. */
    static void continueDetails(String entrance) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.btnContinue) != null) {
                ((TextView) dialog.findViewById(R.id.entrance)).setText(entrance);
                dialog.findViewById(R.id.btnContinue).performClick();
            }
    }
}
