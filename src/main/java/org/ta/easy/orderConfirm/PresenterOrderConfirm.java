/*
 * Drives the order-confirmation screen by filling the view from the order and service settings,
 * picking a tariff and asking the server for cost, distance, bonus and price limits, which come
 * back through listener callbacks that write into the view's Order. A chosen pre-order date waits
 * in mPreOrderTime until a time completes it and it passes the fifteen-minute to seven-day window.
 * Creating an order sends the view's Order and, on success, saves the last route as JSON. The
 * tariff dialog edits copies of the choices and applies them only on confirm, then recalculates
 * the price.
 */
package org.ta.easy.orderConfirm;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ta.easy.R;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.CalculateRoad;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.view.recycler.OnRecyclerViewCheckListener;
import org.ta.easy.view.recycler.RecyclerAdditionalListAdapter;
import org.ta.easy.view.recycler.RecyclerCarTariffListAdapter;
import org.ta.easy.view.widget.tabview.RangeView;

/**
 * Wraps the activity as its Context, so getBaseContext() returns the same activity that serves as
 * the view.
 */
public class PresenterOrderConfirm extends ContextWrapper implements FPresenterOrderConfirm {
    /**
     * Upper bound for a pre-order, counted from the current moment.
     */
    private static final int SEVEN_DAYS = 7;
    /**
     * Lower bound for a pre-order: 1000 * 60 * 15 = 900000 ms after now.
     */
    private final static long FIFTEEN_MINUTES = 1000 * 60 * 15;

    /**
     * Replaced on every route update from the price calculation; if no update has arrived when an
     * order is created, the empty list is saved as "[]".
     */
    private List<LatLng> mRouteList = new ArrayList<>();
    private FOrderConfirmView view;
    /**
     * Null until a date is chosen; reset to null when a chosen date and time fail validation.
     */
    private PreOrderTime mPreOrderTime;

    /**
     * The activity must implement FOrderConfirmView, because it is stored as the view and also
     * cast to Activity when preferences are written.
     */
    public PresenterOrderConfirm(OrderActivity view) {
        super(view);
        this.view = view;
    }

    @Override
    public void doStart(TaxiService taxiService, TaxiServiceSettings taxiServiceSettings, Order order, boolean firstStart) {
        // Card payment is hidden when the settings do not ask to show it.
        view.doHideUsesVisa(!taxiServiceSettings.isShowPayCard());

        // установление воспроизводимого списка
        view.doUpdateAddressList(order.getRoad());
        view.doPreOrderFieldVisible(taxiServiceSettings.isUseAdvancedOrder());
        view.doInsertPreOrderToField(order.getPreOrderTime());
        view.doInsertCommentToField(order.getComment());

        // Three cases: the order has no tariff, the order already names one, or the service has no
        // tariffs, in which case null is passed as the tariff name.
        if (taxiService.getTariffsList().size() > 0) {
            if (order.getTariffCar() == null || order.getTariffCar().isEmpty()) {
                int tariff = taxiServiceSettings.getTariffDefault();

                // The settings default is used when it is non-negative or when getTariff(0)
                // returns null; otherwise the first tariff is used. With default 2, the order gets
                // "2" and the tariff whose car type equals "2" ignoring case is shown; if none
                // matches, no name is filled.
                if (tariff >= 0 || taxiService.getTariff(0)==null) {
                    // берем тариф по умолчанию из настроек

                    order.setTariffCar(String.valueOf(tariff));
                    for (Tariffs.Tariff t : taxiService.getTariffsList()) {
                        if (t.getCarType().equalsIgnoreCase(String.valueOf(tariff))) {
                            view.doFillTariffName(t);
                            break;
                        }
                    }

                } else {
                    // берем первый доступный

                    order.setTariffCar(taxiService.getTariff(0).getCarType());
                    view.doFillTariffName(taxiService.getTariff(0));
                }
            } else {
                // тариф уже задан в заказе
                for (Tariffs.Tariff t : taxiService.getTariffsList()) {
                    if (t.getCarType().equalsIgnoreCase(order.getTariffCar())) {
                        view.doFillTariffName(t);
                        break;
                    }
                }
            }
        } else {
            view.doFillTariffName(null);
        }

        // The tariff dialog opens at start only when the settings ask for it and firstStart is true.
        if (taxiServiceSettings.isTariffsDialogNeedOpen() && firstStart) {
            doOpenTariffsSelection();
        }

        // Runs last so the calculation sees the tariff already written into the order.
        doCalculatePrice();
    }

    @Override
    public void doCalculatePrice() {
        // onSuccess, onError and onRouteError hide the progress bar again.
        view.doSwitchVisibilityProgressBar(View.VISIBLE);

        new CalculateRoad(
            new Options(TaxiService.getInstance(), ClientModel.getInstance(), view.getOrder()),
            new CalculateRoad.OnCalculateCostListener() {
                @Override
                public void onSuccess(Order order, double bonus, boolean proposePrice) {
                    // Writes cost and distance back into the view's Order so a later
                    // doActionCreateOrder sends them.
                    view.getOrder().setDistance(order.getDistance());
                    view.getOrder().setCost(order.getCost());
                    // A negative bonus sets the bonusAction flag, and the same bonus value is
                    // passed as the discount.
                    view.doInsertCalculateInformation(proposePrice, bonus < 0,
                            order.getCost(),
                            order.getDistance(),
                            bonus);
                    view.doSwitchVisibilityProgressBar(View.GONE);
                }

                @Override
                public void onError(ServerFails errorCode) {
                    errorCode.showError(getBaseContext());
                    view.doSwitchVisibilityProgressBar(View.GONE);
                }

                @Override
                public void onBonus(double minSum, double bonusAll, double maxSum, double bonusSum) {
                    // Arguments are reordered to match the view: bonusAll goes in as the balance,
                    // maxSum as the maximum, minSum as the minimum and bonusSum as the rate.
                    view.doInsertBonusToField(bonusAll, maxSum, minSum, bonusSum);
                }

                @Override
                public void onProposePrice(boolean propose, double min, double max, double distanceCost, double baseCost) {
                    // distanceCost fills the view's defaultPrice and baseCost fills its step.
                    view.doProposePriceLimit(propose, min, max, distanceCost, baseCost);
                }

                @Override
                public void onCostError() {
                }

                @Override
                public void onDistanceError() {
                    view.doCalculationDistanceError();
                }

                @Override
                public void onRouteError() {
                    view.doSwitchVisibilityProgressBar(View.GONE);
                }

                @Override
                public void onRouteListUpdate(ArrayList<LatLng> routeList) {
                    // Keeps a copy, so later changes to the listener's list do not reach the saved
                    // route.
                    mRouteList = new ArrayList<>(routeList);
                }
            });
    }

    @Override
    public void doActionCreateOrder(double proposePrice, String comment) {
       // Sends the view's current Order with the proposed price and comment; the outcome arrives
       // on one of the two callbacks below.
       new OrderQuery(getBaseContext(),
                new Options(TaxiService.getInstance(), ClientModel.getInstance(), view.getOrder()),
                proposePrice, comment, new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int idOrder) {
                // Id and CAR_SEARCH status are set on the order before the view is told to open
                // it, so the view sees both.
                view.getOrder().setIdOrder(idOrder);
                view.getOrder().setStatus(OrderStatus.CAR_SEARCH);
                view.doOrderAction(FOrderConfirmView.OrderAction.OPEN_ORDER);
                saveArrayList(mRouteList);
            }

            @Override
            public void onError(ServerFails failCode) {
                view.doOrderAction(FOrderConfirmView.OrderAction.FAIL_ORDER);
                failCode.showError(getBaseContext());
            }
        });
    }

    /**
     * Serialises the route with Gson and stores it under the key "route" in the default shared
     * preferences; apply() writes in the background, so the call returns before the value reaches
     * storage.
     */
    public void saveArrayList(List<LatLng> locations) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences((Activity) view).edit();
        Gson gson = new Gson();
        String json = gson.toJson(locations);
        Log.i("fixCurrentCoordinates","SharedPreferences insert order: "+json+"");
        editor.putString("route", json);
        editor.apply();
    }

    @Override
    public void doSaveSelectedTime(int hour, int minute) {
        // With no date chosen yet, today's date is used so the time can still be applied.
        if (mPreOrderTime == null)
            doSaveSelectedDate(getYear(), getMonth(), getDay());

        int year = mPreOrderTime.getYear();
        int month = mPreOrderTime.getMonth();
        int day = mPreOrderTime.getDay();
        mPreOrderTime.setHour(hour);
        mPreOrderTime.setMinute(minute);

        // With the clock at 10:00, choosing 10:10 today fails (earlier than 10:15), the field
        // shows now instead and mPreOrderTime is cleared; choosing 10:20 passes and triggers a new
        // price calculation.
        if (validateDate(mPreOrderTime)) {
            mPreOrderTime.setPreOrderTime(hour, minute, day, month, year);
            view.doInsertPreOrderToField(mPreOrderTime);
            doCalculatePrice();
        } else {
            // Cleared so the next time selection starts again from today's date.
            mPreOrderTime = null;
            doSetNowData();
        }
    }

    @Override
    public void doSaveSelectedDate(int year, int month, int day) {
        // A new object each time, so any time set earlier is dropped until doSaveSelectedTime sets
        // it again.
        mPreOrderTime = new PreOrderTime();
        mPreOrderTime.setDay(day);
        mPreOrderTime.setMonth(month);
        mPreOrderTime.setYear(year);
    }

    @Override
    public void doSetNowData() {
        // Only the view field is set to now; mPreOrderTime is left unchanged.
        view.doInsertPreOrderToField(new PreOrderTime().atNow());
        doCalculatePrice();
    }

    /**
     * Accepts a time in the range from now plus fifteen minutes up to, but not including, now plus
     * seven days; null and out-of-range values return false, and only the upper-bound failure
     * shows a toast.
     */
    private boolean validateDate(PreOrderTime preOrderTime) {
        if (preOrderTime != null) {
            if (preOrderTime.getInMilliseconds()  >= (System.currentTimeMillis() + FIFTEEN_MINUTES)) {
                if ( preOrderTime.getInMilliseconds() < getDaysPlus(SEVEN_DAYS)) {
                    return true;
                }
                Log.e("order", "preOrder date > current time + 7 day");
                Toasty.info(getBaseContext(), R.string.travel_not_support, Toast.LENGTH_SHORT).show();
            } else {
                Log.e("order", "preOrder date < current time");
            }
        }
        return false;
    }

    @Override
    public void doOpenDatePicker(PreOrderTime preOrderTime) {
        // A year of 0 is taken as no date set, so the picker opens on today's date.
        if (preOrderTime.getYear() == 0) {
            view.doDatePickerShow(this, getYear(), getMonth(), getDay());
        } else {
            view.doDatePickerShow(this, preOrderTime.getYear(), preOrderTime.getMonth(), preOrderTime.getDay());
        }
    }

    /**
     * Calendar.add rolls over month and year ends and keeps the current time of day, so the result
     * is the same clock time seven days later.
     */
    private long getDaysPlus(int numOfDaysToAdd) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, numOfDaysToAdd);
        return calendar.getTime().getTime();
    }

    @SuppressWarnings("unused")
    private long getNow() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        return calendar.getTime().getTime();
    }

    @SuppressWarnings("unused")
    private int getHour() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
    }

    @SuppressWarnings("unused")
    private int getMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    private int getDay() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_MONTH);
    }

    private int getMonth() {
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, the form this class passes to
        // doSaveSelectedDate.
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.MONTH) + 1;
    }

    private int getYear() {
        return Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);
    }

    @Override
    public void doOpenTariffsSelection() {
        // Inflated with no parent; the view is then used as the dialog's content.
        View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_tariffs, null);
        showTariffsDialog(v);
    }

    private void showTariffsDialog(View v) {
        // One-element array so the anonymous listener can change the selection that the confirm
        // button reads.
        final int[] selected = new int[1];
        final TaxiService taxiService = TaxiService.getInstance();
        final Order order = view.getOrder();

        RangeView customView = (RangeView) v.findViewById(R.id.custom_view);
        customView.setTabContent(new int[]{R.string.tariff, R.string.services});

        RecyclerCarTariffListAdapter tariffAdapter = new RecyclerCarTariffListAdapter(v.getContext());
        final RecyclerAdditionalListAdapter additionalAdapter = new RecyclerAdditionalListAdapter(v.getContext());

        customView.setPageUpdate(0, tariffAdapter, tariffAdapter.getLayoutManager(),
                R.string.no_tariffs);
        customView.setPageUpdate(1, additionalAdapter, additionalAdapter.getLayoutManager(),
                R.string.no_additional);

        additionalAdapter.setCurrencyName(taxiService.getCurrency());

        // Stays 0, the first tariff, when the order has no tariff or no car type matches.
        int selectTariff = 0;
        for (int i = 0; i < taxiService
                .getTariffsList().size(); i++) {
            if (order.getTariffCar() != null)
                if (taxiService.getTariffsList().get(i).getCarType().equalsIgnoreCase(
                        order.getTariffCar())) {
                    selectTariff = i;
                    break;
                }
        }
        tariffAdapter.setDataChanged(taxiService.getTariffsList(), selectTariff);

        // запоминаем выбранный тариф для кнопки подтверждения
        selected[0] = selectTariff;
        tariffAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            @Override
            public void onCheck(View view, int position, boolean isCheck) {
                if (isCheck) {
                    selected[0] = position;
                }
            }
        });

        //доп услуги
        LinkedHashMap<Tariffs.Additional, Boolean> mapAdditional = new LinkedHashMap<>();
        // разметка уже выбранного списка
        for (Tariffs.Additional additional : taxiService.getAdditionalList()) {
            boolean isCheck = false;
            // поиск в списке, уже сохранённом в заказе
            for (int additionalId : order.getTariffAdditional()) {
                if (additionalId == additional.getId()) {
                    isCheck = true;
                    break;
                }
            }
            mapAdditional.put(additional, isCheck);
        }
        additionalAdapter.setDataChanged(mapAdditional);

        // A copy: the order takes it only on "complete", so "cancel" leaves the order's services.
        final List<Integer> additions = new ArrayList<>(order.getTariffAdditional());

        additionalAdapter.setOnRecyclerViewCheckListener(new OnRecyclerViewCheckListener() {
            @Override
            public void onCheck(View view, int position, boolean isCheck) {
                if (!isCheck) {
                    for (Integer i : additions) {
                        if (i == taxiService.getTariffAdditional(position).getId()) {
                            additions.remove(i);
                            break;
                        }
                    }
                } else {
                    int id = taxiService.getTariffAdditional(position).getId();
                    // Added without a duplicate check, so checking a service twice stores its id
                    // twice.
                    additions.add(id);
                }
            }
        });

        // Построение диалога
        new AlertDialog.Builder(getBaseContext())
                .setView(customView)
                .setCancelable(false)
                .setPositiveButton(R.string.complete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Applies both edits only on confirm; the tariff changes only when
                        // getTariff returns non-null for the selected position, and the price is
                        // recalculated either way.
                        order.setTariffAdditional(additions);

                        if (taxiService.getTariff(selected[0])!=null) {
                            order.setTariffCar(taxiService.getTariff(selected[0]).getCarType());
                            view.doFillTariffName(taxiService.getTariff(selected[0]));
                        }

                        doCalculatePrice();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }
}
