/*
 * Contract between the payment screen and its presenter: the activity starts and stops status
 * polling and sets up card payment, while the presenter pushes formatted order values back through
 * ActivityView.
 */
package org.ta.easy.visa;

import android.app.Activity;
import android.text.Spanned;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

public interface iPayment {
    interface ActivityView {
        Activity getActivity();

        void fillDateTime(String date, String time);

        void addressList(List<AddressPush> road);

        void lengthArrival(Spanned arrivalEdit);

        /**
         * The presenter passes two values: total trip time, then actual waiting time.
         */
        void time(Spanned... value);

        void totalPrice(Spanned totalPrice);

        void paySuccessNotice();

        void showProgressDialog();

        void hideProgressDialog();

        void showEvaluateDriver(int orderId);
    }

    interface Presenter {
        void doStart(Order order);

        void doUpdateParams(Order order);

        void doStopChecker();

        void doInitBraintreeFragment(String braintreeToken);

    }
}
