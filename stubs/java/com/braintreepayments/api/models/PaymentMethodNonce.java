// Stand-in for the Braintree SDK (billing): the one-time token of a payment method.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {

    private final String mNonce;

    public PaymentMethodNonce(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
