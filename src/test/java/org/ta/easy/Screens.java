package org.ta.easy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.ta.easy.activity.Preloader;
import org.ta.easy.server.LocalServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user and the device do around the app under Robolectric: the local server, the
 * permissions a user allows, the position, waiting while the server answers, and following the
 * screens the app opens.
 */
public final class Screens {

    /** The hosts the local server's taxi list gives services 1, 2 and 3. */
    public static final String[] HOSTS = {"", "taxi1.example", "taxi2.example", "taxi3.example"};

    private Screens() {
    }

    /** Starts the local server (once per JVM) and grants what the manifest asks for, as a user tapping Allow. */
    public static Application device() {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_SMS);
        return app;
    }

    /** Signs the phone up at the service; with saveService the app also kept that service, as after a sign-in. */
    public static String signUp(int idTaxi, String phone, boolean saveService) {
        String code = LocalServer.signUp(idTaxi, phone);
        SharedPreferences.Editor edit = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settingService", Context.MODE_PRIVATE).edit().putString("phoneNumber", phone)
                .putString(HOSTS[idTaxi].replaceAll("[^A-Za-z0-9]", "") + idTaxi, code);
        if (saveService) edit.putInt("id", idTaxi).putString("ip", HOSTS[idTaxi]);
        edit.commit();
        return code;
    }

    /** The launcher as a user taps it; the screen it opens next is the caller's to follow. */
    public static Preloader launch() {
        return Robolectric.buildActivity(Preloader.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The device's last known position, as its GPS would report it. */
    public static void position(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(location);
    }

    /** Runs the main looper for a while, so that answers of the server arrive. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after ten seconds. */
    public static boolean until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
            } catch (Exception ignored) {
            }
            sleep(20);
        }
        return false;
    }

    /** The next activity the app asked to start, or null after ten seconds. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the next screen the app opens; null when it opens none. */
    public static <T extends Activity> T follow() {
        Intent intent = nextStarted();
        return intent == null ? null : Screens.<T>open(intent);
    }

    /** The texts and hints the screen shows, one line each. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the screen into a PNG file. */
    public static void picture(Activity activity, String file) throws IOException {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
