/*
 * Tests the maps that come after the pick-up. road() turns the order's route into one comparable
 * string. The first test confirms the pick-up with entrance 2 on a service that requires an end
 * address. The drop-off map then opens at the same address, is moved, and leads to the order
 * screen with two points. The second test uses Google on a service without an end address, edits
 * the only route point from the order screen's list and moves it, then adds a point that opens
 * where the edited point stands. Each result is handed back to the order screen through its
 * shadow.
 */
package org.ta.easy.map;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.R;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressDropOff;
import org.ta.easy.activity.MapAddressEdit;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: the drop-off map after the pick-up, and a route point edited or added from the order screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DropOffAndEditTest {

    /**
     * Each route point is written as its point name when it has one, otherwise as street and
     * house, and each ends with "; ".
     */
    private static String road() {
        StringBuilder out = new StringBuilder();
        for (AddressPush a : Order.getInstance().getRoad())
            out.append(a.isPointExist() ? a.getPoint() : a.getStreet() + " " + a.getHouse()).append("; ");
        return out.toString();
    }

    @Test
    public void dropOffShowsTheAddressUnderItsCameraAndKeepsWhereItIsMoved() {
        // The third argument requires an end address, so the drop-off map follows the pick-up.
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, true);
        MapAddressPickUp pickUp = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", pickUp);
        pickUp.findViewById(R.id.btnAction).performClick();
        MapFlow.continueDetails("2");

        MapAddressDropOff dropOff = Screens.follow();
        // The drop-off map opens on the pick-up address before it is moved.
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv / Tsentralnyi", dropOff);
        MapFlow.moveTo(dropOff, 46.9718, 32.0012);
        MapFlow.assertShows("Velyka Morska Street, 40 | Mykolaiv / Tsentralnyi", dropOff);
        dropOff.findViewById(R.id.btnAction).performClick();

        assertEquals(OrderActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // Both points are kept, in order: the pick-up, then the address where the drop-off map was
        // moved.
        assertEquals("Soborna Street 1; Velyka Morska Street 40; ", road());
        // The entrance typed in the details dialog stays on the pick-up point.
        assertEquals("2", Order.getInstance().getRoad().get(0).getEntrance());
    }

    /** From the order screen's route: a point edited where the map is moved, and one added where the map stands. */
    @Test
    public void orderScreenEditsAPointAndAddsOne() {
        // With Google and no end address required, the pick-up leads straight to the order screen,
        // and the address line shows the city alone.
        MapFlow.service(MapType.GOOGLE.ordinal(), false, false);
        MapAddressPickUp pickUp = MapFlow.pickUpMap(46.9705, 31.9946);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv", pickUp);
        pickUp.findViewById(R.id.btnAction).performClick();
        MapFlow.continueDetails("2");
        OrderActivity order = Screens.follow();
        // The 500 ms idle lets the order screen fill its route list before the list is laid out.
        Screens.idle(500);

        RecyclerView list = order.findViewById(R.id.address_list);
        // The list is measured and laid out by hand so the row's edit button exists to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.edit).performClick();
        Intent started = Screens.nextStarted();
        MapAddressEdit edit = Screens.open(started);
        MapFlow.assertShows("Soborna Street, 1 | Mykolaiv", edit);
        MapFlow.moveTo(edit, 46.9671, 31.9924);
        MapFlow.assertShows("Admiralska Street, 22 | Mykolaiv", edit);
        edit.findViewById(R.id.btnAction).performClick();
        MapFlow.continueDetails("4");
        // The edit screen's result is delivered to the order screen by hand, under the intent that
        // started it.
        shadowOf(order).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Editing replaces the one point in place: the route still has a single entry, now at
        // Admiralska Street 22.
        assertEquals("Admiralska Street 22; ", road());
        // The entrance typed in the edit's dialog, 4, replaces the pick-up's 2.
        assertEquals("4", Order.getInstance().getRoad().get(0).getEntrance());

        order.findViewById(R.id.add_point).performClick();
        started = Screens.nextStarted();
        edit = Screens.open(started);
        // The added point's map opens at the route's current point, the edited address.
        MapFlow.assertShows("Admiralska Street, 22 | Mykolaiv", edit);
        MapFlow.moveTo(edit, 46.9689, 31.9962);
        MapFlow.assertShows("Soborna Street, 12 | Mykolaiv", edit);
        // The add flow is not followed by a details dialog here, unlike the edit.
        edit.findViewById(R.id.btnAction).performClick();
        shadowOf(order).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The new point is appended after the existing one.
        assertEquals("Admiralska Street 22; Soborna Street 12; ", road());
    }
}
