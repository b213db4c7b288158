/*
 * Declares the contract between the taxi-service list screen and its presenter: the view passes
 * user choices and a location to Presenter, which answers with spinner adapters, refreshed lists
 * and progress-dialog stops through ActivityView.
 */
package org.ta.easy.presenter;

import android.support.annotation.StringRes;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.instances.TaxiService;

public interface iTaxi {
    interface Presenter {
        void doChooseServiceFromList(TaxiService taxiService);
        void doFillServicesFromServer(LatLng location);
        void doFillServices(List<TaxiService> list);
    }
    interface ActivityView {
        void doStartProgressDialog(@StringRes int id);
        void doStopProgressDialog();
        void doRefreshListServices(List<TaxiService> list);
        /**
         * count is the adapter's item count, including the trailing hint entry.
         */
        void setSpinnerCity(ArrayAdapter adapterCity, int count);
        Spinner getSpinnerCity();
        void setSpinnerCountry(ArrayAdapter adapterCountry, int count);
        Spinner getSpinnerCountry();
    }
}
