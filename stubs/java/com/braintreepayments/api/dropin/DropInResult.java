// Stand-in for the Braintree drop-in (billing): the result a paid drop-in hands back in its data
// intent under EXTRA_DROP_IN_RESULT.
package com.braintreepayments.api.dropin;

import android.os.Parcel;
import android.os.Parcelable;

import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Parcels only the nonce string, unlike the Braintree class, which also keeps the payment method
 * type and device data.
 */
public class DropInResult implements Parcelable {

    public static final String EXTRA_DROP_IN_RESULT = "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT";

    private final PaymentMethodNonce mPaymentMethodNonce;

    DropInResult(PaymentMethodNonce paymentMethodNonce) {
        mPaymentMethodNonce = paymentMethodNonce;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return mPaymentMethodNonce;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPaymentMethodNonce != null ? mPaymentMethodNonce.getNonce() : null);
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel source) {
            String nonce = source.readString();
            return new DropInResult(nonce != null ? new PaymentMethodNonce(nonce) : null);
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
