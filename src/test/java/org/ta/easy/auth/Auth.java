package org.ta.easy.auth;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;
import org.ta.easy.Screens;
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

    /** Places an order from Dizengoff to the sea front as the app would, and puts it in the status. */
    static int order(int idTaxi, String phone, String code, int status) throws Exception {
        String url = "https://" + Screens.HOSTS[idTaxi] + "/taxi/client_app/get_taxi_light.php?command=new_order&id_taxi=" + idTaxi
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
