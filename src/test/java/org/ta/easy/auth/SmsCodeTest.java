/*
 * Tests the SMS-code screen reached from the phone screen of the lone Mykolaiv service. A wrong
 * code is refused, a code read from a broadcast SMS fills the field and logs in, and the call
 * option returns after its countdown. receiveSms builds an SMS PDU with GSM 7-bit packed text and
 * broadcasts it as SMS_RECEIVED, so the screen's own receiver parses it. The test that stops the
 * local server relies on tearDown calling LocalServer.start afterwards.
 */
package org.ta.easy.auth;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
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
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.server.LocalServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 SMS code: typed or read from the incoming SMS, checked by the service; the call option.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest {

    /**
     * This is the number the phone screen makes from 050 123 45 67 under the +380 country.
     */
    static final String PHONE = "+380501234567";

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    @After
    public void tearDown() {
        LocalServer.start();
    }

    /** From the start with Mykolaiv alone to its SMS screen, the code asked for the phone. */
    static AuthSmsActivity smsScreen() {
        // With a single service, launch goes straight to that service's phone screen.
        LocalServer.setServiceCount(1);
        Screens.launch();
        AuthPhoneActivity phone = Screens.follow();
        Screens.until(() -> phone.findViewById(R.id.privacy).isShown());
        phone.findViewById(R.id.agree).performClick();
        PhoneScreenTest.country(phone, "Ukraine +380");
        AuthSmsActivity sms = Screens.open(PhoneScreenTest.send(phone, "050 123 45 67"));
        // The screen asks for the permission that lets the code's SMS reach it.
        Intent ask = Screens.nextStarted();
        // The permission request is itself a started intent, so callers that open the SMS screen
        // consume one extra intent, as SocialSignInTest does.
        assertTrue(Arrays.asList(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .contains(Manifest.permission.RECEIVE_SMS));
        return sms;
    }

    static void type(AuthSmsActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.smsField)).setText(code);
        screen.findViewById(R.id.btnAction).performClick();
    }

    /** The SMS the service sends, as the phone's radio hands it to the system (a GSM deliver PDU). */
    static void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The last header byte is the text's character count, cast to a byte.
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) text.length()}, 0, 16);
        // Packs the low 7 bits of each character into a bit buffer and writes a byte whenever 8 or
        // more bits are pending; for two characters, nothing is written after the first 7 bits,
        // and after 14 bits one byte goes out and 6 bits remain.
        int bits = 0, value = 0;
        for (char c : text.toCharArray()) {
            value |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xff);
                value >>= 8;
                bits -= 8;
            }
        }
        // Flushes the leftover bits, so n characters take ceil(7n/8) bytes; for example, 2
        // characters take 2 bytes.
        if (bits > 0) pdu.write(value);
        // The pdus array and the 3gpp format are the extras the platform's SMS parsing reads from
        // this broadcast.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Gives the receiver time to put the code into the field.
        Screens.idle(50);
    }

    @Test
    public void aWrongCodeIsRefusedAndTheOneFromTheSmsPasses() {
        AuthSmsActivity screen = smsScreen();
        String code = LocalServer.codeFor(1, PHONE);
        // Whatever code was issued, the one typed here differs from it.
        type(screen, code.equals("0000") ? "1111" : "0000");
        // Waiting for the button to be enabled again marks the end of the check.
        assertTrue(Screens.until(() -> screen.findViewById(R.id.btnAction).isEnabled()));
        assertEquals(PhoneScreenTest.string(R.string.phone_code_not_found), ShadowToast.getTextOfLatestToast());

        receiveSms("Code: " + code);
        // The receiver took the code out of the SMS text and placed it in the field.
        assertEquals(code, ((TextView) screen.findViewById(R.id.smsField)).getText().toString());
        screen.findViewById(R.id.btnAction).performClick();
        Intent profile = Screens.nextStarted();
        assertEquals(ProfileEdit.class.getName(), profile.getComponent().getClassName());
        assertEquals(PHONE, ((ClientModel) profile.getParcelableExtra("USER_PROFILE_DATA")).getPhone());
        // After a code passes, it is stored locally with the phone, and the server records it for
        // the client.
        assertEquals(code, Auth.prefs().getString("taxi1example1", null));
        assertEquals(PHONE, Auth.prefs().getString("phoneNumber", null));
        assertEquals(code, LocalServer.client(1, PHONE).mCode);
    }

    @Test
    public void withoutProfileFieldsTheCheckedCodeLogsIn() {
        // With user_info set to dashes and require_profile_info set to false, the checked code
        // goes to the map instead of ProfileEdit.
        LocalServer.setServiceValue(1, "user_info", "-----");
        LocalServer.setServiceValue(1, "require_profile_info", false);
        AuthSmsActivity screen = smsScreen();
        type(screen, LocalServer.codeFor(1, PHONE));
        assertEquals(MapAddressPickUp.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theCallOptionComesBackAfterItsCountdownEvenWhenTheCallFailed() {
        AuthSmsActivity screen = smsScreen();
        // The call option is hidden during the first countdown and shown after 30 seconds of main
        // looper time.
        assertFalse(screen.findViewById(R.id.web_request).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(screen.findViewById(R.id.web_request).isShown());

        ((Runnable) System.getProperties().get("org.ta.easy.server.stop")).run();
        screen.findViewById(R.id.fab).performClick();
        // The button is disabled while the call request runs, and enabled again once it fails with
        // try_again.
        assertFalse(screen.findViewById(R.id.fab).isEnabled());
        assertTrue(Screens.until(() -> screen.findViewById(R.id.fab).isEnabled()));
        assertEquals(PhoneScreenTest.string(R.string.try_again), ShadowToast.getTextOfLatestToast());
        // A further 31 seconds ends the countdown, leaving the button enabled, the link reading
        // call_from_operator and the counter hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.findViewById(R.id.fab).isEnabled());
        assertEquals(PhoneScreenTest.string(R.string.call_from_operator), ((TextView) screen.findViewById(R.id.link)).getText().toString());
        assertFalse(screen.findViewById(R.id.counter).isShown());
    }
}
