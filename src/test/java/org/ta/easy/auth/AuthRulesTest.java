/*
 * Pins the parsing and bookkeeping rules behind sign-in without any network. It covers TaxiService
 * and FormStatus built from JSON, the Authorization, CodeAuthorization and PrivacyPolicyAgree
 * queries fed canned answers through onParse with code 200, PermissionApplication fed request
 * results by hand, and BaseHelper's SQLite cache. Listeners record each callback as a string in a
 * list, so one assert checks both which callbacks ran and in what order. The answer helper builds
 * a fresh Authorization for each login answer, so no listener state carries from one answer to the
 * next.
 */
package org.ta.easy.auth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.PermissionApplication;
import org.ta.easy.Screens;
import org.ta.easy.activity.InternetControl;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.FormStatus;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the sign-in jobs rest on: the service list's parsing, the login answer's branches,
 * the permission result and the service cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    @Test
    public void aListedServiceAndItsProfileFormParse() throws Exception {
        TaxiService secure = new TaxiService(new JSONObject("{\"ip\":\"taxi1.example:8443\",\"id_taxi\":4,\"name\":\"kyiv\","
                + "\"lat\":50.4,\"lng\":30.5,\"user_info\":\"++-+-\",\"phone_format\":\"00\",\"ip_http\":\"https://\"}"));
        assertEquals("https://taxi1.example:8443/taxi/client_app/get_taxi_light.php", secure.getUrlString());
        assertEquals(4, secure.getId());
        assertEquals("00", secure.getPhoneFormat());
        FormStatus form = secure.getForm();
        assertTrue(form.hasLastName() && form.hasName() && form.hasEmail() && !form.hasMiddleName());
        assertTrue(form.isPersonalInfoShown());
        assertEquals("++-+-", form.getStr());

        TaxiService plain = new TaxiService(new JSONObject("{\"ip\":\"taxi2.example\",\"name\":\"Lviv\",\"user_info\":\"---+\"}"));
        assertEquals("http://taxi2.example/taxi/client_app/get_taxi_light.php", plain.getUrlString());
        assertFalse(plain.getForm().hasEmail());
        assertFalse(new FormStatus("---+-").isPersonalInfoShown());
        // Sorted by the first letter of the name, whatever its case.
        List<TaxiService> list = new ArrayList<>(Arrays.asList(plain, secure));
        // kyiv and Lviv compare by first letter ignoring case, k before l. So kyiv comes first,
        // even though by char code uppercase L (76) sorts before lowercase k (107).
        java.util.Collections.sort(list);
        assertEquals(secure, list.get(0));
    }

    /** The callbacks one login answer gives, in order. */
    private static List<String> answer(String login) {
        final List<String> calls = new ArrayList<>();
        // The singleton client's code is cleared before each answer, so every answer is parsed
        // from the same client state.
        ClientModel.getInstance().setCode("");
        Authorization query = new Authorization(null, new Authorization.OnAuthorizeTaskListener() {
            public void onNotAuthorized(String phone, String code) {
            }
            public void onProfileEmpty(Requirements requirements, ClientModel client) {
                calls.add("profile");
            }
            public void onServiceInfo(TaxiServiceInfo info) {
            }
            public void onServiceSettings(LatLng location, TaxiServiceSettings settings, double unit, String currency) {
                calls.add("settings " + location.latitude);
            }
            public void onSuccess(Order order, boolean status) {
                calls.add("success " + status + " " + order.getIdOrder());
            }
            public void onUnRated(int id) {
                calls.add("unrated " + id);
            }
            public void onUnPaid(Order order) {
                calls.add("unpaid " + order.getIdOrder());
            }
            public void onServiceTariffs(Tariffs tariffs) {
            }
            public void onError(ServerFails fails) {
                calls.add(fails.name());
            }
            public void onTopOrders(List<AddressPush> addresses, List<AddressPush> addressesTo) {
            }
            public void onComplete() {
            }
        });
        // onParse takes the raw body and the HTTP code, so the branch is chosen from the login
        // object alone.
        query.onParse("{\"login\":" + login + "}", 200);
        return calls;
    }

    @Test
    public void theLoginAnswerChoosesOneBranch() {
        Screens.device();
        // ok holds status 1, coordinates and one tariff. An answer without the tariff, or with an
        // empty x, gives SERVER_ERROR instead.
        String ok = "{\"status\":1,\"x\":32.07,\"y\":34.77,\"tarif\":[{\"id\":\"3\",\"name\":\"Regular\",\"car_type\":\"1\"}]";
        // Status -1 maps the error number to one ServerFails value, and that is the only callback
        // made.
        assertEquals("[PARSE_FIELDS]", answer("{\"status\":-1,\"error\":1}").toString());
        assertEquals("[NOT_FOUND]", answer("{\"status\":-1,\"error\":2}").toString());
        assertEquals("[USER_BLOCKED]", answer("{\"status\":-1,\"error\":26}").toString());
        assertEquals("[SERVER_ERROR]", answer("{\"status\":1,\"x\":1,\"y\":2}").toString());
        assertEquals("[SERVER_ERROR]", answer("{\"status\":1,\"x\":\"\",\"y\":2}").toString());
        // After a valid login, an unpaid order is reported and stops the rest even when an unrated
        // one exists. Next comes an unrated id other than 0. Otherwise onSuccess is called with no
        // order: status false, id 0.
        assertEquals("[success false 0]", answer(ok + ",\"unrated\":0}").toString());
        assertEquals("[unrated 107]", answer(ok + ",\"unrated\":107}").toString());
        assertEquals("[unpaid 105]", answer(ok + ",\"unrated\":107,\"unpaid\":{\"id\":105,\"price\":40}}").toString());
        // A setup object first reports the settings at the x/y coordinates; then onSuccess carries
        // the active order with status true.
        assertEquals("[settings 32.07, success true 103]", answer(ok + ",\"setup\":{},\"order\":{\"id_order\":\"103\",\"order_status\":\"1\"}}").toString());
        // With info present, the settings point is the city's point (32.5) rather than x, and its
        // requirements drive the profile check. Email is required, so a profile with an email
        // passes on to onSuccess. A profile with only a name calls onProfileEmpty and nothing
        // else.
        String info = ",\"info\":{\"city\":{\"name\":\"Tel Aviv\",\"point\":{\"lat\":32.5,\"lng\":34.5}},"
                + "\"requirements\":{\"first_name\":{\"require\":false},\"last_name\":{\"require\":false},"
                + "\"middle_name\":{\"require\":false},\"email\":{\"require\":true}}},\"setup\":{}";
        assertEquals("[settings 32.5, success false 0]", answer(ok + info + ",\"require_profile_info\":true,\"profile\":{\"email\":\"a@b.c\"}}").toString());
        assertEquals("[profile]", answer(ok + info + ",\"require_profile_info\":true,\"profile\":{\"name\":\"Dan\"}}").toString());
    }

    @Test
    public void codeAndPrivacyRefusalsReachTheListener() {
        Screens.device();
        final List<String> heard = new ArrayList<>();
        CodeAuthorization code = new CodeAuthorization(new CodeAuthorization.Message(TaxiService.getInstance(), "+380501234567", false),
                new CodeAuthorization.OnGetSMSTaskListener() {
                    public void onSuccess(String phone, String code) {
                        heard.add("code " + code);
                    }
                    public void onServerException(String error) {
                        heard.add(error);
                    }
                    public void onError(ServerFails failInfo) {
                        heard.add(failInfo.name());
                    }
                });
        // One parser reads several answer keys. A call_code with status 1 passes the code on, the
        // login key it doesn't expect gives SERVER_ERROR, and a register_phone refusal with error
        // 22 gives SMS_LIMIT.
        code.onParse("{\"call_code\":{\"status\":1,\"code\":\"1234\"}}", 200);
        code.onParse("{\"login\":{}}", 200);
        code.onParse("{\"register_phone\":{\"status\":0,\"error\":22}}", 200);
        assertEquals("[code 1234, SERVER_ERROR, SMS_LIMIT]", heard.toString());

        heard.clear();
        PrivacyPolicyAgree policy = new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), ClientModel.getInstance()), true,
                new PrivacyPolicyAgree.OnPolicyAgreeListener() {
                    public void onComplete() {
                        heard.add("agreed");
                    }
                    public void onError(ServerFails fail) {
                        heard.add(fail.name());
                    }
                });
        // A privacy_policy status of 1 completes; status 0 with error 5 reaches onError as
        // CLIENT_UNKNOWN.
        policy.onParse("{\"privacy_policy\":{\"status\":1}}", 200);
        policy.onParse("{\"privacy_policy\":{\"status\":0,\"error\":5}}", 200);
        assertEquals("[agreed, CLIENT_UNKNOWN]", heard.toString());
    }

    @Test
    public void permissionResultsReachTheListenerOnlyForItsRequest() {
        InternetControl activity = Robolectric.buildActivity(InternetControl.class).get();
        final List<String> heard = new ArrayList<>();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        PermissionApplication permission = new PermissionApplication(asked);
        permission.getCheckPermission(activity, new PermissionApplication.OnPermissionListener() {
            public void onPermissionGranted() {
                heard.add("granted");
            }
            public void onPermissionDenied(String[] permissions) {
                heard.add("denied " + Arrays.toString(permissions));
            }
        });
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Results for another request code (7) and an empty result array are both ignored, so the
        // listener hears nothing until a full answer for request 100 arrives.
        permission.getRequestPermissionsResult(7, asked, new int[]{granted, granted});
        permission.getRequestPermissionsResult(100, asked, new int[0]);
        assertTrue(heard.isEmpty());
        // A partial grant calls onPermissionDenied with only the refused coarse location. A later
        // full grant calls onPermissionGranted and marks the object granted.
        permission.getRequestPermissionsResult(100, asked, new int[]{granted, denied});
        assertEquals("[denied [" + asked[1] + "]]", heard.toString());
        permission.getRequestPermissionsResult(100, asked, new int[]{granted, granted});
        assertEquals("granted", heard.get(1));
        assertTrue(permission.isPermissionGranted());
    }

    @Test
    public void theCacheKeepsOneRowPerServiceAndTheLastSettings() throws Exception {
        BaseHelper db = new BaseHelper(RuntimeEnvironment.getApplication());
        // Two rows with id_taxi 1 leave one, holding the later name, so addCompany replaces by
        // service id; with id 2 added, the cache holds two services.
        db.addCompany(new TaxiService(new JSONObject("{\"ip\":\"taxi1.example\",\"id_taxi\":1,\"name\":\"Old\"}")).getContentValues());
        db.addCompany(new TaxiService(new JSONObject("{\"ip\":\"taxi1.example\",\"id_taxi\":1,\"name\":\"New\"}")).getContentValues());
        db.addCompany(new TaxiService(new JSONObject("{\"ip\":\"taxi2.example\",\"id_taxi\":2,\"name\":\"Two\"}")).getContentValues());
        assertEquals(2, db.getCompanies().size());
        assertEquals("New", db.getCompanies(1).getName());
        // An id that isn't cached, 5, or 0 gives a service whose id is 0 rather than no object at
        // all.
        assertEquals(0, db.getCompanies(5).getId());
        assertEquals(0, db.getCompanies(0).getId());

        // The settings keep only the last write: map_type 0 replaces 3. The info row is stored
        // alongside them and read back by getInfo.
        db.addSettings(new TaxiServiceSettings(new JSONObject("{\"map_type\":3}")).getContentValues());
        db.addSettings(new TaxiServiceSettings(new JSONObject("{\"map_type\":0}")).getContentValues());
        db.addSettings(new TaxiServiceInfo(new JSONObject("{\"name\":\"Kyiv Express\"}")).getContentValues());
        assertEquals(0, db.getSettings().getMapType().ordinal());
        assertEquals("Kyiv Express", db.getInfo().getName());

        // The authority view joins a cached service with its user.
        SQLiteDatabase file = RuntimeEnvironment.getApplication().openOrCreateDatabase("taxiadmin.db", 0, null);
        // The five values follow the services table's column order. They start with the id 1 that
        // the user row's srv_id points to, which is how the authority view pairs srv_ip with the
        // phone.
        file.execSQL("INSERT INTO services VALUES (?, ?, ?, ?, ?)", new Object[]{1, "http://", "taxi1.example", "00", "++-+-"});
        file.execSQL("INSERT INTO user (srv_id, phone) VALUES (?, ?)", new Object[]{1, "380501112233"});
        Cursor view = file.rawQuery("SELECT srv_id, srv_ip, phone FROM authority", null);
        assertTrue(view.moveToFirst());
        assertEquals("1 taxi1.example 380501112233", view.getInt(0) + " " + view.getString(1) + " " + view.getString(2));
        view.close();
    }
}
