// Stand-in for the Braintree SDK (billing): told when a payment method nonce is created.
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener extends BraintreeListener {

    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
