/*
 * Each test signs in a client, places an order, gives it status 12 at the server and starts
 * PaymentActivity, with the service's payment_system chosen beforehand. System 1 goes through the
 * drop-in activity, 2 through the PayCard screen and 100 through a bank page in a dialog's web
 * view; 5 is refused. The server answers unpaid until setPaid(true), so each test first sees a
 * refusal and then a success. mPayment and mOrder hold the current screen and order across the
 * helpers and the teardown.
 */
package org.ta.easy.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.braintreepayments.api.dropin.DropInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.server.LocalServer;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: paying for a finished order the server reports unpaid, from the start, with each payment
 * system of the service's settings. Billing answers unpaid; test code alone switches it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private ActivityController<PaymentActivity> mPayment;
    private int mOrder;

    @After
    public void leave() {
        // testNonce is static, so it is cleared here to keep one test's nonce out of the next.
        DropInActivity.testNonce = null;
        if (mPayment != null) mPayment.pause().stop().destroy();
    }

    @Test
    public void braintreeRefusedThenPaidLeadsToTheRating() {
        PaymentActivity pay = unpaid(1);
        String shown = Screens.texts(pay).replace('\u00a0', ' ');
        // Formatted amounts may hold no-break spaces; replacing them lets the plain "59,00 UAH"
        // match.
        assertTrue(shown, shown.contains("Street0 1\nStreet1 2\n") && shown.contains("59,00 UAH"));

        pay.findViewById(R.id.btnAction).performClick();
        // With no test nonce the screen reports payment_false. With a nonce but an unpaid billing
        // answer, it reports payment_failed.
        dropIn(pay);
        assertRefused(pay, R.string.payment_false);
        DropInActivity.testNonce = "nonce-from-the-drop-in";
        pay.findViewById(R.id.btnAction).performClick();
        dropIn(pay);
        assertRefused(pay, R.string.payment_failed);

        LocalServer.setPaid(true);
        pay.findViewById(R.id.btnAction).performClick();
        dropIn(pay);
        assertNext(EvaluateActivity.class);
        assertEquals(pay.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // After the paid answer, the server's order must hold status 6.
        assertEquals(6, LocalServer.order(mOrder).mStatus);
    }

    @Test
    public void paidWithoutARatingDueGoesToTheMap() {
        PaymentActivity pay = unpaid(1);
        // The order already carries a rate, so after payment the screen goes to the map instead of
        // EvaluateActivity.
        LocalServer.order(mOrder).mRate = 4;
        DropInActivity.testNonce = "nonce-from-the-drop-in";
        LocalServer.setPaid(true);
        pay.findViewById(R.id.btnAction).performClick();
        dropIn(pay);
        assertNext(MapAddressPickUp.class);
    }

    @Test
    public void cardPageDeclinedThenStoredAndPaidThenTheStoredCardRefused() throws Exception {
        PaymentActivity pay = unpaid(2);
        pay.findViewById(R.id.btnAction).performClick();
        Intent started = Screens.nextStarted();
        PayCard card = Screens.open(started);
        enterCard(card);
        assertTrue(Screens.until(() -> card.getString(R.string.card_validation_failed).equals(ShadowToast.getTextOfLatestToast())));
        // The refused card leaves the card screen open for another try.
        assertTrue(!card.isFinishing());

        LocalServer.setPaid(true);
        enterCard(card);
        assertTrue(Screens.until(card::isFinishing));
        // The card screen finished itself; its result is handed back to the payment screen by
        // hand, as the system would on return.
        shadowOf(pay).receiveResult(started, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertNext(EvaluateActivity.class);
        // The successful card payment also stored the card on the client at the server.
        assertTrue(LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mCard);

        mPayment.pause().stop().destroy();
        LocalServer.setPaid(false);
        // A second unpaid order for the same client; here the test opens no card screen, and the
        // refusal follows straight after the click.
        pay = unpaidAgain(2);
        pay.findViewById(R.id.btnAction).performClick();
        assertRefused(pay, R.string.payment_failed);
    }

    @Test
    public void bankPageDeclinedThenPaidLeadsToTheRating() throws Exception {
        PaymentActivity pay = unpaid(100);
        // With system 100 the bank page is shown after the start with no click, and the first load
        // is declined.
        assertEquals("Payment declined", bankPage());
        assertTrue(Screens.until(() -> pay.findViewById(R.id.btnAction).isEnabled()));
        // The declined bank payment leaves the order at status 13 and the button enabled for
        // another try.
        assertEquals(13, LocalServer.order(mOrder).mStatus);

        LocalServer.setPaid(true);
        pay.findViewById(R.id.btnAction).performClick();
        assertEquals("Payment accepted", bankPage());
        assertNext(EvaluateActivity.class);
    }

    @Test
    public void anotherPaymentSystemIsNotSupported() {
        PaymentActivity pay = unpaid(5);
        assertRefused(pay, R.string.payment_method_not_supported);
    }

    @Test
    public void onePollerWhileTheScreenIsShownAndNoneWhenItGoes() {
        // Threads alive before the screen exists are subtracted later, so only this screen's
        // pollers count.
        Set<Thread> before = pollers();
        unpaid(1);
        // Two restart cycles must not add pollers: after the wait exactly one remains, and after
        // stop none.
        mPayment.pause().stop().restart().resume();
        mPayment.pause().stop().restart().resume();
        // The 1.7 s of idling gives new threads time to start and stopped ones time to end.
        Screens.idle(1700);
        Set<Thread> polling = pollers();
        polling.removeAll(before);
        assertEquals(1, polling.size());
        mPayment.pause().stop();
        Screens.idle(1700);
        polling = pollers();
        polling.removeAll(before);
        assertEquals(0, polling.size());
    }

    @Test
    public void checksInFlightWhenTheOrderCompletesMoveOnOnce() throws Exception {
        PaymentActivity pay = unpaid(2);
        // The order completes at the server while the screen is still polling.
        LocalServer.setOrderStatus(mOrder, 6);
        // A slow main thread: several status checks are posted before any is answered.
        Thread.sleep(4000);
        // Several checks then see the completed order, yet EvaluateActivity is started once; after
        // another 1.5 s no further activity has been asked for.
        assertNext(EvaluateActivity.class);
        Screens.idle(1500);
        assertNull(shadowOf(pay.getApplication()).getNextStartedActivity());
    }

    /** A signed-in client whose finished cashless order is unpaid, at a service with this payment system; the start leads to payment. */
    private PaymentActivity unpaid(int paymentSystem) {
        SignedIn.client();
        return unpaidAgain(paymentSystem);
    }

    private PaymentActivity unpaidAgain(int paymentSystem) {
        try {
            // Set before the screen starts, so its start already sees this payment system.
            LocalServer.setServiceValue(SignedIn.TAXI, "setup.payment_system", paymentSystem);
            mOrder = SignedIn.order(LocalServer.client(SignedIn.TAXI, SignedIn.PHONE).mCode, 1,
                    46.9721, 31.9901, 46.9660, 32.0090);
            // Status 12 makes this the unpaid order that the start leads to payment for.
            LocalServer.setOrderStatus(mOrder, 12);
        } catch (Exception e) {
            // Setup failures become assertion errors, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
        // The controller is kept in mPayment so tests and teardown can pause, stop and destroy it;
        // the 500 ms idle lets the first server answers reach the screen.
        mPayment = Robolectric.buildActivity(PaymentActivity.class, SignedIn.next(PaymentActivity.class)).setup();
        Screens.idle(500);
        return mPayment.get();
    }

    /** Lets the drop-in the payment screen started run, and hands its result back. */
    private static void dropIn(PaymentActivity pay) {
        // The drop-in has set its result during setup, so the result can be read right after
        // opening.
        Intent started = Screens.nextStarted();
        Activity dropIn = Screens.open(started);
        shadowOf(pay).receiveResult(started, shadowOf(dropIn).getResultCode(), shadowOf(dropIn).getResultIntent());
    }

    private static void assertRefused(PaymentActivity pay, int text) {
        assertTrue(Screens.until(() -> pay.getString(text).equals(ShadowToast.getTextOfLatestToast())));
        // A refusal must both show the toast and leave the action button enabled again.
        assertTrue(Screens.until(() -> pay.findViewById(R.id.btnAction).isEnabled()));
    }

    private static void assertNext(Class<? extends Activity> screen) {
        Intent next = Screens.nextStarted();
        // Compares class names because the started intent names its component by class name.
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private static void enterCard(PayCard card) {
        ((EditText) card.findViewById(R.id.card_number)).setText("4580 0000 0000 0000");
        ((EditText) card.findViewById(R.id.card_expiry)).setText("12/30");
        ((EditText) card.findViewById(R.id.card_cvv)).setText("123");
        ((EditText) card.findViewById(R.id.card_holder_id)).setText("000000018");
        card.findViewById(R.id.btnAction).performClick();
    }

    /** Loads the bank page the payment screen shows, as its web view would; returns its heading. */
    private static String bankPage() throws Exception {
        // The bank page sits in an alert dialog; the test waits for the dialog, takes its web
        // view, then dismisses it.
        assertTrue(Screens.until(() -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()));
        WebView web = webView(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView());
        ShadowAlertDialog.getLatestDialog().dismiss();
        // The url the web view was asked to load is fetched directly from the local server. The \A
        // delimiter reads the whole body as one token, and the text between the h1 tags is
        // returned.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            return new Scanner(in).useDelimiter("\\A").next().replaceAll(".*<h1>(.*)</h1>.*", "$1");
        }
    }

    private static WebView webView(View view) {
        // Depth-first search: the first web view found wins, and null comes back when the tree has
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = webView(((ViewGroup) view).getChildAt(i));
                if (web != null) return web;
            }
        return null;
    }

    /** The payment screen's status polling threads now alive. */
    private static Set<Thread> pollers() {
        Set<Thread> found = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("org.ta.easy.visa.PresenterPaymentActivity")) found.add(t);
        return found;
    }
}
