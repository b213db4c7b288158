/*
 * Exercises the phone-entry screen: the privacy agreement that gates its button, the checks on the
 * typed number, and how the chosen service's number format shapes the phone that is passed to the
 * SMS screen. The helpers country, send and string are also used by SmsCodeTest, SocialSignInTest
 * and the profile tests. phoneScreen reaches the screen through the service list with
 * ServiceListTest.choose, then picks the country. send types a number, taps the action button,
 * waits, and returns the next started intent.
 */
package org.ta.easy.auth;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.AuthSmsActivity;
import org.ta.easy.server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5 phone screen, from the start with one service (Mykolaiv: "+" format, privacy policy, 10 to 17
 * characters) and from the service list (Tel Aviv: "0" format).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneScreenTest {

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    /**
     * Selects the spinner entry whose label equals the given text exactly; a label that is not
     * offered fails the test with that label as the message, instead of silently keeping the
     * previous country.
     */
    static void country(AuthPhoneActivity screen, String label) {
        Spinner ccp = screen.findViewById(R.id.ccp);
        for (int i = 0; i < ccp.getCount(); i++) {
            if (label.equals(ccp.getItemAtPosition(i))) {
                ccp.setSelection(i);
                // Gives the selection listener time to apply the country before the caller types a
                // number.
                Screens.idle(50);
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** The phone screen of the service chosen from the list at launch, with the country picked. */
    private static AuthPhoneActivity phoneScreen(String service, String label) {
        Screens.launch();
        ServiceListTest.choose(Screens.follow(), service);
        AuthPhoneActivity screen = Screens.follow();
        // The longer pause lets the screen finish loading before the country is picked.
        Screens.idle(300);
        country(screen, label);
        return screen;
    }

    /** Types the phone and taps the button; the SMS screen's intent, or null when none opened. */
    static Intent send(AuthPhoneActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.numberField)).setText(phone);
        screen.findViewById(R.id.action).performClick();
        Screens.idle(100);
        return Screens.nextStarted();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void thePolicyIsAgreedAndOnlyAWellFormedPhoneGetsACode() {
        LocalServer.setServiceCount(1);
        Screens.launch();
        AuthPhoneActivity screen = Screens.follow();
        TextView privacy = screen.findViewById(R.id.privacy);
        // The policy link appears asynchronously, so the test waits until the text holds a URL.
        assertTrue(Screens.until(() -> privacy.getUrls().length > 0));
        assertEquals("https://taxi1.example/privacy", privacy.getUrls()[0].getURL());
        // The action button stays disabled until the agree box is tapped.
        assertFalse(screen.findViewById(R.id.action).isEnabled());
        screen.findViewById(R.id.agree).performClick();
        assertTrue(screen.findViewById(R.id.action).isEnabled());
        country(screen, "Ukraine +380");

        // With the number field empty, the tap only shows phone_empty.
        screen.findViewById(R.id.action).performClick();
        assertEquals(string(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.numberField)).setText("12-34");
        screen.findViewById(R.id.action).performClick();
        // Only the digits of 12-34 are kept and joined to the +380 prefix, which gives +3801234;
        // that is 8 characters, below the 10 to 17 range, so it is quoted in the error and no
        // screen opens.
        assertEquals(String.format(string(R.string.phone_valid_error), "+3801234"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Spaces and dashes are dropped and the local leading 0 is removed after the country code,
        // so 050 123-45-67 becomes +380501234567.
        Intent sms = send(screen, "050 123-45-67");
        assertEquals(AuthSmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("+380501234567", sms.getStringExtra("PHONE_NUMBER"));
        // The server looks the client up by the digits without the plus sign but stores the phone
        // with it.
        assertEquals("+380501234567", LocalServer.client(1, "380501234567").mPhone);
        assertNotNull(LocalServer.codeFor(1, "380501234567"));
        // After the code is sent, the helper hint on the phone screen names the number it went to.
        assertEquals(String.format(string(R.string.phone_confirmation), "+380501234567"),
                ((TextView) screen.findViewById(R.id.helper)).getHint().toString());
    }

    @Test
    public void theServiceFormatShapesThePhoneAndAMissingInfoDoesNotStopIt() {
        // With service 3's info removed, the phone still reaches the SMS screen in the plain +
        // format.
        LocalServer.setServiceValue(3, "info", null);
        AuthPhoneActivity kyiv = phoneScreen("Kyiv Express", "Ukraine +380");
        assertEquals("+380671234567", send(kyiv, "067 123 4567").getStringExtra("PHONE_NUMBER"));

        LocalServer.reset();
        // After LocalServer.reset, a 00380 prefix replaces +380, so the same input 067 123 4567
        // yields 00380671234567, with the leading 0 again dropped.
        LocalServer.setServiceValue(3, "info.prefix", "00380");
        AuthPhoneActivity doubleZero = phoneScreen("Kyiv Express", "Ukraine +380");
        assertEquals("00380671234567", send(doubleZero, "067 123 4567").getStringExtra("PHONE_NUMBER"));

        // Tel Aviv's button is enabled without tapping agree, and its number keeps the local 0
        // form both in the intent and on the server.
        AuthPhoneActivity telAviv = phoneScreen("Tel Aviv Cabs", "Israel +972");
        assertTrue(telAviv.findViewById(R.id.action).isEnabled());
        assertEquals("0521234567", send(telAviv, "052-123-4567").getStringExtra("PHONE_NUMBER"));
        assertEquals("0521234567", LocalServer.client(2, "0521234567").mPhone);
    }
}
