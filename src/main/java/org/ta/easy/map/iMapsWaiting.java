package org.ta.easy.map;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;

/**
 * The waiting-for-car screen and its presenter.
 */
public interface iMapsWaiting {

    interface ActivityView {
        void setOrder(Order order);

        Order getOrder();

        /**
         * Only final states are passed: complete, canceled, unpaid, pay failed.
         */
        void onChangeState(OrderStatus status);

        void onOrderAddresses(List<AddressPush> road);

        /**
         * Stage 0 searching, 1 in process, 2 assigned, 3 arrived, 4 in the car.
         */
        void showSearchingCar(int stage);

        void hideSearchingCar();

        void showArrivalCar();

        void hideArrivalCar();

        void doUpdateTaxiCarInfo(String currentStatus, String time, String car, String color,
                                 String gosNumber, String photoCar, String photoDriver, String driver);

        void doPhoneButtonVisible(boolean visible);

        /**
         * The passenger is in the car.
         */
        void doSwitchCurrentStateView();
    }

    interface Presenter {
        void doStart(Order order);

        void doPause();

        void doResume();

        void doStop();

        void doDestroy();

        void doOrderRemove(int orderId);
    }
}
