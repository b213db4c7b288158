/*
 * Checks that the phone screen's social sign-in buttons fill ClientModel with the user's details,
 * and that those details carry through SMS verification to the profile screen. Instagram goes
 * through its login activity and a code from LocalServer. Google opens a chooser whose result is
 * played back to the phone screen. Facebook is read from an account placed in the shadow
 * AccountManager.
 */
package org.ta.easy.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.AuthSmsActivity;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.server.LocalServer;
import org.taldador.instagram.LoginActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 social sign-in from the phone screen: the user's name, e-mail and photo reach the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    private static AuthPhoneActivity phoneScreen() {
        LocalServer.setServiceCount(1);
        Screens.launch();
        AuthPhoneActivity phone = Screens.follow();
        // Waits until the social buttons are shown, since they appear only after the screen has
        // loaded.
        Screens.until(() -> phone.findViewById(R.id.social_auth).isShown());
        return phone;
    }

    /** The sign-in screen the tap opened answers the phone screen as the system would. */
    private static void answer(AuthPhoneActivity phone, Intent signIn, int result, Intent data) {
        shadowOf(phone).receiveResult(signIn, result, data);
    }

    @Test
    public void anInstagramUserReachesTheProfileAfterTheCode() {
        AuthPhoneActivity phone = phoneScreen();
        assertTrue(phone.findViewById(R.id.auth_inst).isShown());
        phone.findViewById(R.id.auth_inst).performClick();
        Intent signIn = Screens.nextStarted();
        assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The login activity is given the Instagram authorize URL to load.
        assertTrue(signIn.getStringExtra("INST_API_URL").startsWith("https://api.instagram.com/oauth/authorize/"));
        // The sign-in page sends the browser to the callback with the code of the user who signed in.
        answer(phone, signIn, Activity.RESULT_OK, new Intent().putExtra("UserCode", LocalServer.instagramCode("olena.travels")));
        // The user's profile arrives asynchronously after the code is returned, so the test waits
        // for the name.
        assertTrue(Screens.until(() -> "Olena Koval".equals(ClientModel.getInstance().getName())));
        assertEquals("https://api.instagram.com/img/olena.travels.png", ClientModel.getInstance().getAvatar());

        phone.findViewById(R.id.agree).performClick();
        PhoneScreenTest.country(phone, "Ukraine +380");
        AuthSmsActivity sms = Screens.open(PhoneScreenTest.send(phone, "0501234567"));
        // Consumes the permission request that the SMS screen starts, as SmsCodeTest.smsScreen
        // shows.
        Screens.nextStarted();
        // The code typed is the one the server issued for +380501234567, the number made from
        // 0501234567.
        SmsCodeTest.type(sms, LocalServer.codeFor(1, SmsCodeTest.PHONE));
        ProfileEdit profile = Screens.follow();
        // The name from Instagram prefills the first-name field.
        assertEquals("Olena Koval", ((EditText) profile.findViewById(R.id.first)).getText().toString());
        // The photo is loaded from Instagram and kept for the upload with the profile.
        assertTrue(Screens.until(() -> new File(profile.getFilesDir(), "taxiadmin").length() > 0));
    }

    @Test
    public void googleAndFacebookHandOnTheDeviceAccountAndACancelIsShown() {
        AuthPhoneActivity phone = phoneScreen();
        phone.findViewById(R.id.auth_google).performClick();
        Intent google = Screens.nextStarted();
        // Opening the started intent runs the Google chooser, whose result code and data are then
        // handed back to the phone screen.
        Activity chooser = Screens.open(google);
        answer(phone, google, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // With no Google account on the device, the chooser returns a failure, which is shown as a
        // toast with its status.
        assertEquals("Google sign in error: failed code=12501", ShadowToast.getTextOfLatestToast());

        ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
        // Once an account exists, the chooser returns it, and the part of the e-mail before the @
        // becomes the name.
        accounts.addAccount(new Account("dan.cohen@mail.example", "com.google"));
        phone.findViewById(R.id.auth_google).performClick();
        google = Screens.nextStarted();
        chooser = Screens.open(google);
        answer(phone, google, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("dan.cohen", ClientModel.getInstance().getName());
        assertEquals("dan.cohen@mail.example", ClientModel.getInstance().getEmail());

        // The Facebook details are read from a device account of this type, with its token and
        // user data set beforehand.
        Account facebook = new Account("Olena Koval", "com.facebook.auth.login");
        accounts.addAccount(facebook);
        AccountManager device = AccountManager.get(RuntimeEnvironment.getApplication());
        device.setAuthToken(facebook, "com.facebook.auth.login", "fb-token");
        device.setUserData(facebook, "first_name", "Olena");
        device.setUserData(facebook, "last_name", "Koval");
        device.setUserData(facebook, "email", "olena@mail.example");
        // No intent is checked for Facebook; the tap alone fills ClientModel from the account,
        // asynchronously.
        phone.findViewById(R.id.auth_fb).performClick();
        assertTrue(Screens.until(() -> "Koval".equals(ClientModel.getInstance().getLastName())));
        assertEquals("Olena", ClientModel.getInstance().getName());
        assertEquals("olena@mail.example", ClientModel.getInstance().getEmail());
    }
}
