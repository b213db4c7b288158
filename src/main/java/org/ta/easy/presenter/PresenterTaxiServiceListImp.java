/*
 * Drives the taxi-service picker screen: it loads services from the server or a local database
 * cache, shows them, and lets the user narrow them with country and city spinners before signing
 * in to the chosen service. Two lists share state: savelist keeps the last loaded set, while list
 * is the filtered view given to the activity and is rebuilt from savelist on spinner changes. The
 * country and city string lists back the spinner adapters and end with a hint entry meaning no
 * filter. Choosing a service restores its cached code and token from preferences, then an
 * Authorization request sends the user to maps, a waiting order, rating, payment, profile editing
 * or phone sign-in.
 */
package org.ta.easy.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.ProfileEdit;
import org.ta.easy.activity.SwitchMapOrderWaiting;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.Authorization;
import org.ta.easy.queries.api.TaxiServices;
import org.ta.easy.queries.api.utils.ServerFails;

public class PresenterTaxiServiceListImp extends ContextWrapper implements iTaxi.Presenter {

    /**
     * Same object as the base context, so the casts of mActivityView to Activity below hold.
     */
    private iTaxi.ActivityView mActivityView;
    /**
     * Filtered view shown to the user; each filter step first resets it from savelist and then
     * narrows it.
     */
    private List<TaxiService> list = new ArrayList<>();
    /**
     * Full set from the last doFillServices call, replaced only there and never filtered.
     */
    private List<TaxiService> savelist = new ArrayList<>();

    private ArrayAdapter<String> adapterCity;
    /**
     * The adapters keep references to country and city, so both lists are only cleared and
     * refilled in place, followed by notifyDataSetChanged.
     */
    private List<String> country = new ArrayList<>();
    private List<String> city = new ArrayList<>();

    /**
     * Index last chosen in the country spinner; it stays 0 until the first selection, and with no
     * services 0 is also the hint's index.
     */
    private int countryPosition;

    /*for permission check*/
    private static final int PERMISSION_REQUEST = 1717;
    /**
     * Fine and coarse location, requested together under PERMISSION_REQUEST.
     */
    private final String[] mPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The activity becomes the base context, so getString, getSharedPreferences and startActivity
     * all run against it.
     */
    public PresenterTaxiServiceListImp(ActivityTaxiServiceList activityTaxiServiceList) {
        super(activityTaxiServiceList);
        mActivityView = activityTaxiServiceList;
    }

    /**
     * Adds each service's city and country once, compared case-insensitively, sorts both lists and
     * only then appends the hints so they stay last; it appends to whatever the lists already
     * hold, which is why doFillServices clears them first.
     */
    private void updateCityAndCountryAdapter() {
        for (TaxiService taxiService : list) {

            if (!checkExisting(taxiService.getCity(), city))
                city.add(taxiService.getCity());

            if (!checkExisting(taxiService.getCountry(), country))
                country.add(taxiService.getCountry());
        }
        Collections.sort(city);
        Collections.sort(country);

        country.add(getString(R.string.hint_c_country));
        city.add(getString(R.string.hint_c_city));
    }

    /**
     * Case-insensitive linear search, so "Paris" counts as present when the list holds "paris" and
     * the first spelling seen is the one kept.
     */
    private boolean checkExisting(String name, List<String> names) {
        boolean itemExists = false;
        for (String item : names) {
            if (name.toLowerCase().equals(item.toLowerCase())) {
                itemExists = true;
                break;
            }
        }
        return itemExists;
    }

    private void initSpinnerCity() {
        adapterCity = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, city);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mActivityView.setSpinnerCity(adapterCity, city.size());

        mActivityView.getSpinnerCity().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long i) {
                // Ignores positions outside the current city list.
                if (position < 0 || position >= city.size()) return;

                // Resets list to savelist narrowed by the chosen country and rebuilds city for it,
                // so the city filter below narrows the country result rather than an earlier city
                // result.
                selectCountry();

                // The last entry is the hint, so choosing it keeps only the country filter.
                if (city.size() - 1 == position) return;

                List<TaxiService> unfiltered;
                // Copied first because list is cleared and refilled in place.
                unfiltered = new ArrayList<>(list);

                list.clear();
                for (TaxiService obj : unfiltered) {
                    // city.get(position) reads the city list as selectCountry has just rebuilt it.
                    if (obj.getCity().toLowerCase().equals(city.get(position).toLowerCase()))
                        list.add(obj);
                }

                mActivityView.doRefreshListServices(list);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        adapterCity.notifyDataSetChanged();
    }

    /**
     * Builds the country adapter over the shared country list; a selection stores its index and
     * reapplies the filters through selectCountry.
     */
    private void initSpinnerCountryAdapter() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_item, country);
        //Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mActivityView.setSpinnerCountry(adapter, country.size());

        mActivityView.getSpinnerCountry().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v, final int position, final long i) {
                countryPosition = position;
                selectCountry();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void selectCountry() {
        // Restores the full set before any branch filters it.
        list.clear();
        list.addAll(savelist);

        // Last country entry is the hint, so the full saved set is shown, and the cities of every
        // country are offered again. With no services, country holds only the hint, so position 0
        // also lands here.
        if (countryPosition == country.size() - 1) {
            list.clear();
            list.addAll(savelist);
            city.clear();
            for (TaxiService obj : savelist)
                if (!checkExisting(obj.getCity(), city))
                    city.add(obj.getCity());
            Collections.sort(city);
            city.add(getString(R.string.hint_c_city));
            adapterCity.notifyDataSetChanged();
            mActivityView.doRefreshListServices(list);
        } else if (countryPosition >= 0 && countryPosition < country.size()) {
            refreshByFilterCountry(country.get(countryPosition));
        }
    }

    /**
     * Called only after list was reset to the full set; rebuilds city from matching services in
     * list order, unsorted, and the LinkedHashSet drops exact duplicates while keeping first-seen
     * order, e.g. [Rome, Milan, Rome, hint] becomes [Rome, Milan, hint]; then list is narrowed to
     * the same country, compared case-insensitively.
     */
    private void refreshByFilterCountry(final String selectedCountry) {
        // check which city can be in this country
        city.clear();
        for (TaxiService obj : list) {
            if (obj.getCountry().toLowerCase().equals(selectedCountry.toLowerCase())) {
                city.add(obj.getCity());
            }
        }
        city.add(getString(R.string.hint_c_city));

        LinkedHashSet<String> hashSet = new LinkedHashSet<>(city);

        city.clear();
        city.addAll(hashSet);

        adapterCity.notifyDataSetChanged();

        //update list for country filter

        List<TaxiService> unfiltered;
        unfiltered = new ArrayList<>(list);

        list.clear();
        for (TaxiService obj : unfiltered) {
            if (obj.getCountry().toLowerCase().equals(selectedCountry.toLowerCase()))
                list.add(obj);
        }

        mActivityView.doRefreshListServices(list);
    }

    /**
     * The lists must be filled before the adapters are built on them, and initSpinnerCity creates
     * the adapterCity that selectCountry later notifies.
     */
    private void updateFilterSpinners() {
        //initial spinner filter
        updateCityAndCountryAdapter();
        initSpinnerCountryAdapter();
        initSpinnerCity();
    }

    @Override
    public void doFillServicesFromServer(LatLng location) {
        // Spinners are built before the request so adapterCity exists when results arrive; on a
        // fresh presenter the lists are empty, so only the hints show.
        updateFilterSpinners();
        new TaxiServices(location, new TaxiServices.OnTaxiServiceTaskListener() {

            @Override
            public void onSuccess(List<TaxiService> list) {

                doFillServices(list);
            }

            @Override
            public void onCacheRead() {
                // A cache read uses the stored companies, and an empty cache leaves the screen
                // unchanged.
                List<TaxiService> servicesFromDB = Main.get((Activity) mActivityView).getDBInstance().getCompanies();
                if (!servicesFromDB.isEmpty())
                    doFillServices(servicesFromDB);
            }

            @Override
            public void onError(ServerFails fails) { mActivityView.doStopProgressDialog(); }
        });
    }

    @Override
    public void doFillServices(List<TaxiService> newList) {
        // Both copies take the new set; only list is filtered later.
        savelist.clear();
        savelist.addAll(newList);

        list.clear();
        list.addAll(newList);

        mActivityView.doRefreshListServices(newList);
        mActivityView.doStopProgressDialog();

        //update filter
        city.clear();
        // Both filter lists are emptied so updateFilterSpinners rebuilds them from the new set
        // instead of appending to old entries.
        country.clear();
        updateFilterSpinners();

        final SharedPreferences settings = getSharedPreferences("settingService", MODE_PRIVATE);
        // Records whether more than one service exists: one service stores false, two store true.
        settings.edit().putBoolean("services", newList.size() > 1).apply();
    }


    @Override
    public void doChooseServiceFromList(TaxiService taxiService) {
        TaxiService.getInstance().changeTaxi(taxiService);
        int serviceId = taxiService.getId();
        SharedPreferences settings = getSharedPreferences("settingService", MODE_PRIVATE);

        String codeKey = taxiService.getIp().replaceAll("[^A-Za-z0-9]", "").toLowerCase() + serviceId;

        if (!codeKey.isEmpty()) {
            if (settings.contains(codeKey) && settings.getString(codeKey, null) != null ) {
                ClientModel.getInstance().setCode(settings.getString(codeKey, null));
            } else {
                // A cached code from a previously chosen service is cleared, and so is its token
                // below.
                ClientModel.getInstance().setCode(""); //empty
            }
        }

        // Same string with a "token" prefix, e.g. "token10005807".
        String tokenKey = String.format("token%s%s", taxiService.getIp().replaceAll("[^A-Za-z0-9]", "").toLowerCase(), serviceId);

        if (settings.contains(tokenKey) && settings.getString(tokenKey, null) != null) {
            ClientModel.getInstance().setToken(settings.getString(tokenKey, ""));
        } else {
            ClientModel.getInstance().setToken("");
        }

        // The stored messages value is handed to Authorization, whose result arrives through the
        // callbacks below.
        String messages = settings.getString("messages", null);

        new Authorization(messages, new Authorization.OnAuthorizeTaskListener() {

            @Override
            public void onSuccess(Order order, boolean hasOrder) {
                mActivityView.doStopProgressDialog();

                // The chosen service is persisted only once the server accepts the client, on
                // success, for a ride to rate or when the profile still needs filling.
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                // Without an active order the map opens; otherwise the waiting screen receives the
                // order.
                if (!hasOrder) mapsLoad();
                else waitOrderLoad(order);
            }

            @Override
            public void onProfileEmpty(Requirements requirements, ClientModel client) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
                intent.putExtra("USER_PROFILE_FIELDS", requirements);
                intent.putExtra("USER_PROFILE_DATA", client);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onServiceTariffs(Tariffs tariffs) {
                TaxiService.getInstance().setTariffsList(tariffs);
            }

            @Override
            public void onTopOrders(List<AddressPush> addresses, List<AddressPush> addressesTo) {
                TaxiService.getInstance().setTopOrders(addresses);
                TaxiService.getInstance().setTopOrdersTo(addressesTo);
            }

            @Override
            public void onServiceSettings(LatLng latLng, TaxiServiceSettings serviceSettings, double measure, String currency) {

                if (latLng != null) TaxiService.getInstance().setLatLng(latLng);
                TaxiService.getInstance().setCurrency(currency);
                // A measure above 0.5 and below 1.01, e.g. 1.0, selects kilometres; anything else,
                // such as 1.609, selects miles.
                TaxiService.getInstance().setMeasure(measure > 0.5 && measure < 1.01 ? R.string.measure_km : R.string.measure_mile);
                TaxiService.getInstance().setSettings(serviceSettings, (Activity) mActivityView);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo info) {
                // Service info is stored in the local database as content values.
                Main.get((Activity) mActivityView).getDBInstance().addSettings(info.getContentValues());
            }

            @Override
            public void onUnRated(int orderId) {
                mActivityView.doStopProgressDialog();
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                Intent intent = new Intent(getBaseContext(), EvaluateActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("evaluate_order_id", orderId);
                startActivity(intent);
            }

            @Override
            public void onUnPaid(Order order) {
                // An unpaid order goes straight to payment without saving the service config.
                openPaymentActivity(order);
            }

            @Override
            public void onError(ServerFails fails) {
                fails.showError(getBaseContext());
                mActivityView.doStopProgressDialog();
            }

            @Override
            public void onNotAuthorized(String errorPhone, String verifyCode) {
                // The phone is passed only when non-empty; otherwise sign-in opens without an
                // error phone.
                if (errorPhone != null && !errorPhone.isEmpty())
                    registrationLoad(errorPhone);
                else registrationLoad(null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Persists the chosen service's id, protocol, address, phone format and form string under
     * settingService, and resets infoShow to false.
     */
    private void saveTaxiServicesConfigToPreferences(TaxiService taxiService) {
        SharedPreferences settings = getSharedPreferences("settingService", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("infoShow", false);
        editor.putInt("id", taxiService.getId());
        editor.putString("protocol", taxiService.getProtocol());
        editor.putString("ip", taxiService.getIp());
        editor.putString("phoneFormat", taxiService.getPhoneFormat());
        editor.putString("info_user", taxiService.getForm().getStr());
        editor.apply();
    }

    private void mapsLoad() {
        Intent intent = new Intent(getBaseContext(), MapAddressPickUp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void waitOrderLoad(Order order) {
        Intent intent = new Intent(getBaseContext(), SwitchMapOrderWaiting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("THIS_IS_WHOLE_ORDER", order);
        startActivity(intent);
    }

    private void registrationLoad(String errorPhone) {
        Intent intent = new Intent(getBaseContext(), AuthPhoneActivity.class);
        // The chosen service singleton travels as NUMBER_PARAMS.
        intent.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        if (errorPhone != null && !errorPhone.isEmpty())
            intent.putExtra("ERROR_PHONE", errorPhone);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openPaymentActivity(Order order) {
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ORDER_UNPAID", order);
        startActivity(intent);
    }

    private void checkLocationPermission() {
        // The base context is the activity given to the constructor, so the cast holds; Android
        // returns the answer to that activity's permission callback with PERMISSION_REQUEST.
        ActivityCompat.requestPermissions((Activity) getBaseContext(), mPermissions, PERMISSION_REQUEST);
    }

}
