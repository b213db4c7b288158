package org.ta.easy.orderConfirm;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;

public interface FPresenterOrderConfirm {
    /**
     * firstStart is one of the two conditions that let the tariff dialog open on start.
     */
    void doStart(TaxiService taxiService, TaxiServiceSettings taxiServiceSettings, Order order, boolean firstStart);
    void doActionCreateOrder(double proposePrice, String comment);
    void doCalculatePrice();
    void doSaveSelectedTime(int hour, int minute);
    /**
     * Months are 1-based here, January being 1.
     */
    void doSaveSelectedDate(int year, int month, int day);
    void doSetNowData();
    void doOpenDatePicker(PreOrderTime preOrderTime);
    void doOpenTariffsSelection();
}
