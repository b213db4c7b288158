package org.ta.easy.autocomplete;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.AddressPush;

/**
 * Contract between the address search screen and its presenter.
 */
public interface iAutoComplete {

    /**
     * The presenter uses the view as its Context, so the implementer must be one.
     */
    interface ActivityView {
        void fillNearestPlaces(List<AddressPush> items);

        void clearList();

        void showLoader(boolean flag);

        void setActionDone(AddressPush addressPush);
    }

    interface Presenter {
        void nearestPlaces(LatLng coordinates);

        void search(String query);

        /**
         * The typed text first, then the prefill that the field started with.
         */
        void searchByGeoCode(String... args);

        void stopSearch();
    }
}
