/*
 * Drives the bonus screen from the drawer against the local server, and feeds raw answers to the
 * Bonuses query. The first test earns bonuses with two rides, then checks the balance, the limits
 * lines, the history and the invite link the share action sends. The second changes the service's
 * limit values between openings, then resets the server so the client is unknown. The third calls
 * onParse directly and records each listener call in a list. The index of each recorded call
 * therefore proves the order in which the parser reports balance, limits, history and errors.
 */
package org.ta.easy.activity.menu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.instances.Bonus;
import org.ta.easy.queries.api.Bonuses;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18: the bonus balance, limits and history from the map's drawer, and sharing the invite. */
@RunWith(RobolectricTestRunner.class)
public class BonusTest {

    @Test
    public void bonusesFromTheDrawerAndTheInvite() throws Exception {
        String code = SignedIn.client();
        // Each ride adds one history entry, which the screen later shows as +2.95 and +2.80; the
        // balance 5.75 is their sum.
        SignedIn.ride(code, 46.9660, 32.0090, 46.9760, 31.9980);
        SignedIn.ride(code, 46.9721, 31.9901, 46.9660, 32.0090);
        BonusActivity bonus = SignedIn.drawer(SignedIn.map(), R.id.item_bonus);
        TextView balance = bonus.findViewById(R.id.bonus_all);
        // The balance arrives asynchronously, so the text is polled until it is filled before any
        // assertion reads the screen.
        assertTrue(Screens.until(() -> balance.getText().length() > 0));
        assertEquals("5.75", balance.getText().toString());
        assertTrue(Screens.texts(bonus).contains("*You can pay with bonuses from 10.0% of the price\n"
                + "*You can pay at most 50.0% of the price with bonuses\n+\n2.95\n"));
        assertTrue(Screens.texts(bonus).contains("+\n2.80\n"));

        bonus.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = Screens.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is a link to service 1's bonus page on its host, carrying the client's
        // invite promo and the taxi id 1.
        assertEquals("http://taxi1.example/taxi/bonus/?promo=INV1380501234567&id_taxi=1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void limitsTextAndAnUnknownClient() {
        SignedIn.client();
        SignedIn.map();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BonusActivity.class);
        // A max sum of 0 drops the second limits line, leaving only the minimum line.
        LocalServer.setServiceValue(SignedIn.TAXI, "bonus_limits.bonus_use_max_summ", 0);
        assertEquals("*You can pay with bonuses from 10.0% of the price", explain(Screens.open(open)));
        LocalServer.setServiceValue(SignedIn.TAXI, "bonus_limits.bonus_use_max_summ", 50);
        // With max type 0 the test expects no limits line at all; explain returns "" for a hidden
        // view.
        LocalServer.setServiceValue(SignedIn.TAXI, "bonus_limits.bonus_use_max_summ_type", 0);
        assertEquals("", explain(Screens.open(open)));

        // After the reset the server no longer knows the client, so opening the screen must end in
        // the no_bonuses toast instead of a balance.
        LocalServer.reset();
        String none = Screens.open(open).getString(R.string.no_bonuses);
        assertTrue(Screens.until(() -> none.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The limits line the screen shows once the bonuses are in, or "" when it is hidden. */
    private static String explain(BonusActivity bonus) {
        TextView balance = bonus.findViewById(R.id.bonus_all);
        // Waiting for the balance makes sure the answer has reached the screen before the limits
        // line's visibility is read.
        assertTrue(Screens.until(() -> balance.getText().length() > 0));
        TextView explain = bonus.findViewById(R.id.bonus_explain);
        return explain.getVisibility() == View.VISIBLE ? explain.getText().toString() : "";
    }

    @Test
    public void bonusAnswers() throws Exception {
        SignedIn.service();
        List<Object> calls = new ArrayList<>();
        Bonuses query = new Bonuses(new Options(TaxiService.getInstance(), ClientModel.getInstance()),
                new Bonuses.OnBonusBalanceListener() {
                    @Override
                    public void onSuccessHistory(List<Bonus> bonuses) {
                        calls.add(bonuses);
                    }

                    @Override
                    public void onBalance(double balance) {
                        calls.add(balance);
                    }

                    @Override
                    public void onLimits(double min, double max, boolean isPercent) {
                        calls.add(min + "/" + max + "/" + isPercent);
                    }

                    @Override
                    public void onError(ServerFails error) {
                        calls.add(error);
                    }
                });
        // The summ comes as the string "150.5" but is reported as a number. The limits lack a max
        // type, and the test expects max 0.0, not a percent. Of the three history entries the test
        // expects two: the one with operation_type 1 is an accrual; the other has no date, which
        // reads as "".
        query.onParse("{\"summ\":\"150.5\",\"limits\":{\"bonus_use_min_summ\":10,\"bonus_use_max_summ\":150.5},"
                + "\"history\":[{\"operation_type\":1,\"count\":50,\"date_time\":\"2024-05-01 14:30\"},{},{\"count\":\"7\"}]}", 200);
        assertEquals(150.5, calls.get(0));
        assertEquals("10.0/0.0/false", calls.get(1));
        List<Bonus> history = (List<Bonus>) calls.get(2);
        assertEquals(2, history.size());
        assertTrue(history.get(0).isAccrual());
        assertEquals("50", history.get(0).getCount());
        assertEquals("2024-05-01 14:30", history.get(0).getDateTime());
        assertFalse(history.get(1).isAccrual());
        assertEquals("", history.get(1).getDateTime());

        calls.clear();
        // A limits-only answer reports min 0.0 and max 30 as a percent, then an empty history. The
        // next answer, with bonus_summ_fail set, yields ServerFails.NONE through onError and no
        // balance, so the count stays at three.
        query.onParse("{\"limits\":{\"bonus_use_max_summ\":30,\"bonus_use_max_summ_type\":1}}", 200);
        query.onParse("{\"bonus_summ_fail\":\"-1\",\"summ\":\"3\"}", 200);
        assertEquals("0.0/30.0/true", calls.get(0));
        assertTrue(((List<?>) calls.get(1)).isEmpty());
        assertEquals(ServerFails.NONE, calls.get(2));
        assertEquals(3, calls.size());

        // A fail field that is null is no failure.
        query.onParse("{\"bonus_summ_fail\":null,\"summ\":\"3\"}", 200);
        // The null fail field lets the summ "3" through as the fourth call.
        assertEquals(3.0, calls.get(3));
    }
}
