// Stand-in for the Braintree SDK (billing): told of errors.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {

    void onError(Exception error);
}
