// Stand-in for the Braintree drop-in screen (billing). Billing is not rebuilt: the drop-in answers
// unpaid, i.e. it finishes at once as cancelled (RESULT_CANCELED). Only test code may set
// testNonce; then the drop-in finishes with RESULT_OK and a DropInResult carrying that nonce.
// Needs <activity android:name="com.braintreepayments.api.dropin.DropInActivity"/> in the manifest.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

public class DropInActivity extends Activity {

    /**
     * Test-only switch: null (the default) means unpaid. Set by tests alone, never by app code.
     */
    public static volatile String testNonce = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nonce = testNonce;
        if (nonce == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT,
                    new DropInResult(new PaymentMethodNonce(nonce))));
        }
        finish();
    }
}
