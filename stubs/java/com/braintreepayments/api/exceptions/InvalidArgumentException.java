// Stand-in for the Braintree SDK (billing): thrown when a client authorization cannot be used.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
