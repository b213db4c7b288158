/*
 * Declares the contract between a map screen's presenter and its activity view. The presenter is
 * also the map-ready callback and a location listener, so one object gets both the map and
 * position updates; the view side exposes the GPS button, the confirm button and the title texts.
 */
package org.ta.easy.map;

import android.app.Activity;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

public interface iMap {

    interface Presenter extends OnMapReadyCallback, LocationListener {
        void doLoadPreferences(Activity activity);

        void doStartCars();

        void doStopCars();

        AddressPush doGetAddress();

        void doChooseAddress(AddressPush addressPush);

        void doDetectPosition();

        /**
         * Alongside getPosition, lets callers read a map-based position separately from a detected
         * one.
         */
        LatLng getPositionOnMap();

        LatLng getPosition();

        /**
         * Takes the order and the road index of the point this screen picks (-1 on the edit map).
         */
        void doAcceptUpdatedOrder(Order newOrder, int activityIndex);
    }

    interface ActivityView {
        void showGpsButton(boolean isVisible);

        void useConfirmButton(boolean isUse);

        void setMapTitleAddress(String textAddress);

        void setPlaceMapTitlePoint(String textPoint);
    }
}
