/*
 * Runs the whole order path end to end under Robolectric against the in-process LocalServer:
 * sign-in to the map, the order screen, stops, car choice, the waiting screen and the rating. The
 * static helpers form a chain that other order tests reuse: signIn, then orderScreen, then
 * addStop, then placeOrder. Each helper takes the screen its click started, via
 * Screens.nextStarted or Screens.follow, and hands it to the next. These steps share state in the
 * Order singleton and in LocalServer, so setUp resets the server before each test and signIn
 * clears the order.
 */
package org.ta.easy.order;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.ChoiceCar;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.activity.SwitchMapOrderWaiting;
import org.ta.easy.instances.Order;
import org.ta.easy.server.LocalServer;
import org.ta.easy.server.TaxiApi;
import org.ta.easy.service.StatusObserver;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13–J16 from the start: a signed-up client of the Mykolaiv service opens the app, picks up at
 * the map's address and goes on to the order screen, the car choice, the waiting screen and the
 * rating. The helpers here are shared by the other order tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * The client's phone, used both to sign up and to look up that client's record on LocalServer.
     */
    static final String PHONE = "+380501234567";
    /** Velyka Morska Street 5 and City Center Mall of the gazetteer. */
    static final LatLng HOME = new LatLng(46.9721, 31.9901), MALL = new LatLng(46.9722, 32.0049);

    @Before
    public void setUp() {
        // The server is reset after the device is prepared, so no test sees another test's orders,
        // clients or statuses.
        Screens.device();
        LocalServer.reset();
    }

    @Test
    public void j13OrderConfirmationSendsTheRouteAndOpensTheWaitingScreen() {
        OrderActivity order = orderScreen(signIn());
        addStop(order, MALL);
        assertTrue(Screens.texts(order).contains("City Center Mall"));
        assertEquals("54.00 UAH", text(order, R.id.cost));
        ((EditText) order.findViewById(R.id.comment)).setText("Two bags");

        order.findViewById(R.id.btnAction).performClick();
        // nextStarted returns the intent the click asked to start. The waiting screen itself is
        // not launched here.
        Intent next = Screens.nextStarted();

        TaxiApi.Order sent = LocalServer.order(LocalServer.lastOrderId());
        // The route has two points: the pick-up from the map and the added stop. That is why index
        // 1 holds the mall.
        assertEquals(2, sent.mRoute.size());
        assertEquals(MALL.longitude, sent.mRoute.get(1).mLng, 1e-6);
        assertEquals("Two bags", sent.mMessage);
        assertEquals("1", sent.mCarType);
        assertEquals(SwitchMapOrderWaiting.class.getName(), next.getComponent().getClassName());
        // The started screen receives the whole Order as a parcelable under "THIS_IS_WHOLE_ORDER",
        // and its id must match the one the server stored.
        assertEquals(sent.mId, ((Order) next.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder());
    }

    @Test
    public void j14ChosenCarGoesBackToTheOrderAndComesForIt() throws Exception {
        LocalServer.setCarPhotos(14, false);
        OrderActivity order = orderScreen(signIn());
        order.findViewById(R.id.choose_car).performClick();
        Intent choice = Screens.nextStarted();
        // The car-choice screen is built from the very intent the order screen started. setup
        // drives it through create, start and resume.
        ActivityController<ChoiceCar> controller = Robolectric.buildActivity(ChoiceCar.class, choice).setup();
        final RecyclerView cars = controller.get().findViewById(R.id.cars);
        assertTrue(Screens.until(() -> cars.getAdapter().getItemCount() == 3));
        // Paused and resumed, the screen still asks for cars with one thread.
        controller.pause().resume();
        Screens.idle(5500);
        assertEquals(1, carPollers());
        // Another client takes Ivan's car: Petro's, without pictures, moves up into Oleh's row.
        otherOrder(HOME);
        assertTrue(Screens.until(() -> cars.getAdapter().getItemCount() == 2));
        ImageView photo = cars.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo_car);
        // A row without a picture has no tag on its image and shows the title_car_taxi_list
        // drawable instead.
        assertNull(photo.getTag());
        assertEquals(R.drawable.title_car_taxi_list, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // The nearest free car of the tariff now: Oleh's Toyota.
        cars.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Oleh", ((TextView) dialog.findViewById(R.id.driver)).getText().toString());
        // The card is taken before Continue dismisses the dialog, so it can still be watched
        // afterwards.
        ViewGroup card = dialog.findViewById(R.id.flip_view);
        dialog.findViewById(R.id.btnContinue).performClick();
        assertTrue(controller.get().isFinishing());
        // The driver's card no longer flips once its dialog is gone.
        Screens.idle(100);
        // The first child's visibility is sampled every 20 ms for 4.7 s and each change is
        // counted. Any flip after the dialog is gone would make the count non-zero.
        int flips = 0, side = card.getChildAt(0).getVisibility();
        for (long end = System.currentTimeMillis() + 4700; System.currentTimeMillis() < end; Screens.idle(20)) {
            if (card.getChildAt(0).getVisibility() != side) flips++;
            side = card.getChildAt(0).getVisibility();
        }
        assertEquals(0, flips);
        // Robolectric does not pass results between separate controllers, so the car screen's
        // result code and intent are delivered to the order screen by hand.
        shadowOf(order).receiveResult(choice, shadowOf(controller.get()).getResultCode(),
                shadowOf(controller.get()).getResultIntent());
        controller.pause().stop().destroy();
        assertEquals("Car 12 chosen", text(order, R.id.choose_car));

        order.findViewById(R.id.btnAction).performClick();
        assertNotNull(Screens.nextStarted());
        // The order the server stored carries the chosen car's id.
        assertEquals(12, LocalServer.order(LocalServer.lastOrderId()).mIdCar);
    }

    @Test
    public void j15WaitingScreenFollowsTheOrderToTheRating() {
        OrderActivity order = orderScreen(signIn());
        addStop(order, MALL);
        Waiting waiting = placeOrder(order);
        final Activity screen = waiting.mScreen.get();
        assertTrue(Screens.texts(screen).contains("Searching for a car"));
        // Each status text is awaited in turn, so a screen that skipped or reordered a stage would
        // fail at that step.
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("The order is in process")));
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("The car is on the way")));
        String shown = Screens.texts(screen);
        assertTrue(shown, shown.contains("Ivan\nSkoda Octavia\nwhite\nBE1234AA"));
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("Your car is waiting for you")));
        assertTrue(Screens.until(() -> Screens.texts(screen).contains("Have a nice trip!")));
        // Once the trip has begun, cancelling is no longer offered.
        assertFalse(screen.findViewById(R.id.cancel).isEnabled());
        Intent next = Screens.nextStarted();
        assertEquals(EvaluateActivity.class.getName(), next.getComponent().getClassName());
        // The rating screen is told which order to rate through its bundle key; 0 is the default
        // if the key is missing.
        assertEquals(waiting.mId, next.getIntExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, 0));
        waiting.mScreen.pause().stop().destroy();
    }

    @Test
    public void j16RatingIsSentForTheFinishedRide() {
        Waiting waiting = placeOrder(orderScreen(signIn()));
        // The order is moved on the server straight to a status after which the app opens the
        // rating screen, which follow then returns.
        LocalServer.setOrderStatus(waiting.mId, 6);
        EvaluateActivity rating = Screens.follow();
        waiting.mScreen.pause().stop().destroy();
        assertTrue(Screens.until(() -> text(rating, R.id.ride_car).equals("Skoda Octavia white BE1234AA")));

        ((ViewGroup) rating.findViewById(R.id.evaluate)).getChildAt(4).performClick();
        ((EditText) rating.findViewById(R.id.comment)).setText("Quick and polite");
        send(rating);
        Intent next = Screens.nextStarted();

        assertEquals(MapAddressPickUp.class.getName(), next.getComponent().getClassName());
        assertEquals(5, LocalServer.order(waiting.mId).mRate);
        assertEquals("Quick and polite", LocalServer.order(waiting.mId).mComment);
    }

    // ------------------------------------------------------------------ shared steps

    /** The waiting screen with its controller, and the order id the server gave. */
    static final class Waiting {
        /**
         * The waiting screen's controller, kept so tests can read it and tear it down.
         */
        ActivityController<SwitchMapOrderWaiting> mScreen;
        /**
         * The status service, created before the order is placed.
         */
        ServiceController<StatusObserver> mService;
        /**
         * The id LocalServer gave the new order.
         */
        int mId;
    }

    /** A signed-up client with a complete profile starts the app at home; the map shows its address. */
    static MapAddressPickUp signIn() {
        Screens.device();
        // The Order singleton outlives tests, so it is cleared before the client signs up.
        Order.getInstance().cleanAll();
        Screens.signUp(1, PHONE, true);
        // The name, last name, email and bonus are set on the server's record, so that the
        // client's profile counts as complete.
        TaxiApi.Client client = LocalServer.client(1, PHONE);
        client.mName = "Olena";
        client.mLastName = "Koval";
        client.mEmail = "olena@example.com";
        client.mBonus = 120;
        // The position is set before launch, so the map opens at HOME and geocodes that address.
        Screens.position(HOME.latitude, HOME.longitude);
        Activity screen = Screens.launch();
        while (!(screen instanceof MapAddressPickUp)) screen = Screens.follow();
        // The map is ready only once the geocoded pick-up address is held as the order's temporary
        // address.
        assertTrue(Screens.until(() -> Order.getInstance().getTemp() != null));
        return (MapAddressPickUp) screen;
    }

    /** "Pick up" on the map, through the address-details dialog, to the order screen. */
    static OrderActivity orderScreen(MapAddressPickUp map) {
        map.findViewById(R.id.btnAction).performClick();
        confirmDialog();
        OrderActivity order = Screens.follow();
        // The order screen is still loading until its progress view is gone.
        assertTrue(Screens.until(() -> order.findViewById(R.id.progress).getVisibility() == View.GONE));
        return order;
    }

    /** "Add a stop": the edit map at the place, its address saved back into the order screen. */
    static void addStop(OrderActivity order, final LatLng place) {
        order.findViewById(R.id.add_point).performClick();
        Intent intent = Screens.nextStarted();
        // The edit map is opened from the intent the order screen started. After idling 100 ms,
        // its map fragment is looked up by id.
        Activity editScreen = Screens.open(intent);
        Screens.idle(100);
        SupportMapFragment map = (SupportMapFragment) ((FragmentActivity) editScreen)
                .getSupportFragmentManager().findFragmentById(R.id.map);
        // Moving the camera to the place at zoom 17 makes the screen geocode the new centre.
        map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(place, 17, 0, 0))));
        // Stops are counted before the result returns, so exactly one added stop can be checked.
        int stops = order.getOrder().getRoad().size();
        // The address found there, wherever the geocoder puts its point.
        assertTrue(Screens.until(() -> Order.getInstance().getTemp() != null
                && Math.abs(Order.getInstance().getTemp().getLongitude() - place.longitude) < 0.001
                && Math.abs(Order.getInstance().getTemp().getLatitude() - place.latitude) < 0.001));
        editScreen.findViewById(R.id.btnAction).performClick();
        confirmDialog();
        // As with the car choice, the edit screen's result must be delivered to the order screen
        // by hand.
        shadowOf(order).receiveResult(intent, shadowOf(editScreen).getResultCode(), shadowOf(editScreen).getResultIntent());
        assertEquals(stops + 1, order.getOrder().getRoad().size());
        assertTrue(Screens.until(() -> order.findViewById(R.id.progress).getVisibility() == View.GONE));
    }

    /** "Order" on the order screen; the waiting screen opens with its service created and bound, as the system would. */
    static Waiting placeOrder(OrderActivity order) {
        Waiting waiting = new Waiting();
        // The service is created and its binder registered before the click, so the waiting
        // screen's bind finds it.
        waiting.mService = statusService();
        order.findViewById(R.id.btnAction).performClick();
        // The system hands the screen a parcelled copy of the intent, and so of its order.
        Parcel parcel = Parcel.obtain();
        Screens.nextStarted().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        waiting.mId = LocalServer.lastOrderId();
        waiting.mScreen = Robolectric.buildActivity(SwitchMapOrderWaiting.class, intent).setup();
        // Robolectric records the service start the screen requested. It is replayed here as start
        // id 1 with no flags.
        Intent start = shadowOf(Screens.device()).getNextStartedService();
        assertEquals(StatusObserver.class.getName(), start.getComponent().getClassName());
        waiting.mService.withIntent(start).startCommand(0, 1);
        return waiting;
    }

    /** The status service, created as the system does for the first start or bind. */
    static ServiceController<StatusObserver> statusService() {
        Application app = Screens.device();
        // Only create runs here. The binder from onBind is then registered, so that bindService to
        // StatusObserver connects to this instance.
        ServiceController<StatusObserver> service = Robolectric.buildService(StatusObserver.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StatusObserver.class),
                service.get().onBind(null));
        return service;
    }

    /** "Continue" in the address-details dialog, when the service asks for one. */
    static void confirmDialog() {
        // The dialog is shown only when the service asks for it, so when there is none the null
        // and visibility checks make this a no-op.
        Screens.idle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnContinue) != null)
            dialog.findViewById(R.id.btnContinue).performClick();
    }

    /** Another client's order from the place, taken by the nearest free car. */
    static void otherOrder(LatLng from) throws Exception {
        // A second phone is signed up, and the code it returns authenticates the request.
        String phone = "+380507654321", code = LocalServer.signUp(1, phone);
        // Locale.US makes %f write a decimal point. Each x, y and street triple adds one route
        // point, the first at from and the second at the mall, with x as latitude and y as
        // longitude.
        String url = String.format(Locale.US, "https://taxi1.example/taxi/client_app/get_taxi_light.php?command=new_order"
                + "&id_taxi=1&phone=%s&code=%s&car_type=1&pay_type=0&x=%f&y=%f&street=Here&x=%f&y=%f&street=There",
                URLEncoder.encode(phone, "UTF-8"), code, from.latitude, from.longitude, MALL.latitude, MALL.longitude);
        // The whole response is read so the server completes the request before its status is
        // changed.
        try (InputStream in = new URL(url).openStream()) {
            while (in.read() >= 0) ;
        }
        LocalServer.setOrderStatus(LocalServer.lastOrderId(), 1);
    }

    /** The rating screen's "Send" button, under the comment. */
    static void send(EvaluateActivity rating) {
        // The form has no id of its own, so the button is found as the last child of the comment
        // field's parent.
        ViewGroup form = (ViewGroup) rating.findViewById(R.id.comment).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /** The car choice's polling threads now alive. */
    private static int carPollers() {
        int count = 0;
        // The inner loop stops at a thread's first matching frame, so each thread is counted once
        // however many such frames it holds.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(ChoiceCar.class.getName() + "$")) {
                    count++;
                    break;
                }
        return count;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
