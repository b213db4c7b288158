/*
 * Foreground service that repeatedly polls the status of one order and reports it to one bound
 * listener and, when no client is bound, to a status notification. start gives the order to a
 * ManageTimerWrapper, whose doThis sends a CheckStatusOrder request with a 3000 delay passed to
 * ManageTimer. The request callbacks store the order, route and status in fields and post messages
 * to ManageTimerHandler on the main looper, which passes the stored values to the listener. A
 * changed status also runs lookupStatus, which updates the notification, may play a sound and, on
 * terminal statuses, stops polling and the service.
 */
package org.ta.easy.service;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.PaymentActivity;
import org.ta.easy.activity.SwitchMapOrderWaiting;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.queries.api.CheckStatusOrder;
import org.ta.easy.utils.ManageTimer;
import org.ta.easy.utils.Notify;
import org.ta.easy.utils.Scoring;

public class StatusObserver extends ExtendService {

    /**
     * Handler on the main looper that carries callback results to the listener on the UI thread.
     */
    private ManageTimerHandler mHandler;
    private ManageTimerWrapper mManageTimer;
    /**
     * Set by LocalBinder.getService and cleared by removeListener and onDestroy; while it is null,
     * results are still stored but not forwarded.
     */
    private OnStatusObserverListener mListener;
    public static int FOREGROUND_SERVICE = 2004;

    private List<LatLng> mRoute = new ArrayList<>();
    private OrderStatus mStatus = OrderStatus.UNKNOWN;
    /**
     * Last status given to lookupStatus. onStatusChange compares with it, so notification and
     * sound run only on a change. It starts as null, so the first reported status always counts as
     * a change.
     */
    private OrderStatus mLastStatus;
    private boolean mStatusValid = true;
    private boolean mScoring = true;
    /**
     * Set by clients through setBindValue; while true, lookupStatus leaves the notification
     * untouched.
     */
    private boolean isBind = false;

    private Scoring mAudioScoring;
    private Notify mNotify;
    private Order mOrder;
    /**
     * Intent used by every notification update to open SwitchMapOrderWaiting; onStatusChange
     * refreshes its THIS_IS_WHOLE_ORDER extra with the latest order.
     */
    private Intent mOpenHidden;

    public void removeListener() { mListener = null; }

    @Override
    public void onDestroy() {
        // The timer is stopped before the fields its polls write to are cleared.
        mManageTimer.onStop();
        mListener = null;
        mOrder = null;
        mRoute.clear();
        mStatus = OrderStatus.UNKNOWN;
        super.onDestroy();
    }

    /**
     * A new LocalBinder for each bind, and every one of them points to this same service.
     */
    @Override
    public Binder getBindClass() { return new LocalBinder(); }

    public class LocalBinder extends Binder {
        /**
         * Binding and setting the listener happen in one call. A later call replaces the earlier
         * listener, so only the latest caller receives results.
         */
        public StatusObserver getService(OnStatusObserverListener listener){
            StatusObserver.this.mListener = listener;
            return StatusObserver.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new ManageTimerHandler(getApplicationContext().getMainLooper(), this);
        mManageTimer = new StatusObserver.ManageTimerWrapper(mHandler);
        if(mNotify == null) mNotify = new Notify(getApplicationContext(), this);

        mAudioScoring = new Scoring(this);
        mOpenHidden = new Intent(getBaseContext(), SwitchMapOrderWaiting.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command shows the notification again for the current status: the searching
        // text while the status is UNKNOWN, otherwise lookupStatus with isFirst false, so no sound
        // plays again.
        super.onStartCommand(intent, flags, startId);

        if(mStatus.isUnknown()){
            mNotify.addContent(R.string.app_name, R.string.searching_car).show();
        } else {
            lookupStatus(mStatus, mNotify, mAudioScoring, isBind, false);
        }

        // A recreated instance starts with fresh fields, so it shows the searching text until
        // start is called again.
        return START_STICKY;
    }

    public void setScoring(boolean value) { mScoring = value; }

    public void setBindValue(boolean value) { isBind = value; }

    public void start(Order order){
        // A null order is ignored and the timer is not started. setOrder returns the wrapper, so
        // the order is stored before onStart runs.
        if(order != null) mManageTimer.setOrder(order).onStart();
    }

    /**
     * stopForeground(true) also removes the notification. stopSelf ends the service once no client
     * is still bound.
     */
    private void stop(){
        mManageTimer.onStop();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Opens PaymentActivity in a new, cleared task and passes the latest polled order as
     * ORDER_UNPAID.
     */
    private void getPayment() {
        startActivity(
                new Intent(getBaseContext(), PaymentActivity.class)
                        .putExtra("ORDER_UNPAID", mOrder)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
        );
    }

    private CheckStatusOrder.OnStatusOrderListener getListener() {
        return new CheckStatusOrder.OnStatusOrderListener() {

            @Override
            public void onSuccess(Order order) {
                // Each callback only writes a field and posts a message. The handler reads the
                // field when the message runs, so it forwards the latest value even if another
                // poll overwrote it in between.
                mOrder = order;
                mHandler.obtainMessage(ManageTimerHandler.SUCCESS_REQUEST_MESSAGE).sendToTarget();
            }

            @Override
            public void onRoute(List<LatLng> route) {
                mRoute = route;
                mHandler.obtainMessage(ManageTimerHandler.ROUTE_REQUEST_MESSAGE).sendToTarget();
            }

            // lookupStatus runs at once inside the callback, and the STATUS message is handled
            // later. So on a terminal status the timer is already stopped by the time the listener
            // hears of it.
            @Override
            public void onStatusChange(OrderStatus status, boolean isStatusValid) {
                mStatus = status;
                mStatusValid = isStatusValid;
                if(mLastStatus != mStatus) {
                    // The order is attached first because the notification updates in lookupStatus
                    // use mOpenHidden.
                    mOpenHidden.putExtra("THIS_IS_WHOLE_ORDER", mOrder);
                    lookupStatus(status, mNotify, mAudioScoring, isBind, true);
                }
                mHandler.obtainMessage(ManageTimerHandler.STATUS_REQUEST_MESSAGE).sendToTarget();
            }
        };
    }

    /**
     * The isBind parameter shadows the field of the same name. isFirst true allows the status
     * sound, which also needs mScoring. While bound, the notification is left alone. Terminal
     * statuses stop the service whether or not a client is bound.
     */
    private void lookupStatus(OrderStatus status, Notify notification, Scoring scoring, boolean isBind, boolean isFirst){
        // Recorded first, so a repeated status is skipped. For example, if two polls in a row
        // return CAR_CONFIRMED, the second finds mLastStatus equal and plays no sound and leaves
        // the notification alone.
        mLastStatus = status;
        // UNKNOWN and any status without a case only update mLastStatus.
        switch (status){
            case CAR_SEARCH:

                if(scoring != null && mScoring && isFirst) scoring.orderOk();

                if(!isBind) notification
                        .addContent(R.string.app_name, R.string.searching_car).update(mOpenHidden);
                break;

            case CAR_ASSIGNED_NOT_CONFIRMED:
                if(!isBind) notification
                        .addContent(R.string.app_name, R.string.order_in_process).update(mOpenHidden);
                break;

            case CAR_CONFIRMED:

                if(scoring != null && mScoring && isFirst) scoring.carOk();

                if(!isBind) notification
                        .addContent(R.string.app_name, R.string.car_on_theway).update(mOpenHidden);
                break;

            case CAR_ON_PLACE:

                if(scoring != null && mScoring && isFirst) scoring.carOnPos();

                if(!isBind) notification
                        .addContent(R.string.app_name, R.string.car_has_arrived).update(mOpenHidden);
                break;

            case PASSENGER_IN_CAR:
                if(!isBind) notification
                        .addContent(R.string.app_name, R.string.nice_trip).update(mOpenHidden);
                break;

            case ORDER_COMPLETE:
                if(!isBind) notification.cancel();
                stop();
                break;

            case ORDER_PAY_FAILED:
            // Both unpaid outcomes open the payment screen before the service stops.
            case ORDER_UNPAID:
                if(!isBind) notification.cancel();
                getPayment();
                stop();
                break;

            case ORDER_CANCELED:

                if(scoring != null && mScoring && isFirst) scoring.orderCancel();

                if(!isBind) notification.cancel();
                stop();
                break;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages don't keep a destroyed service
     * alive. Messages that arrive after it is collected are dropped.
     */
    private static class ManageTimerHandler extends Handler {
        private final WeakReference<StatusObserver> serviceRef;
        private static final int SUCCESS_REQUEST_MESSAGE = 2001;
        private static final int ROUTE_REQUEST_MESSAGE = 2002;
        private static final int STATUS_REQUEST_MESSAGE = 2003;

        ManageTimerHandler(Looper looper, StatusObserver service) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            StatusObserver service = serviceRef.get();
            if (service != null) {
                // The message code only says which field changed; its value is read from the
                // service at handling time. With no listener set, the message has no effect.
                switch (message.what){
                    case SUCCESS_REQUEST_MESSAGE:
                        if(service.mListener != null) service.mListener.onSuccess(service.mOrder);
                        break;

                    case ROUTE_REQUEST_MESSAGE:
                        if(service.mListener != null) service.mListener.onRoute(service.mRoute);
                        break;

                    case STATUS_REQUEST_MESSAGE:
                        if(service.mListener != null) service.mListener.onStatusChange(service.mStatus, service.mStatusValid);
                        break;
                }
            }
        }
    }

    /**
     * An inner, non-static class, so doThis can reach getListener of the enclosing service.
     */
    private class ManageTimerWrapper extends ManageTimer {

        private static final long DELAY = 3000;

        private Order order;

        ManageTimerWrapper(ManageTimerHandler handler) {
            super(handler, DELAY);
        }

        public ManageTimerWrapper setOrder(Order order) {
            this.order = order;
            return this;
        }

        @Override
        public boolean checkThis() {
            return true;
        }

        @Override
        public void doThis(Handler handler) {
            // Each tick sends a new request for the stored order with a new callback object.
            // Results come back through the callbacks that getListener builds.
            new CheckStatusOrder(order, getListener());
        }
    }
}
