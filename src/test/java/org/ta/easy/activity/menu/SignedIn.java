package org.ta.easy.activity.menu;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.server.LocalServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A client signed up at the Mykolaiv service (id 1) with the prefs the app saves after sign-in,
 * rides finished at the local server, and the map whose drawer opens the menu screens.
 */
final class SignedIn {

    static final int TAXI = 1;
    static final String PHONE = "+380501234567";

    private SignedIn() {
    }

    /** Resets the server, signs the phone up with a profile, and saves what sign-in saves; returns the code. */
    static String client() {
        Screens.device();
        LocalServer.reset();
        Screens.position(46.97, 31.995);
        RuntimeEnvironment.getApplication().getSharedPreferences("settingService", 0).edit().clear().commit();
        String code = Screens.signUp(TAXI, PHONE, true);
        LocalServer.client(TAXI, PHONE).mName = "Olena";
        LocalServer.client(TAXI, PHONE).mPrivacyAgreed = true;
        return code;
    }

    /** The service the app has chosen (Mykolaiv), so that a query goes to the local server. */
    static void service() throws JSONException {
        Screens.device();
        TaxiService.getInstance().changeTaxi(new TaxiService(new JSONObject(
                "{\"ip\":\"taxi1.example\",\"id_taxi\":1,\"ip_http\":\"https://\"}")));
    }

    /** A cash ride along the stops (lat, lng pairs) as the app orders it, finished and rated; returns its id. */
    static int ride(String code, double... stops) throws Exception {
        int id = order(code, 0, stops);
        LocalServer.setOrderStatus(id, 6);
        LocalServer.order(id).mRate = 5;
        return id;
    }

    /** An order along the stops (lat, lng pairs) as the app sends it, with a pay type (0 cash, 1 cashless); returns its id. */
    static int order(String code, int payType, double... stops) throws Exception {
        StringBuilder q = new StringBuilder("command=new_order&pay_type=" + payType + "&car_type=1&id_taxi=" + TAXI
                + "&phone=" + PHONE.replace("+", "%2B") + "&code=" + code);
        for (int i = 0; i < stops.length; i += 2)
            q.append(String.format(Locale.US, "&x[]=%.6f&y[]=%.6f&city[]=Mykolaiv&street[]=Street%d&home[]=%d",
                    stops[i], stops[i + 1], i / 2, i / 2 + 1));
        HttpURLConnection c = (HttpURLConnection) new URL("https://taxi1.example/taxi/client_app/get_taxi_light.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(q.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            while (in.read() >= 0) ;
        }
        return LocalServer.lastOrderId();
    }

    /** Starts the app from its launcher and follows it to the map. */
    static MapAddressPickUp map() {
        return start(MapAddressPickUp.class);
    }

    /** Starts the app from its launcher and follows it to a screen of the class. */
    static <T extends Activity> T start(Class<T> to) {
        T screen = Screens.open(next(to));
        Screens.idle(300);
        return screen;
    }

    /** Starts the app from its launcher and follows it until it asks for a screen of the class; returns that intent. */
    static Intent next(Class<? extends Activity> to) {
        Screens.launch();
        Intent next;
        while ((next = Screens.nextStarted()) != null && !next.getComponent().getClassName().equals(to.getName()))
            Screens.open(next);
        if (next == null) throw new AssertionError("the start did not reach " + to.getSimpleName());
        return next;
    }

    /** Taps a drawer item of the map and follows the screen it opens. */
    static <T extends Activity> T drawer(Activity map, int item) {
        NavigationView navigation = map.findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(item, 0);
        return Screens.follow();
    }

    /** Pulls the list down, as a user refreshing it. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
