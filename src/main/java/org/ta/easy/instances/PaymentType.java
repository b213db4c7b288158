package org.ta.easy.instances;

/**
 * How the client pays for the order. Declaration order matters: Order parcels the ordinal, and
 * the server codes of pay_type are 0, 1 and 2 in this order.
 */
public enum PaymentType {
    CASH, CASHLESS, PAY_CARD
}
