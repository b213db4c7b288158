/*
 * Redeems promo codes on the drawer's promo screen against the local server, and feeds raw answers
 * to BonusesByPromo. The screen test expects the success text in green, the field hidden and the
 * client's bonuses raised to 50. A second screen then gets the used and unknown toasts with its
 * field still shown. The second test records each listener call as a string, so the whole sequence
 * is compared at once.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.BonusesByPromo;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J19: a promo code from the map's drawer: redeemed, then already used, and an unknown one. */
@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    @Test
    public void promoCodeRedeemedUsedAndUnknown() {
        SignedIn.client();
        ActivityPromo promo = SignedIn.drawer(SignedIn.map(), R.id.item_promo);
        TextView result = promo.findViewById(R.id.promoText);
        // The code has a leading space and is lower case, yet it is treated as the same code
        // WELCOME50 that the second screen reports as used.
        enter(promo, " welcome50");
        assertTrue(Screens.until(() -> result.getText().length() > 0));
        assertEquals("You got 50 bonuses", result.getText().toString());
        assertEquals(promo.getResources().getColor(R.color.md_green_500), result.getCurrentTextColor());
        assertEquals(View.GONE, promo.findViewById(R.id.promoField).getVisibility());
        assertEquals(50, LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mBonus, 0);

        // A fresh screen is opened because the first one hid its input field after the success.
        ActivityPromo again = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActivityPromo.class));
        enter(again, "WELCOME50");
        assertToast(again.getString(R.string.promo_is_used));
        enter(again, "SUMMER99");
        assertToast(again.getString(R.string.promo_not_exists));
        assertEquals(View.VISIBLE, again.findViewById(R.id.promoField).getVisibility());
    }

    @Test
    public void promoAnswers() throws Exception {
        SignedIn.service();
        List<String> calls = new ArrayList<>();
        BonusesByPromo query = new BonusesByPromo(new Options(TaxiService.getInstance(), ClientModel.getInstance()), "X",
                new BonusesByPromo.OnPromoTaskListener() {
                    @Override
                    public void onSuccess(String promo) {
                        calls.add("ok " + promo);
                    }

                    @Override
                    public void onFailed(String cause) {
                        calls.add("failed " + cause);
                    }

                    @Override
                    public void onError(ServerFails status) {
                        calls.add(status.name());
                    }
                });
        // The four answers must yield exactly three calls: success for the key spelled
        // promo_succsess, failure with the fail value -3, and SERVER_ERROR. Between them, the
        // answer keyed promo_success and the non-JSON text make a single call.
        query.onParse("{\"promo_succsess\":20}", 200);
        query.onParse("{\"promo_fail\":-3}", 200);
        query.onParse("{\"promo_success\":\"20\"}", 200);
        query.onParse("not json", 200);
        assertEquals("[ok 20, failed -3, SERVER_ERROR]", calls.toString());
    }

    private static void enter(ActivityPromo promo, String code) {
        ((EditText) promo.findViewById(R.id.promoField)).setText(code);
        promo.findViewById(R.id.btnAction).performClick();
    }

    private static void assertToast(String text) {
        assertTrue(Screens.until(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }
}
