/*
 * Drives the order screen under Robolectric against the local server: each test signs in, opens
 * the screen through the OrderJobsTest helpers, acts on its views and dialogs, and then checks
 * either the texts shown or the order the local server received. setUp resets the device and the
 * server before each test, so figures such as the 120-bonus balance and the 40.00 UAH price start
 * out the same every time. pickTime, pages, collect, click and button wrap the date, time and
 * tariff dialogs. Each of them idles the main looper after its click, because the screen answers
 * asynchronously and a dialog appears only after that.
 */
package org.ta.easy.order;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.server.LocalServer;
import org.ta.easy.server.TaxiApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.ta.easy.order.OrderJobsTest.orderScreen;
import static org.ta.easy.order.OrderJobsTest.signIn;
import static org.ta.easy.order.OrderJobsTest.text;

/**
 * The order screen's rules (J13): the price and bonus figures of the calculation, a failed
 * calculation, the pre-order window, the tariff and services dialog, the proposed price and the
 * payment type as the new order carries them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderScreenTest {

    @Before
    public void setUp() {
        Screens.device();
        // Resetting here keeps the orders and service values one test changed, such as the cleared
        // "tarif", from leaking into the next test.
        LocalServer.reset();
    }

    @Test
    public void calculationShowsPriceAndBonusesAndRecoversFromAFailure() {
        OrderActivity order = orderScreen(signIn());
        // 120 bonuses on the account; a trip may use from 10 up to half its price of 40.
        assertEquals("Balance 120.00, usable from 10.00 to 20.00, this trip 20.00", text(order, R.id.bonus_info));
        assertEquals("40.00 UAH", text(order, R.id.cost));
        assertEquals("0.0 km", text(order, R.id.distance));

        // Clearing service 1's "tarif" value makes the next calculation fail. Toggling use_bonus
        // forces a recalculation, which then ends in the "Server error" toast.
        LocalServer.setServiceValue(1, "tarif", null);
        order.findViewById(R.id.use_bonus).performClick();
        Screens.until(() -> "Server error".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Server error", ShadowToast.getTextOfLatestToast());
        // The hidden progress view shows that the screen recovered from the failure instead of
        // staying in its loading state.
        assertEquals(View.GONE, order.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void preOrderTimeMustBeAQuarterOfAnHourToAWeekAhead() {
        OrderActivity order = orderScreen(signIn());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 10:00 lies inside the allowed window, so the field keeps the pick.
        pickTime(order, tomorrow, 10, 0);
        // The screen shows the day as dd.MM.yyyy, while the server gets yyyy-MM-dd later on.
        // Calendar.MONTH counts from 0, so the +1 turns January's 0 into "01".
        String day = String.format(Locale.US, "%02d.%02d.%04d", tomorrow.get(Calendar.DAY_OF_MONTH),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.YEAR));
        assertEquals(day + " 10:00", text(order, R.id.pre_order_time));

        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        // Five minutes ahead is less than a quarter of an hour, so the field falls back to "Now"
        // and drops the earlier pick.
        pickTime(order, soon, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        assertEquals("Now", text(order, R.id.pre_order_time));

        Calendar nextWeek = Calendar.getInstance();
        // Eight days ahead is past the one-week limit. The screen shows the refusal toast and
        // leaves the field at "Now".
        nextWeek.add(Calendar.DAY_OF_MONTH, 8);
        pickTime(order, nextWeek, 10, 0);
        assertEquals("This trip is not supported", ShadowToast.getTextOfLatestToast());
        assertEquals("Now", text(order, R.id.pre_order_time));

        // The valid time is picked again before ordering, because the refused pick left the field
        // at "Now".
        pickTime(order, tomorrow, 10, 0);
        order.findViewById(R.id.btnAction).performClick();
        assertNotNull(Screens.nextStarted());
        String sent = String.format(Locale.US, "%04d-%02d-%02d 10:00", tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        // mAdvanced holds the pre-order time exactly as the server received it.
        assertEquals(sent, LocalServer.order(LocalServer.lastOrderId()).mAdvanced);
    }

    @Test
    public void tariffServicesProposedPriceAndCardGoWithTheOrder() {
        OrderActivity order = orderScreen(signIn());
        order.findViewById(R.id.tariff).performClick();
        // collect walks the views depth-first, so index 0 is the tariff list and index 1 is the
        // services list. Clicking tariff position 1 picks Comfort, and services position 0 ticks
        // the child seat.
        List<RecyclerView> pages = pages();
        click(pages.get(0), 1);
        click(pages.get(1), 0);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Comfort", text(order, R.id.tariff));
        // Comfort's 60 and a child seat's 20.
        assertTrue(Screens.until(() -> text(order, R.id.cost).equals("80.00 UAH")));

        // Unticked, then cancelled: the child seat stays.
        order.findViewById(R.id.tariff).performClick();
        click(pages().get(1), 0);
        button(DialogInterface.BUTTON_NEGATIVE);

        // Switching to card payment starts a recalculation. The test waits for its progress view
        // to hide before touching the price.
        order.findViewById(R.id.pay_card).performClick();
        Screens.idle(300);
        assertTrue(Screens.until(() -> order.findViewById(R.id.progress).getVisibility() == View.GONE));
        // One tap on plus raises the proposed price from 80 to 85, as the final check on mPrice
        // shows.
        order.findViewById(R.id.plus).performClick();
        // A device in Arabic writes its own digits; the price goes with Latin ones.
        Locale.setDefault(Locale.forLanguageTag("ar-IL"));
        order.findViewById(R.id.btnAction).performClick();
        // The US locale comes back right after the tap, so the rest of this test and later tests
        // format numbers as before.
        Locale.setDefault(Locale.US);
        assertNotNull(Screens.nextStarted());

        TaxiApi.Order sent = LocalServer.order(LocalServer.lastOrderId());
        // Comfort goes as car type "2". The child seat is still in mAddTariffs as [1], because the
        // cancelled untick changed nothing. Card payment goes as pay type 2.
        assertEquals("2", sent.mCarType);
        assertEquals("[1]", sent.mAddTariffs.toString());
        assertEquals(2, sent.mPayType);
        assertEquals(85.0, sent.mPrice, 1e-9);
    }

    /** The pre-order field: a date, then a time, as the two pickers hand them over. */
    private static void pickTime(OrderActivity order, Calendar date, int hour, int minute) {
        // A click on the field opens the date picker first. Only after its positive button does
        // the time picker replace it as the latest dialog, which is why the test idles before
        // reading it.
        order.findViewById(R.id.pre_order_time).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(50);
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        // A new time can start a recalculation, so pickTime returns only once the progress view is
        // hidden again.
        Screens.until(() -> order.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** The tariff and service lists of the open tariffs dialog, once the system has laid it out. */
    private static List<RecyclerView> pages() {
        // The idle lets the dialog lay out its lists. Until then RecyclerView has no view holders,
        // and findViewHolderForAdapterPosition returns null.
        Screens.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        List<RecyclerView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View view, List<RecyclerView> found) {
        // The walk stops at a RecyclerView and does not descend into its rows. The order of the
        // list follows the order of the children.
        if (view instanceof RecyclerView) found.add((RecyclerView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }

    private static void click(RecyclerView list, int position) {
        // Only a row that has been laid out has a holder. A position off screen would give null
        // here and throw.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Screens.idle(100);
    }
}
