// Stand-in for the Braintree SDK (billing). Inert: it keeps the listeners it is given and never
// creates a nonce, since billing is not rebuilt here; payment goes through the drop-in, which
// answers unpaid (see dropin.DropInActivity).
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {

    private final List<BraintreeListener> mListeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("Authorization is empty");
        }
        return new BraintreeFragment();
    }

    public void addListener(BraintreeListener listener) {
        mListeners.add(listener);
    }
}
