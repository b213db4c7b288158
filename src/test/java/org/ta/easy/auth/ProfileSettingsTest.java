/*
 * Checks the settings screen reached from the map's navigation drawer. It loads the profile from
 * the server, refuses a bad e-mail, saves edits and a new photo, and removes the stored card after
 * confirmation. The test sets fields on the LocalServer client object before launch and reads that
 * same object afterwards to see what the app sent.
 */
package org.ta.easy.auth;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.server.LocalServer;
import org.ta.easy.server.TaxiApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J9 profile settings, opened from the map's drawer of a signed-in Tel Aviv client with a stored card.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private static final String PHONE = "0531234567";

    @Before
    public void setUp() {
        Screens.device();
        Auth.freshProcess();
    }

    @Test
    public void theProfileIsLoadedEditedAndSavedAndTheCardRemoved() {
        Screens.signUp(2, PHONE, true);
        // Filling the server's client before launch gives the screen a complete profile and a card
        // to remove.
        TaxiApi.Client client = LocalServer.client(2, PHONE);
        client.mName = "Dan";
        client.mLastName = "Cohen";
        client.mEmail = "dan@mail.example";
        client.mCard = true;
        Screens.launch();
        MapAddressPickUp map = Screens.follow();
        NavigationView drawer = map.findViewById(R.id.navigation);
        // Triggers the drawer's settings item as a tap would.
        drawer.getMenu().performIdentifierAction(R.id.item_settings, 0);
        ProfileSettings settings = Screens.follow();
        // The fields are filled asynchronously from the server, so the test waits for the last
        // name to arrive.
        assertTrue(Screens.until(() -> "Cohen".equals(((EditText) settings.findViewById(R.id.last)).getText().toString())));
        assertEquals("Dan", ((EditText) settings.findViewById(R.id.first)).getText().toString());

        // This address is refused with validate_email before the valid one is entered below.
        ProfileEditTest.fill(settings, R.id.email, "dan.mail.example");
        settings.findViewById(R.id.btnAction).performClick();
        assertEquals(PhoneScreenTest.string(R.string.validate_email), ShadowToast.getTextOfLatestToast());

        ProfileEditTest.pickPhoto(settings);
        ProfileEditTest.fill(settings, R.id.email, "dan@mail.example");
        ProfileEditTest.fill(settings, R.id.last, "Levi");
        ProfileEditTest.fill(settings, R.id.first, "Danny");
        settings.findViewById(R.id.btnAction).performClick();
        // A successful save finishes the screen; if it never does, the latest toast becomes the
        // failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), Screens.until(settings::isFinishing));
        assertEquals("Levi", client.mLastName);
        assertTrue(Screens.until(() -> client.mPhoto != null));
        assertEquals("Levi", Auth.prefs().getString("lastName", null));
        // The save leaves the phone unchanged.
        assertEquals(PHONE, client.mPhone);
        ((DrawerLayout) map.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        // Once the drawer is opened, its header shows the new first name.
        assertEquals("Danny", ((TextView) drawer.getHeaderView(0).findViewById(R.id.header_name)).getText().toString());

        // Reopening settings with the same intent gives a fresh screen for the card removal.
        ProfileSettings again = Screens.open(settings.getIntent());
        again.findViewById(R.id.remove_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String removed = PhoneScreenTest.string(R.string.card_removed_success);
        // Confirming the dialog clears the card on the server, shows card_removed_success and
        // leaves this screen open.
        assertTrue(Screens.until(() -> removed.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(client.mCard);
        assertFalse(again.isFinishing());
    }
}
