/*
 * Startup screen that checks connectivity, restores the saved service, phone, code and token into
 * shared singletons, then asks for location permission and fetches the taxi services near the
 * client's last known position. Control runs from onCreate through the network check to
 * loadSettings and the permission request, then to detectPosition or straight to completeLoad,
 * whose TaxiServices callback either selects a service and calls authorize or opens the service
 * list. If the internet check fails at the network stage, InternetControl is shown for a result,
 * and onActivityResult restarts the same chain when it returns OK.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.BuildConfig;
import org.ta.easy.Main;
import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.CheckNetwork;
import org.ta.easy.view.widget.SnackbarMod;

public class Preloader extends BaseAuthorizationActivity {

    /**
     * Both location permissions are requested together; detectPosition checks index 0 (fine) and
     * index 1 (coarse) separately.
     */
    private final String[] mPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Address of the previously chosen service from preference key "ip", empty when none is saved;
     * completeLoad matches fetched services against it.
     */
    private String mServiceIp;
    /**
     * Saved service id; 0 means none was chosen, which sends completeLoad down the branch that
     * picks by list size.
     */
    private int mServiceId = 0;
    /**
     * Whether fetched services are written to the local database; onCacheRead clears it so a list
     * just read from the database is not written back.
     */
    boolean saveCache = true;
    /**
     * Last known device position, or null; sent with the TaxiServices request and passed on to the
     * service list screen.
     */
    private LatLng mClientCurrentPosition = null;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_preloader;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void baseRegistrationLoad() {
        // Sends the user to phone authorization with the current service singleton as an extra,
        // clearing activities above it.
        Intent registration = new Intent(this, AuthPhoneActivity.class);
        registration.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        registration.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(registration);
    }

    @Override
    public void baseAuthorized() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView version = (TextView) findViewById(R.id.build);

        findViewById(R.id.brand_name).setVisibility(View.INVISIBLE);
        version.setText(String.format("ver %s", BuildConfig.VERSION_NAME));


        CheckNetwork checkNetwork = new CheckNetwork(this);
        // onNetwork reacts to a missing network by opening InternetControl; onInternet either
        // starts loading or only shows a red snackbar for five seconds.
        checkNetwork.isNetworkAvailable(false, new CheckNetwork.OnCheckNetwork() {
            @Override
            public void onNetwork(boolean result) {
                if (!result) {
                    Intent intent = new Intent(getBaseContext(), InternetControl.class);
                    // Started for a result so that onActivityResult can resume loading with this
                    // request code.
                    Preloader.this.startActivityForResult(intent, InternetControl.REQUEST_CODE_OK);
                }
            }

            @Override
            public void onInternet(boolean result) {
                if (result) {
                    // Settings are loaded before the permission request so mServiceId and
                    // mServiceIp are set by the time the services callback compares against them.
                    loadSettings();
                    // The listener continues with detectPosition when permission is granted and
                    // with completeLoad when it is denied.
                    getQueryPermission(mPermissions).getCheckPermission(Preloader.this, getListener());

                } else
                    new SnackbarMod(Preloader.this).setDismissible().setBackground(Color.RED)
                            .setMessage(R.string.no_internet_connection).setDuration(5000).build().show(500L);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Only an OK result for the InternetControl request resumes loading. Any other result leaves this
            // screen idle.
            if (requestCode == InternetControl.REQUEST_CODE_OK) {
                loadSettings();
                getQueryPermission(mPermissions).getCheckPermission(Preloader.this, getListener());
            }
        }
   }

    /**
     * mClientCurrentPosition is null here when location is denied or the device knows no last
     * location.
     */
    private void completeLoad(){
        // The listener's onCacheRead and onSuccess both lead into the same selection logic;
        // onError only reports.
        new TaxiServices(mClientCurrentPosition, new TaxiServices.OnTaxiServiceTaskListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onSuccess(final List<TaxiService> services) {
                if (saveCache) {
                    // Database writes run on a separate thread and are not awaited, so navigation
                    // below can happen before caching finishes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (TaxiService company : services) {
                                Main.get(Preloader.this).getDBInstance().addCompany(company.getContentValues());
                            }
                        }
                    }).start();
                }

                SharedPreferences.Editor editor = Preloader.this.getSharedPreferences("settingService", MODE_PRIVATE).edit();
                // True only for more than one service: three services store true, one or zero
                // store false.
                editor.putBoolean("services", services.size() > 1);
                if (services.size() == 1) {
                    // The phone format is stored only when exactly one service is offered.
                    editor.putString("phoneFormat", services.get(0).getPhoneFormat());
                }

                // With a saved id, the list is searched for the entry whose id and address both
                // match; its protocol and address are then stored.
                if (mServiceId > 0) {
                    int index = -1;

                    for (int i = 0; i < services.size(); i++) {
                        TaxiService item = services.get(i);
                        if (item.getId() == mServiceId && item.getIp().equals(mServiceIp)) {
                            editor.putString("protocol", item.getProtocol());
                            editor.putString("ip", item.getIp());
                            index = i;
                            break;
                        }
                    }

                    // commit writes synchronously, so the preferences are saved before this screen
                    // authorizes or moves on.
                    editor.commit();

                    // A match becomes the current service and authorization proceeds; with no
                    // match the saved service is no longer offered and the user picks from the
                    // list.
                    if (index >= 0) {
                        TaxiService.getInstance().changeTaxi(services.get(index));
                        authorize();
                    } else {
                        Intent companies = new Intent(Preloader.this, ActivityTaxiServiceList.class);
                        companies
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The fetched list and the client position travel as extras, and the list
                        // screen shows no back arrow.
                        companies.putExtra("initialize_toolbar_back_arrow", false)
                                .putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition)
                                .putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList)services);
                        Preloader.this.startActivity(companies);
                    }
                } else {
                    editor.commit();

                    // An empty list fits neither branch, so nothing is started and the screen
                    // stays as it is.
                    if (services.size() == 1) {
                        TaxiService.getInstance().changeTaxi(services.get(0));
                        authorize();
                    }

                    if (services.size() > 1) {
                        Intent companies = new Intent(Preloader.this, ActivityTaxiServiceList.class);
                        companies
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        companies.putExtra("initialize_toolbar_back_arrow", false)
                                .putExtra("GoogleMapLatLngCoordinates", mClientCurrentPosition)
                                .putParcelableArrayListExtra("use_currently_loaded_service_list", (ArrayList)services);
                        Preloader.this.startActivity(companies);
                    }

                }
            }

            @Override
            public void onError(ServerFails error) {
                // Failure only shows a toast; nothing retries the request.
                Toasty.error(getBaseContext(), R.string.connection_services_fail, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCacheRead() {
                // Services cached in the local database are reused through onSuccess with caching
                // switched off; an empty cache does nothing.
                List<TaxiService> services = Main.get(Preloader.this).getDBInstance().getCompanies();

                if (!services.isEmpty()) {
                    saveCache = false;
                    onSuccess(services);
                }
            }
        });
    }

    private void detectPosition(){
        // Loading continues without a position only when both permissions are missing; either one
        // is enough to ask for the last location.
        if (ActivityCompat.checkSelfPermission(this, mPermissions[0]) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, mPermissions[1]) != PackageManager.PERMISSION_GRANTED) {
            completeLoad();
            return;
        }

        FusedLocationProviderClient providerClient =  LocationServices.getFusedLocationProviderClient(this);
        providerClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can deliver null, in which case mClientCurrentPosition
                        // stays null.
                        if (location != null)
                            mClientCurrentPosition = new LatLng(location.getLatitude(), location.getLongitude());
                        // The services are asked for once the position is known.
                        completeLoad();
                    }
                });
    }

    private PermissionApplication.OnPermissionListener getListener(){
        // Both outcomes end in completeLoad, with or without detecting the position first.
        return new PermissionApplication.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                detectPosition();
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
                completeLoad();
            }
        };
    }

    @SuppressLint("ApplySharedPref")
    private void loadSettings() {
        SharedPreferences settings = getSharedPreferences("settingService", MODE_PRIVATE);
        // A missing id reads as 0 and a missing address as an empty string.
        mServiceId = settings.getInt("id", 0);
        mServiceIp = settings.getString("ip", "");
        ClientModel customer = ClientModel.getInstance();
        customer.setPhone(settings.getString("phoneNumber", null));

        // The cached record for the saved id becomes the current service before any network result
        // arrives.
        TaxiService taxiService = Main.get(this).getDBInstance().getCompanies(mServiceId);
        TaxiService.getInstance().changeTaxi(taxiService);

        String ip = settings.getString("ip", null);
        // With no saved address, code and token are not restored.
        if (ip != null && !ip.isEmpty()) {
            String ipKey = ip.replaceAll("[^A-Za-z0-9]", "");
            ipKey = ipKey.toLowerCase();

            String codeKey = ipKey + mServiceId;
            if (settings.contains(codeKey)
                    && settings.getString(codeKey, null) != null) {
                customer.setCode(settings.getString(codeKey, null));
            } else if (settings.contains(ipKey)
                    && settings.getString(ipKey, null) != null) {
                customer.setCode(settings.getString(ipKey, null));
                settings.edit().putString(codeKey, customer.getCode()).commit();
                settings.edit().remove(ipKey).commit();
            }

            // The token key is "token" plus ipKey plus id, for example "token100017".
            String tokenKey = String.format("token%s%s", ipKey, mServiceId);
            if (settings.contains(tokenKey)
                    && settings.getString(tokenKey, null) != null) {
                customer.setToken(settings.getString(tokenKey, ""));
            }
        }
    }

}
