/*
 * Walks a client through the profile screen that the login opens when the service requires profile
 * fields. It covers the required-field and e-mail checks, the saved profile, the photo upload and
 * the locally stored first name. fill and pickPhoto are shared with ProfileSettingsTest. pickPhoto
 * registers picture bytes with the shadow content resolver, taps the photo, answers the chooser
 * with that URI and waits until the copied file has content.
 */
package org.ta.easy.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.server.LocalServer;
import org.ta.easy.server.TaxiApi;
import org.ta.easy.utils.AvatarLoader;

import java.io.ByteArrayInputStream;
import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 profile completion, reached from the login of a client whose profile lacks what the service
 * (Tel Aviv: first and last name and e-mail) requires.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private static final String PHONE = "0541234567";

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks a picture in the gallery the profile photo opens. */
    static void pickPhoto(Activity screen) {
        // Registers a short stream starting with the PNG signature under the picture URI, so that
        // reading this URI through the content resolver returns those bytes.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picture, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        screen.findViewById(R.id.profile_photo).performClick();
        Intent chooser = Screens.nextStarted();
        // The tap starts a chooser whose wrapped intent is an ACTION_GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivering RESULT_OK with the URI plays the user's pick back into the screen.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // The AvatarLoader kept in the photo view's tag exposes the path of the copied file; the
        // wait ends once that file exists and is not empty.
        AvatarLoader photo = (AvatarLoader) screen.findViewById(R.id.profile_photo).getTag();
        assertTrue(Screens.until(() -> photo.getPath() != null && new File(photo.getPath()).length() > 0));
    }

    @Test
    public void requiredFieldsAndTheEmailAreCheckedThenTheProfileAndPhotoAreSaved() {
        // Setting require_profile_info to true makes the login open ProfileEdit instead of the
        // map.
        LocalServer.setServiceValue(2, "require_profile_info", true);
        Screens.signUp(2, PHONE, true);
        Screens.launch();
        ProfileEdit profile = Screens.follow();
        // This service does not ask for a middle name, so that field is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.middle).getVisibility());

        // Saving with the required fields empty shows incomplete_registration and gives the
        // last-name field a hint.
        profile.findViewById(R.id.btnAction).performClick();
        assertEquals(PhoneScreenTest.string(R.string.incomplete_registration), ShadowToast.getTextOfLatestToast());
        assertTrue(((EditText) profile.findViewById(R.id.last)).getHint().toString().length() > 0);

        fill(profile, R.id.first, "Dan");
        fill(profile, R.id.last, "Cohen");
        fill(profile, R.id.email, "dan@mail");
        profile.findViewById(R.id.btnAction).performClick();
        assertEquals(PhoneScreenTest.string(R.string.validate_email), ShadowToast.getTextOfLatestToast());

        pickPhoto(profile);
        fill(profile, R.id.email, "dan@mail.example");
        profile.findViewById(R.id.btnAction).performClick();
        // A valid save routes to the map, and the server's copy of the client then holds each
        // field.
        assertEquals(MapAddressPickUp.class.getName(), Screens.nextStarted().getComponent().getClassName());
        TaxiApi.Client client = LocalServer.client(2, PHONE);
        assertEquals("Dan", client.mName);
        assertEquals("Cohen", client.mLastName);
        assertEquals("dan@mail.example", client.mEmail);
        // The photo upload finishes after the save, so the test waits for it.
        assertTrue(Screens.until(() -> client.mPhoto != null));
        assertEquals("Dan", Auth.prefs().getString("firstName", null));

        // Recreated by the system in a new process, before any service is loaded again.
        Auth.freshProcess();
        // In a fresh process with no service loaded, ProfileEdit is built directly, and saving
        // ends with the try_again toast.
        ProfileEdit again = Robolectric.buildActivity(ProfileEdit.class).setup().get();
        fill(again, R.id.first, "Dan");
        again.findViewById(R.id.btnAction).performClick();
        assertTrue(Screens.until(() -> PhoneScreenTest.string(R.string.try_again).equals(ShadowToast.getTextOfLatestToast())));
    }
}
