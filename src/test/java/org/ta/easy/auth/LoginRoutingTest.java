/*
 * Drives the start screen through the login that a saved service triggers, and checks which
 * activity it starts for each state of the local server. Each test signs a client up with
 * Screens.signUp and shapes that client's order or profile through LocalServer. It then calls
 * Screens.launch and reads the next started intent. Every test begins from the state that
 * Screens.device and Auth.freshProcess set up in setUp.
 */
package org.ta.easy.auth;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.Preloader;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.activity.SwitchMapOrderWaiting;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.MapType;
import org.ta.easy.server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J4 login routing (BaseAuthorizationActivity.Authorization) from the start with a saved service:
 * the screen each answer of the login command leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRoutingTest {

    private static final String PHONE = "0501234567";

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    /**
     * Returns the class name of the next started activity, or null when nothing was started, so
     * that it can be compared with a class's getName.
     */
    private static String next() {
        Intent next = Screens.nextStarted();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aSignedInClientReachesTheMapWithWhatTheLoginSent() throws Exception {
        String code = Screens.signUp(2, PHONE, true);
        // With the order set to status 11, the assertion below expects the map rather than an
        // order screen.
        LocalServer.setOrderStatus(Auth.order(2, PHONE, code, 0), 11);
        Screens.launch();

        assertEquals(MapAddressPickUp.class.getName(), next());
        // The tariffs, top orders and map type that the login answer carried are held in the
        // TaxiService singleton.
        TaxiService service = TaxiService.getInstance();
        assertEquals("Regular", service.getTariffsList().get(0).getName());
        assertEquals("Dizengoff", service.getTopOrders().get(0).getStreet());
        assertEquals(MapType.GOOGLE, service.getSettings().getMapType());
        // The login also writes the service info and settings to the app database, which is
        // reached through Main, and these are checked separately from TaxiService.
        Main main = Main.get(RuntimeEnvironment.getApplication());
        assertEquals("Tel Aviv Cabs", main.getDBInstance().getInfo().getName());
        assertEquals(MapType.GOOGLE, main.getDBInstance().getSettings().getMapType());
    }

    @Test
    public void anOpenOrderUnpaidOrUnratedRideOpensItsScreen() throws Exception {
        String code = Screens.signUp(2, PHONE, true);
        int id = Auth.order(2, PHONE, code, 1);
        Screens.launch();
        // The same order id is reused across four launches, with only its status or rating changed
        // between them, so each route is tied to that one change; each screen receives the order,
        // or its id, under its own extra.
        Intent waiting = Screens.nextStarted();
        assertEquals(SwitchMapOrderWaiting.class.getName(), waiting.getComponent().getClassName());
        assertEquals(id, ((Order) waiting.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder());

        LocalServer.setOrderStatus(id, 12);
        Screens.launch();
        Intent payment = Screens.nextStarted();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(id, ((Order) payment.getParcelableExtra("ORDER_UNPAID")).getIdOrder());

        LocalServer.setOrderStatus(id, 6);
        Screens.launch();
        Intent rate = Screens.nextStarted();
        assertEquals(EvaluateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(id, rate.getIntExtra("evaluate_order_id", 0));

        // Once rated there is nothing left: the map.
        LocalServer.order(id).mRate = 5;
        Screens.launch();
        assertEquals(MapAddressPickUp.class.getName(), next());
    }

    @Test
    public void aProfileWithoutTheRequiredNameOpensTheProfile() {
        Screens.signUp(1, PHONE, true);
        Screens.launch();
        Intent profile = Screens.nextStarted();
        assertEquals(ProfileEdit.class.getName(), profile.getComponent().getClassName());
        assertTrue(((Requirements) profile.getParcelableExtra("USER_PROFILE_FIELDS")).isFirstNameRequired());
        // The saved service id is 1, the one passed to Screens.signUp.
        assertEquals(1, Auth.prefs().getInt("id", 0));
    }

    @Test
    public void unknownOrMissingCredentialsLeadToThePhoneScreen() {
        Screens.signUp(3, PHONE, true);
        // Overwriting the stored code for service 3 makes the login end on the phone screen with
        // the phone_code_not_found toast.
        Auth.prefs().edit().putString("taxi3example3", "0000").commit();
        Screens.launch();
        assertEquals(AuthPhoneActivity.class.getName(), next());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.phone_code_not_found), ShadowToast.getTextOfLatestToast());

        // Removing the code and starting a fresh process covers the case with no stored code at
        // all; this path is checked only for its route, not for a toast.
        Auth.prefs().edit().remove("taxi3example3").commit();
        Auth.freshProcess();
        Screens.launch();
        assertEquals(AuthPhoneActivity.class.getName(), next());
    }

    @Test
    public void aLoginTheServiceCannotAnswerKeepsTheStartScreen() {
        // Service 3 is pointed at a host and port that the local server does not answer, and the
        // preferences are set to match, so the login targets it.
        LocalServer.setServiceValue(3, "ip", "taxi3.example:81");
        Screens.signUp(3, PHONE, true);
        Auth.prefs().edit().putString("ip", "taxi3.example:81").putString("taxi3example813", LocalServer.signUp(3, PHONE)).commit();
        Preloader start = Screens.launch();
        // The failure arrives asynchronously, so the test waits for the first toast before reading
        // its text.
        assertTrue(Screens.until(() -> ShadowToast.shownToastCount() > 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        // No activity was started and the start screen is not finishing, so a server error leaves
        // the user where they were.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(start.isFinishing());
    }
}
