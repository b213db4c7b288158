/*
 * Drives the payment screen for one order: doStart runs a background thread that posts a
 * CheckStatusOrder query to the main thread every 1500 ms. Its results refresh the view through
 * doUpdateParams, and on completion they stop the polling and show the success notice and,
 * optionally, the driver rating. The volatile continueLoop and mThread fields are shared by the
 * poller, doStopChecker and later doStart calls. The wrapped activity serves as the Context for
 * formatting and as the host of the Braintree fragment, whose nonce and error callbacks come back
 * here.
 */
package org.ta.easy.visa;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.maps.model.LatLng;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Locale;

import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.utils.UIUtil;

public class PresenterPaymentActivity extends ContextWrapper implements iPayment.Presenter, PaymentMethodNonceCreatedListener,
        BraintreeErrorListener {
    private iPayment.ActivityView view;
    private volatile Thread mThread;
    private volatile boolean continueLoop = true;
    /**
     * Milliseconds the poller sleeps between posting two status checks.
     */
    private int delay = 1500;

    /**
     * The activity becomes the base context, so getBaseContext() below returns it for formatting
     * and toasts.
     */
    public PresenterPaymentActivity(PaymentActivity view) {
        super(view);
        this.view = view;
    }

    @Override
    public void doStart(Order order) {
        // Polls until the order is complete or doStopChecker clears continueLoop. Each pass posts
        // one status check to the main thread, then sleeps. A later doStart replaces the thread,
        // and the one replaced ends after its sleep, so one thread polls at a time.
        continueLoop = true;
        mThread = new Thread() {
            @Override
            public void run() {
                Log.i("checkStatusOrder", "PaymentActivity -> onStart -> presenter doStart");
                while (continueLoop && mThread == this) {
                    // Posting through a main-looper Handler creates each CheckStatusOrder on the
                    // UI thread, not on the poller.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new CheckStatusOrder(order, new CheckStatusOrder.OnStatusOrderListener() {
                                @Override
                                public void onRoute(List<LatLng> list) {
                                }

                                @Override
                                public void onSuccess(Order order) {
                                    Log.i("checkStatusOrder", "PAY -> CheckStatusOrder -> onSuccess" + order);
                                    doUpdateParams(order);
                                }

                                @Override
                                public void onStatusChange(OrderStatus status, boolean evaluation) {
                                    if (status != null) {
                                        // A check answering after polling stopped (after the
                                        // first completion or payment) is not acted on again.
                                        if (status.isComplete() && continueLoop) {
                                            continueLoop = false;
                                            // Interrupting wakes the poller from its sleep; the
                                            // exception is caught below and the cleared flag then
                                            // ends the loop at once instead of after the delay.
                                            if (mThread.isAlive()) {
                                                mThread.interrupt();
                                            }

                                            view.paySuccessNotice();
                                            if (evaluation) {
                                                // order here is the one passed to doStart, not the
                                                // refreshed order from onSuccess.
                                                view.showEvaluateDriver(order.getIdOrder());

                                            }
                                        } else if (status.isPaymentFailed()) {
                                            view.hideProgressDialog();
                                        }
                                    }
                                }
                            });
                        }
                    });

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    public void doUpdateParams(Order order) {
        updateTotalPrice(order);
        view.fillDateTime(order.getDate(), order.getTime());
        view.addressList(order.getRoad());
        // The actual distance is rendered in the unit of measure that TaxiService reports for this
        // context.
        view.lengthArrival(UIUtil.getFormattedDistanceMeasureHTML(getBaseContext(),
                order.getDistanceFact(),
                TaxiService.getInstance().getMeasure(getBaseContext())));

        // Passes the total trip time first, then the actual waiting time.
        view.time(
                UIUtil.getFormattedTimeHTML(getBaseContext(), order.getGeneralTime()),
                UIUtil.getFormattedTimeHTML(getBaseContext(), order.getTimeWaitFact()));

    }

    private void updateTotalPrice(Order order) {
        double price = order.getPriceFact();
        // Dots become commas so that either locale style gives one form: 1234.5 formats as
        // "1,234.50" or "1.234,50", and both become "1,234,50".
        String strPrice = String.format(Locale.getDefault(), "%,.2f", price)
                .replace(".", ",");
        // the last separator splits off the decimals; earlier ones are grouping
        int separator = strPrice.lastIndexOf(',');
        // The split relies on the text containing a comma, which holds where the locale's decimal
        // separator is a dot or a comma; "1,234,50" gives "1,234" and "50".
        String[] parts = {strPrice.substring(0, separator), strPrice.substring(separator + 1)};

        // Renders the whole part large, the decimals small and the currency smaller still, joined
        // by a comma and a non-breaking space.
        strPrice = String.format(Locale.getDefault(),
                "<big>%s</big>,<small>%s</small>&nbsp<small><small>%s</small></small>",
                parts[0], parts[1],
                TaxiService.getInstance().getCurrency());

        view.totalPrice(Html.fromHtml(strPrice));
    }

    @Override
    public void doStopChecker() {
        // Polling stops after the current sleep; the thread is not interrupted. doStart polls
        // again.
        continueLoop = false;
    }

    @Override
    public void doInitBraintreeFragment(String braintreeToken) {
        try {
            // The view is cast to Activity, so it must be one; the constructor's PaymentActivity
            // satisfies this.
            BraintreeFragment braintreeFragment = BraintreeFragment.newInstance((Activity) view, braintreeToken);
            // Registers this presenter for both the nonce-created and the error callbacks.
            braintreeFragment.addListener(this);

        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception error) {
        Toasty.error(getBaseContext(), "Houston we have a problem", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        view.hideProgressDialog();
    }


}
