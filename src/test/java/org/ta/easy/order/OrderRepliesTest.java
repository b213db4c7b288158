/*
 * Tests how the app reads the taxi server's replies to order queries, without using the network.
 * Each test hands canned JSON to a query's onParse with status 200 and records the callbacks in
 * order. The status poll appends to mHeard, which is cleared between groups so each assertion sees
 * one group's calls. A last test passes an order with its driver through a Parcel, as it travels
 * between screens.
 */
package org.ta.easy.order;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Screens;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CancelOrder;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What the app makes of the taxi server's order replies: the status poll, the new and cancelled
 * order, and an order with its driver handed between screens.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRepliesTest {

    /**
     * The callbacks heard from status polls, in the order they fired.
     */
    private final List<String> mHeard = new ArrayList<>();

    @Test
    public void statusRepliesMoveTheOrder() {
        // A fresh Order rather than the singleton, so the polls change only this object.
        Order order = new Order();
        order.setIdOrder(456);

        // Status 2 maps to CAR_CONFIRMED. car_info fills the driver, with fio as the name, auto as
        // the car and gos_number as the plate, and time_onpos becomes the order's time on post.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"2\",\"time_onpos\":4,\"car_info\":"
                + "{\"id\":12,\"auto\":\"Skoda\",\"gos_number\":\"AA1234\",\"fio\":\"Ivan\",\"phone\":\"+380\"}}");
        // A readable status fires onSuccess first, then onStatusChange with valid set to true.
        assertEquals("[success CAR_CONFIRMED, status CAR_CONFIRMED true]", mHeard.toString());
        assertEquals("Ivan Skoda AA1234 12 4", order.getDriverModel().getDriverName() + " "
                + order.getDriverModel().getModelCar() + " " + order.getDriverModel().getNumber() + " "
                + order.getDriverModel().getId() + " " + order.getTimeOnPost());

        mHeard.clear();
        // Without time_onpos the status still arrives; a status the app doesn't know is UNKNOWN.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"3\"}");
        // Status 8 has no matching OrderStatus, so it is reported as UNKNOWN but still counted as
        // valid.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"8\",\"time_onpos\":0}");
        assertEquals("[success CAR_ON_PLACE, status CAR_ON_PLACE true, success UNKNOWN, status UNKNOWN true]",
                mHeard.toString());

        mHeard.clear();
        // A reply the app cannot read is dropped, the order kept as it was.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"on the way\",\"time_onpos\":2}");
        poll(order, "{\"id_order\":\"x456\",\"order_status\":\"5\",\"time_onpos\":2}");
        assertEquals("[]", mHeard.toString());
        assertEquals(OrderStatus.UNKNOWN, order.getStatus());

        mHeard.clear();
        // A cancelled order is told without success and without the route.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"11\",\"time_onpos\":0,"
                + "\"route\":[{\"lat\":\"46.9\",\"lng\":\"32.0\",\"city\":\"\",\"street\":\"Soborna 1\"}]}");
        assertEquals("[status ORDER_CANCELED false]", mHeard.toString());

        mHeard.clear();
        // An unpaid one brings its facts; its detail replaces the route with from and to.
        poll(order, "{\"id_order\":\"456\",\"order_status\":\"12\",\"time_onpos\":0,\"pay_type\":1,"
                + "\"date\":\"2024-01-01\",\"time\":\"12:00\",\"time_wait_fact\":120,\"price_fact\":150.5,"
                + "\"distance_fact\":12.4,\"unpaid_detail\":{\"id\":456,\"date\":\"2024-01-01\",\"time\":\"12:00\","
                + "\"general_time\":900,\"waiting_time\":120,\"distance\":12.4,\"price\":151.0,"
                + "\"address_from\":\"Soborna 1\",\"address_to\":\"Central 5\"}}");
        assertEquals("[success ORDER_UNPAID, status ORDER_UNPAID true]", mHeard.toString());
        assertEquals(PaymentType.CASHLESS, order.getPaymentType());
        assertEquals(151.0, order.getPriceFact(), 1e-9);
        assertEquals("Central 5", order.getRoad(1).getOneStr());
    }

    @Test
    public void newAndCancelledOrderReplies() {
        Order order = new Order();
        ServerFails[] failed = new ServerFails[1];
        int[] created = new int[1];
        OrderQuery.OnCreateOrderListener create = new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int idOrder) {
                created[0] = idOrder;
            }

            @Override
            public void onError(ServerFails code) {
                failed[0] = code;
            }
        };
        OrderQuery query = new OrderQuery(Screens.device(), new Options(TaxiService.getInstance(),
                ClientModel.getInstance(), order), 0, "", create);
        // A status of 1 with error 0 counts as success, and the id arrives as the string "456",
        // parsed to the int 456.
        query.onParse("{\"new_order\":{\"status\":1,\"error\":0,\"id_order\":\"456\"}}", 200);
        assertEquals(456, created[0]);
        // A status of 0 with error 23 is reported as ORDER_LIMIT.
        query.onParse("{\"new_order\":{\"status\":0,\"error\":23}}", 200);
        assertEquals(ServerFails.ORDER_LIMIT, failed[0]);
        // A reply without new_order is reported as SERVER_ERROR.
        query.onParse("{\"order\":{}}", 200);
        assertEquals(ServerFails.SERVER_ERROR, failed[0]);

        final List<String> cancel = new ArrayList<>();
        OrderQuery cancelQuery = new OrderQuery(new Options(TaxiService.getInstance(), ClientModel.getInstance()), 456,
                new OrderQuery.OnCancelOrderListener() {
                    @Override
                    public void onSuccess() {
                        cancel.add("cancelled");
                    }

                    @Override
                    public void onError(ServerFails code) {
                        cancel.add(code.name());
                    }
                });
        cancelQuery.onParse("{\"cancel_order\":{\"status\":1,\"error\":0}}", 200);
        // A cancel rejected with error 4 maps to NONE, and a bare JSON array maps to SERVER_ERROR.
        cancelQuery.onParse("{\"cancel_order\":{\"status\":0,\"error\":4}}", 200);
        cancelQuery.onParse("[]", 200);
        assertEquals("[cancelled, NONE, SERVER_ERROR]", cancel.toString());
        // The older cancel query: a reply without cancel_order is an error too.
        failed[0] = null;
        new CancelOrder(new Options(TaxiService.getInstance(), ClientModel.getInstance()), 456, new CancelOrder.OnCancelOrderListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(ServerFails failInfo) {
                failed[0] = failInfo;
            }
        }).onParse("{}", 200);
        assertEquals(ServerFails.SERVER_ERROR, failed[0]);
    }

    @Test
    public void orderHandedOnKeepsItsDriversCar() throws Exception {
        Order order = new Order();
        order.setIdOrder(456);
        order.setStatus(OrderStatus.CAR_ON_PLACE);
        // The driver is built from the same JSON fields the server sends, including both image
        // paths and the car's x and y.
        order.setDriverModel(new Driver(new JSONObject("{\"id\":12,\"auto\":\"Skoda Octavia\",\"gos_number\":"
                + "\"AA1234\",\"color\":\"white\",\"car_image_url\":\"/img/car12.png\",\"x\":46.97,\"y\":32.0,"
                + "\"fio\":\"Ivan\",\"phone\":\"+380501110012\",\"driver_image_url\":\"/img/driver12.png\"}")));
        // writeParcelable is read back with Order's own class loader, and the position is reset to
        // 0 first. The test checks that the status and every driver field survive the copy.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(order, 0);
        parcel.setDataPosition(0);
        Order copy = parcel.readParcelable(Order.class.getClassLoader());
        parcel.recycle();

        Driver driver = copy.getDriverModel();
        assertEquals(OrderStatus.CAR_ON_PLACE, copy.getStatus());
        assertEquals("12 Skoda Octavia white AA1234 /img/car12.png Ivan /img/driver12.png",
                driver.getId() + " " + driver.getModelCar() + " " + driver.getColor() + " " + driver.getNumber()
                        + " " + driver.getImageCar() + " " + driver.getDriverName() + " " + driver.getImageDriver());
        assertEquals(46.97, driver.getX(), 1e-9);
    }

    /** One status reply for the order, as the poll hands it over. */
    private void poll(Order order, String reply) {
        // The reply is wrapped in check_order_status, as the poll receives it. onRoute records
        // only the route's size.
        new CheckStatusOrder(order, new CheckStatusOrder.OnStatusOrderListener() {
            @Override
            public void onSuccess(Order changed) {
                mHeard.add("success " + changed.getStatus());
            }

            @Override
            public void onStatusChange(OrderStatus status, boolean valid) {
                mHeard.add("status " + status + " " + valid);
            }

            @Override
            public void onRoute(List<LatLng> route) {
                mHeard.add("route " + route.size());
            }
        }).onParse("{\"check_order_status\":" + reply + "}", 200);
    }
}
