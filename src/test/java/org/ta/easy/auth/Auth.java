package org.ta.easy.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.activity.Preloader;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.server.LocalServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * What these tests share: a fresh process, a client signed up earlier, an order placed earlier.
 */
final class Auth {

    static final String[] HOSTS = {"", "taxi1.example", "taxi2.example", "taxi3.example"};

    private Auth() {
    }

    /** A new process: the singletons start empty, the server forgets its clients. */
    static void freshProcess() {
        LocalServer.reset();
        ClientModel.getInstance().changeClient(new ClientModel());
        TaxiService.getInstance().changeTaxi(new TaxiService());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settingService", Context.MODE_PRIVATE);
    }

    /** Signs the phone up at the service; with saveService the app also kept that service, as after a sign-in. */
    static String signUp(int idTaxi, String phone, boolean saveService) {
        String code = LocalServer.signUp(idTaxi, phone);
        SharedPreferences.Editor edit = prefs().edit().putString("phoneNumber", phone)
                .putString(HOSTS[idTaxi].replaceAll("[^A-Za-z0-9]", "") + idTaxi, code);
        if (saveService) edit.putInt("id", idTaxi).putString("ip", HOSTS[idTaxi]);
        edit.commit();
        return code;
    }

    /** The launcher as a user taps it; the screen it opens next is the caller's to follow. */
    static Preloader launch() {
        return Robolectric.buildActivity(Preloader.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Places an order from Dizengoff to the sea front as the app would, and puts it in the status. */
    static int order(int idTaxi, String phone, String code, int status) throws Exception {
        String url = "https://" + HOSTS[idTaxi] + "/taxi/client_app/get_taxi_light.php?command=new_order&id_taxi=" + idTaxi
                + "&phone=" + phone + "&code=" + code + "&car_type=1&pay_type=0"
                + "&x=32.0809&y=34.7806&street=Dizengoff&x=32.0750&y=34.7667&street=Herbert+Samuel";
        try (InputStream in = new URL(url).openStream()) {
            new Scanner(in).useDelimiter("\\A").next();
        }
        int id = LocalServer.lastOrderId();
        LocalServer.setOrderStatus(id, status);
        return id;
    }
}
