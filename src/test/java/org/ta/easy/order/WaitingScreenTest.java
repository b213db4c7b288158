/*
 * Follows an order from the waiting screen to the end of the ride. placeOrder returns a Waiting
 * that holds the screen controller, the status service controller and the order id. Tests set the
 * order's status on the local server and then poll with Screens.until until the screen, the
 * foreground notification or the next started activity reflects it. Most tests end by pausing,
 * stopping and destroying the screen controller, so its timers do not run into the next test. The
 * last two tests check that polling stops with the service, and that ManageTimer stops and
 * restarts. cancel, notification and photo read the cancel dialog, the service's notification text
 * and the request Glide was given.
 */
package org.ta.easy.order;

import android.app.Activity;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.instances.Order;
import org.ta.easy.server.LocalServer;
import org.ta.easy.utils.ManageTimer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.ta.easy.order.OrderJobsTest.orderScreen;
import static org.ta.easy.order.OrderJobsTest.placeOrder;
import static org.ta.easy.order.OrderJobsTest.signIn;

/**
 * The waiting screen's rules (J15) and the end of the ride (J16): cancelling, calling the driver,
 * the car's and driver's photos, the notification while the app is in the background, an unpaid
 * ride handed to payment, and ratings the app or the server refuses. The server holds the order
 * in the status a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class WaitingScreenTest {

    @Before
    public void setUp() {
        Screens.device();
        LocalServer.reset();
        // With advance off, the server holds each order in the status the test sets.
        // statusPollsEndWithTheService turns advance back on so that it can detect a stray poll.
        LocalServer.setAdvance(false);
    }

    @Test
    public void cancelIsRefusedOnceTheRideBeganAndTakenBefore() {
        OrderJobsTest.Waiting waiting = placeOrder(orderScreen(signIn()));
        Activity screen = waiting.mScreen.get();
        // The screen shows status 3 as "Your car is waiting for you", the state in which
        // cancelling is still allowed.
        LocalServer.setOrderStatus(waiting.mId, 3);
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("Your car is waiting for you")));

        // The passenger got in just before the tap: the server keeps the order.
        LocalServer.setOrderStatus(waiting.mId, 5);
        cancel(screen);
        assertTrue(Screens.until(() -> "The order could not be cancelled".equals(
                String.valueOf(ShadowToast.getTextOfLatestToast()))));
        // The order is still at status 5, so the refused cancel left the server's record as it
        // was.
        assertEquals(5, LocalServer.order(waiting.mId).mStatus);

        LocalServer.setOrderStatus(waiting.mId, 3);
        // Waiting until cancel is enabled again makes sure the screen has taken in status 3 before
        // the second attempt.
        assertTrue(Screens.until(() -> screen.findViewById(R.id.cancel).isEnabled()));
        cancel(screen);
        Intent next = Screens.nextStarted();
        // An accepted cancel puts the order at status 11, starts MapAddressPickUp and finishes the
        // waiting screen.
        assertEquals(11, LocalServer.order(waiting.mId).mStatus);
        assertEquals(MapAddressPickUp.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        waiting.mScreen.pause().stop().destroy();
        // Gone, the screen no longer flips the driver's photo.
        View front = ((ViewGroup) screen.findViewById(R.id.driver_image)).getChildAt(0);
        Screens.idle(100);
        // The visibility of the photo's front side is sampled after 100 ms and again 4700 ms
        // later. The two samples must match, so no flip ran after destroy.
        int side = front.getVisibility();
        Screens.idle(4700);
        assertEquals(side, front.getVisibility());
    }

    @Test
    public void driverIsCalledAndTheirPhotosShown() throws Exception {
        OrderJobsTest.Waiting waiting = placeOrder(orderScreen(signIn()));
        Activity screen = waiting.mScreen.get();
        // A dialog over the screen (say, the call permission) pauses it; resumed, it follows the order again.
        waiting.mScreen.pause().resume();
        // Status 2 is the first status in this test that makes the call button visible.
        LocalServer.setOrderStatus(waiting.mId, 2);
        assertTrue(Screens.until(() -> screen.findViewById(R.id.callImage01).getVisibility() == View.VISIBLE));
        // Only the URL path is compared, so the host of the chosen taxi service does not affect
        // the check.
        assertEquals("/img/car11.png", photo(screen, R.id.photo_car));
        assertEquals("/img/driver11.png", photo(screen, R.id.photo_driver));

        screen.findViewById(R.id.callImage01).performClick();
        AlertDialog phones = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists three phone numbers. Picking the first one starts an ACTION_CALL intent
        // with that number.
        assertEquals(3, phones.getListView().getAdapter().getCount());
        shadowOf(phones.getListView()).performItemClick(0);
        Intent call = Screens.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+380501110011", call.getDataString());
        LocalServer.setOrderStatus(waiting.mId, 11);
        // Status 11 makes the screen finish by itself. The test waits for that before destroying
        // the controller.
        Screens.until(() -> screen.isFinishing());
        waiting.mScreen.pause().stop().destroy();
    }

    @Test
    public void inTheBackgroundTheNotificationFollowsTheOrderAndBringsTheScreenBack() {
        // A copy-on-write list lets the create listener add players while the later check streams
        // over them.
        List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
        // Every media source reports a 100 ms length, so a player can play to its end once the
        // looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        OrderJobsTest.Waiting waiting = placeOrder(orderScreen(signIn()));
        Activity screen = waiting.mScreen.get();
        // The service has polled the searching status once its sound is made.
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("Searching for a car") && !sounds.isEmpty()));
        // Pause and stop put the screen in the background without destroying it. The status
        // service goes on polling and now speaks through its notification.
        waiting.mScreen.pause().stop();

        LocalServer.setOrderStatus(waiting.mId, 2);
        assertTrue(Screens.until(() -> "The car is on the way".equals(notification(waiting))));
        // Each status sound's player is released once it has played.
        assertTrue(Screens.until(() -> {
            // Each poll advances the main looper by 100 ms, just enough for a 100 ms sound to
            // complete. Two players are expected: one for searching and one for status 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return sounds.size() == 2 && sounds.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END);
        }));
        // The notification's content intent carries the whole order under "THIS_IS_WHOLE_ORDER".
        // Delivering it again brings the same screen back.
        Intent open = shadowOf(shadowOf(waiting.mService.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(waiting.mId, ((Order) open.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder());

        // The existing screen gets the intent through newIntent and then comes to the foreground.
        // Its texts joined together must show the status, the time and the driver.
        waiting.mScreen.newIntent(open).restart().resume();
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("The car is on the way\n1 min\nIvan")));
        LocalServer.setOrderStatus(waiting.mId, 11);
        Screens.until(() -> screen.isFinishing());
        waiting.mScreen.pause().stop().destroy();
    }

    @Test
    public void unpaidRideIsHandedToPayment() {
        OrderActivity order = orderScreen(signIn());
        // Cashless payment is picked before ordering, and the test waits for the recalculation it
        // starts to finish.
        order.findViewById(R.id.pay_cashless).performClick();
        Screens.idle(100);
        assertTrue(Screens.until(() -> order.findViewById(R.id.progress).getVisibility() == View.GONE));
        OrderJobsTest.Waiting waiting = placeOrder(order);
        // Status 12 makes the screen start PaymentActivity and put the order under "ORDER_UNPAID".
        // Its actual price must equal the price the server holds.
        LocalServer.setOrderStatus(waiting.mId, 12);

        Intent next = Screens.nextStarted();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        Order unpaid = next.getParcelableExtra("ORDER_UNPAID");
        assertEquals(waiting.mId, unpaid.getIdOrder());
        assertEquals(LocalServer.order(waiting.mId).mPrice, unpaid.getPriceFact(), 1e-9);
        waiting.mScreen.pause().stop().destroy();
    }

    @Test
    public void ratingWithoutStarsIsRefused() {
        OrderJobsTest.Waiting waiting = placeOrder(orderScreen(signIn()));
        // Status 6 leads to EvaluateActivity, which Screens.follow returns once it has started.
        LocalServer.setOrderStatus(waiting.mId, 6);
        EvaluateActivity rating = Screens.follow();
        waiting.mScreen.pause().stop().destroy();

        // With neither a comment nor stars, the screen asks for a comment first.
        OrderJobsTest.send(rating);
        assertEquals("Leave a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) rating.findViewById(R.id.comment)).setText("No stars");
        OrderJobsTest.send(rating);
        String refused = rating.getString(R.string.invalid_evaluation);
        // With a comment but zero stars, the invalid_evaluation toast appears and no activity
        // starts.
        assertTrue(Screens.until(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        Screens.idle(200);
        assertEquals(null, shadowOf(Screens.device()).getNextStartedActivity());
        // The rating stays at -1 on the server, so nothing was recorded.
        assertEquals(-1, LocalServer.order(waiting.mId).mRate);
    }

    /** A status service the system destroys (stopService, low memory) stops asking the server. */
    @Test
    public void statusPollsEndWithTheService() {
        OrderJobsTest.Waiting waiting = placeOrder(orderScreen(signIn()));
        Activity screen = waiting.mScreen.get();
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("Searching for a car")));
        waiting.mScreen.pause().stop().destroy();
        // Both the screen and the service are destroyed, so nothing that polls the status is left.
        waiting.mService.destroy();
        Screens.idle(200);

        LocalServer.setOrderStatus(waiting.mId, 1);
        // With advance on, a poll would move the order on. The status still being 1 after 3500 ms
        // shows that no poll reached the server.
        LocalServer.setAdvance(true);
        Screens.idle(3500);
        assertEquals(1, LocalServer.order(waiting.mId).mStatus);
    }

    /** The status timer: a paused one stops, its thread ends, and it starts again after its run. */
    @Test
    public void statusTimerStopsWhenPausedAndRunsAgain() throws Exception {
        // The counter and the thread slot are written from the timer's thread and read here. That
        // is why the code uses an AtomicInteger and a one-element array that the anonymous class
        // can capture.
        final AtomicInteger ticks = new AtomicInteger();
        final Thread[] worker = new Thread[1];
        // checkThis always returns true, so every tick of the 10-period timer runs doThis.
        ManageTimer timer = new ManageTimer(new Handler(Looper.getMainLooper()), 10) {
            @Override
            public boolean checkThis() { return true; }

            @Override
            public void doThis(Handler handler) {
                // doThis records the thread it runs on, so that the test can join that thread
                // after stopping the timer.
                worker[0] = Thread.currentThread();
                ticks.incrementAndGet();
            }
        };
        timer.onStart();
        assertTrue(Screens.until(() -> ticks.get() > 0));
        timer.onPause();
        Screens.idle(50);
        timer.onStop();
        // If the worker is no longer alive within 2000 ms of onStop, the timer's thread really
        // ended and did not just skip its ticks.
        worker[0].join(2000);
        assertFalse(worker[0].isAlive());

        int before = ticks.get();
        // Counting from the old total proves that the restarted timer ticks again.
        timer.onStart();
        assertTrue(Screens.until(() -> ticks.get() > before));
        timer.onStop();
    }

    private static void cancel(Activity screen) {
        screen.findViewById(R.id.cancel).performClick();
        // The cancel confirmation is the framework AlertDialog, not the support one, so the cast
        // uses the android.app type.
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String notification(OrderJobsTest.Waiting waiting) {
        Notification n = shadowOf(waiting.mService.get()).getLastForegroundNotification();
        // Before the service posts a foreground notification this returns null. Screens.until
        // compares with equals, so null just keeps the wait going.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The server path of the picture Glide was asked to load into the view. */
    private static String photo(Activity screen, int id) throws Exception {
        // The view's tag holds the request Glide made for it. Reflection reads the request's
        // private "model" field, and only the path of that URL is returned.
        Object request = screen.findViewById(id).getTag();
        java.lang.reflect.Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return android.net.Uri.parse(String.valueOf(model.get(request))).getPath();
    }
}
