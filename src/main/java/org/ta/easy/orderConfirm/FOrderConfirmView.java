/*
 * Defines the callbacks a presenter uses to push order-confirmation state onto a screen: the route
 * addresses, pre-order time, comment, tariff name, bonus and price limits, calculated cost and
 * distance, progress-bar visibility and the outcome of creating an order. The screen also holds
 * the Order that the presenter reads and writes through getOrder and setOrder.
 */
package org.ta.easy.orderConfirm;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.Tariffs;

public interface FOrderConfirmView {
    void doUpdateAddressList (List<AddressPush> listRoad);
    void doPreOrderFieldVisible(boolean visible);
    void doInsertPreOrderToField (PreOrderTime preOrderTime);
    void doHideUsesVisa(Boolean hide);
    void doDatePickerShow (PresenterOrderConfirm presenterOrderConfirm, int year, int month, int day);
    void doInsertCalculateInformation(boolean proposed, boolean bonusAction, double cost, String distance, double discount);
    void doInsertCommentToField(String comment);
    void doOrderAction(OrderAction action);
    void doSwitchVisibilityProgressBar(int visibility);
    void doProposePriceLimit(boolean isPropose, double priceMin, double priceMax, double defaultPrice, double step);
    void doFillTariffName(Tariffs.Tariff tariff);
    void doInsertBonusToField(double bonusBalance, double bonusMax, double bonusMin, double bonusRate);
    void doCalculationDistanceError();

    Order getOrder();
    void setOrder(Order order);

    /**
     * Result passed to doOrderAction: OPEN_ORDER after the server returns an order id, FAIL_ORDER
     * when order creation fails.
     */
    enum OrderAction {
        OPEN_ORDER,
        FAIL_ORDER
    }
}
