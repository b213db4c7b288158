// Stand-in for the Braintree SDK (billing): the marker of every listener BraintreeFragment takes.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
