/*
 * Drives an address search screen. `search` waits 500 ms before starting an `AutoCompleteAddress`
 * request, and each new call cancels the one still waiting, so only the last query typed in that
 * window is sent; its listener refills the view's list and hides the loader. `nearestPlaces` loads
 * places near given coordinates into the same view list. `searchByGeoCode` resolves a partial
 * address through `IncompleteAddress` and passes the first result to `view.setActionDone`; if that
 * request fails, it passes the held `AddressPush` with the returned point instead. `stopSearch`
 * halts the pending timer and both kinds of request, and `search` calls it before scheduling a new
 * one.
 */
package org.ta.easy.autocomplete;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.AutoCompleteAddress;
import org.ta.easy.queries.IncompleteAddress;
import org.ta.easy.queries.NearestPlaces;
import org.ta.easy.queries.api.utils.ServerFails;

public class PresenterAutoComplete extends ContextWrapper implements iAutoComplete.Presenter {

    private iAutoComplete.ActivityView view;
    /**
     * The address passed in by the caller; the geocode error path edits this same object and hands
     * it back to the view.
     */
    private AddressPush mTemp;
    private IncompleteAddress mIncompleteAddress;
    private AutoCompleteAddress autoCompleteAddress;
    private TaxiServiceSettings mSettings;
    private Timer     mSearchTimer; // Timer used to delay the search

    public PresenterAutoComplete(iAutoComplete.ActivityView view, TaxiServiceSettings settings, AddressPush temp) {
        // The view is cast to `Context` here, so any view that is not also a `Context` fails with
        // a `ClassCastException` at construction.
        super((Context)view);
        this.view = view;
        this.mSettings = settings;
        this.mTemp = temp;
    }

    private AutoCompleteAddress.OnAutoCompleteListener getListener(){
        return new AutoCompleteAddress.OnAutoCompleteListener() {
            @Override
            public void onSuccess(List<AddressPush> address) {
                // The list is cleared before filling here, but not in `nearestPlaces`.
                view.clearList();
                view.fillNearestPlaces(address);
                view.showLoader(false);
            }

            @Override
            public void onError(ServerFails error) {
                // A failed autocomplete only hides the loader; unlike `nearestPlaces`, no error is
                // shown to the user.
                view.showLoader(false);
            }
        };
    }

    private IncompleteAddress.OnRequestListener getRequestListener(){
        return new IncompleteAddress.OnRequestListener() {
            @Override
            public void onSuccess(List<AddressPush> address) {
                // Only the first match is used; a null or empty list leaves the view unchanged.
                if (address != null && !address.isEmpty()) view.setActionDone(address.get(0));
            }

            @Override
            public void onError(ServerFails error, String point) {
                // This runs only when the server returned a point and a held address exists;
                // otherwise the failure is silent.
                AddressPush currentAddress = mTemp;
                if (point != null && currentAddress != null) {
                    // With hand-address priority on, every text part is blanked, so the address is
                    // described by the point alone while its coordinates stay as they were.
                    if (mSettings.isUseHandAddressPriority()) {
                        currentAddress.setStreet("");
                        currentAddress.setHouse("");
                        currentAddress.setHousing("");
                        currentAddress.setEntrance("");
                        currentAddress.setOneStr("");
                        currentAddress.setRoom("");
                    }
                    currentAddress.setPoint(point);
                    view.setActionDone(currentAddress);
                }
            }
        };
    }

    @Override
    public void nearestPlaces(LatLng coordinates) {
        new NearestPlaces(mSettings, coordinates, new NearestPlaces.OnNearestPlacesListen() {
            @Override
            public void onSuccess(List<AddressPush> address) {
                view.fillNearestPlaces(address);
            }

            @Override
            public void onError(ServerFails error) {
                error.showError(getBaseContext());
            }
        });
    }

    @Override
    public void search(final String query) {
        view.showLoader(true);
        stopSearch();
        if (mSearchTimer != null) mSearchTimer.cancel();
        // A cancelled `java.util.Timer` rejects new tasks with `IllegalStateException`, so a fresh
        // timer is made for every query.
        mSearchTimer = new Timer();
        mSearchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the timer's thread, and nothing else is called on the object, so
                // building it starts the request; the field keeps it so `stopSearch` can halt it.
                autoCompleteAddress = new AutoCompleteAddress(query, mSettings, getListener());
            }
        }, 500);
    }

    @Override
    public void searchByGeoCode(String... args) {
        // Replaces the field without stopping any earlier geocode request.
        mIncompleteAddress = new IncompleteAddress(mSettings, getRequestListener(), args);
    }

    @Override
    public void stopSearch() {
        // Only autoCompleteAddress is cleared; mIncompleteAddress keeps its reference after being
        // stopped. A search still waiting for its 500 ms is dropped too.
        if (mSearchTimer != null) mSearchTimer.cancel();
        if (autoCompleteAddress != null) {
            autoCompleteAddress.getStopImmediate();
            autoCompleteAddress = null;
        }
        if (mIncompleteAddress != null){
            mIncompleteAddress.getStopImmediate();
        }
    }
}
