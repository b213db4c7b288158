/*
 * Tests the app's start screen against the local server. With one service, the start goes straight
 * to phone sign-in and passes that service along. With none, it opens the service list, ordered by
 * the device position. Once the list server is stopped, the start falls back to the services
 * cached in the database, with a toast. Without a network, the start first shows the wait screen,
 * and the list follows once a connection appears and the wait screen's result is handed back. Each
 * test begins from a fresh device and process, and the server is restarted afterwards because the
 * first test stops it.
 */
package org.ta.easy.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.InternetControl;
import org.ta.easy.activity.Preloader;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 start and J2 no-network screen: the launcher against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Both calls run before every test, so a cache or prefs left by one test cannot steer the
        // first screen of the next.
        Screens.device();
        Auth.freshProcess();
    }

    @After
    public void tearDown() {
        // The first test stops the list server through a system-property hook, so it is started
        // again here for the tests that follow.
        LocalServer.start();
    }

    @Test
    public void servicesDecideTheFirstScreenAndTheCacheStandsInForAFailedServer() {
        // A single service leaves nothing to choose, so the start is expected to skip the list.
        LocalServer.setServiceCount(1);
        Screens.launch();
        Intent phone = Screens.nextStarted();
        assertEquals(AuthPhoneActivity.class.getName(), phone.getComponent().getClassName());
        // The chosen service travels to the phone screen in the "NUMBER_PARAMS" extra; the id of 1
        // confirms it is the server's only service.
        TaxiService service = phone.getParcelableExtra("NUMBER_PARAMS");
        assertEquals(1, service.getId());

        // A count of 0 sends the start to the list screen instead, and the position set next
        // decides the order of what is listed.
        LocalServer.setServiceCount(0);
        Screens.position(32.07, 34.78);
        Screens.launch();
        Intent listed = Screens.nextStarted();
        // Asked for with the device's position, the server lists the nearest service first.
        assertEquals("Tel Aviv Cabs", ((TaxiService) listed.getParcelableArrayListExtra("use_currently_loaded_service_list").get(0)).getName());
        Activity list = Screens.open(listed);
        assertTrue(list instanceof ActivityTaxiServiceList);
        // Given the position, the list screen asks the server again.
        assertTrue(Screens.until(() -> Screens.texts(list).contains("Tel Aviv Cabs")));
        String texts = Screens.texts(list);
        // The texts are the failure message; the order checked is Kyiv, then Mykolaiv, then Tel
        // Aviv.
        assertTrue(texts, texts.indexOf("Kyiv Express") < texts.indexOf("Mykolaiv Taxi")
                && texts.indexOf("Mykolaiv Taxi") < texts.indexOf("Tel Aviv Cabs"));
        final Main main = Main.get(list);
        // Waits until the three listed services are written to the database, because the last part
        // of the test reads them back as the cache.
        assertTrue(Screens.until(() -> main.getDBInstance().getCompanies().size() == 3));

        // The list server is gone: the services come from the cache written above.
        ((Runnable) System.getProperties().get("org.ta.easy.server.stop")).run();
        Screens.launch();
        Intent cached = Screens.nextStarted();
        // The failed server is reported by the connection_services_fail toast rather than by a
        // stop on this screen.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_services_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityTaxiServiceList.class.getName(), cached.getComponent().getClassName());
        // The three services saved at the earlier check come back as the list's extra.
        assertEquals(3, cached.getParcelableArrayListExtra("use_currently_loaded_service_list").size());
    }

    @Test
    public void withoutNetworkTheStartWaitsForIt() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is how the test removes the connection before the start runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        LocalServer.setServiceCount(2);
        Preloader start = Screens.launch();
        Intent wait = Screens.nextStarted();
        assertEquals(InternetControl.class.getName(), wait.getComponent().getClassName());
        InternetControl control = Robolectric.buildActivity(InternetControl.class, wait).setup().get();
        control.findViewById(R.id.wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Screens.nextStarted().getAction());
        control.findViewById(R.id.network).performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, Screens.nextStarted().getAction());
        // After 700 ms with no network, the wait screen must still be open; it closes only once a
        // connection shows up.
        Screens.idle(700);
        assertFalse(control.isFinishing());

        // A connected Wi-Fi network is installed so the wait screen can notice the connection and
        // finish.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Screens.until(control::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(control).getResultCode());
        // The wait screen's OK is delivered to the start screen by hand through the shadow,
        // standing in for the framework's result routing.
        shadowOf(start).receiveResult(wait, Activity.RESULT_OK, null);
        // With two services on the server, the start goes on to the list rather than to the phone
        // screen.
        assertEquals(ActivityTaxiServiceList.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }
}
