/*
 * Collects a card number, expiry, CVV and holder id, checks them and sends them with the parcelled
 * parameter through HebrewCardCreate. onCreate returns before initView when the parameter is
 * unusable, so the views, the dialog and the button listener exist only for a usable one. Each
 * press of the button runs getCardCreate, which validates the input, builds the card JSON and
 * starts a request whose listener shows the progress dialog, closes the screen on success and
 * leaves the form open on error.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.PayCardCustomParameter;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.HebrewCardCreate;

/**
 * Card form of the payment provider. The card goes to the provider with the terminal token of
 * PayCardCustomParameter, the provider's reply is stored by the taxi service, and the screen
 * ends with RESULT_OK. Back, or a missing parameter, ends it with RESULT_CANCELED.
 */
public class PayCard extends BaseActivity {

    /**
     * Callers put the PayCardCustomParameter under this key; onCreate looks at no other extra.
     */
    public static final String BUNDLE_KEY_PARAMETER = "THIS_IS_OUR_BANK_REQ";

    /**
     * Set once in onCreate; getCardCreate reads its token and passes the whole object to
     * HebrewCardCreate.
     */
    private PayCardCustomParameter mParameter;
    private EditText mCardNumber, mExpiry, mCvv, mHolderId;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(BUNDLE_KEY_PARAMETER))
            mParameter = b.getParcelable(BUNDLE_KEY_PARAMETER);
        // Null when the extras or the key are missing; finishing before initView means no button
        // exists, so nothing reaches getCardCreate with null views.
        if (mParameter == null || mParameter.isEmpty()) {
            finish();
            return;
        }
        setTitle(R.string.pay_card);
        initView();
    }

    private void initView() {
        mCardNumber = findViewById(R.id.card_number);
        mExpiry = findViewById(R.id.card_expiry);
        mCvv = findViewById(R.id.card_cvv);
        mHolderId = findViewById(R.id.card_holder_id);

        // One dialog serves every attempt; touches outside it do not close it while the request
        // runs.
        mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.updating_data));

        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCardCreate();
            }
        });
    }

    private void getCardCreate() {
        // Every non-digit is dropped, so "4580 1234" becomes "45801234" and "12/25" becomes
        // "1225"; the CVV and id are only trimmed.
        String number = mCardNumber.getText().toString().replaceAll("\\D", "");
        String expiry = mExpiry.getText().toString().replaceAll("\\D", "");
        String cvv = mCvv.getText().toString().trim();
        String holderId = mHolderId.getText().toString().trim();

        if (number.isEmpty() || expiry.isEmpty() || cvv.isEmpty() || holderId.isEmpty()) {
            Toasty.error(getBaseContext(), R.string.fill_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        // Typed as MM/YY, sent as YYMM.
        int month = expiry.length() == 4 ? Integer.parseInt(expiry.substring(0, 2)) : 0;
        // Only a four-digit expiry is parsed, its first two digits being the month: "1225" passes
        // with 12, while "125" gives 0 and "1325" gives 13, both rejected.
        if (month < 1 || month > 12) {
            Toasty.error(getBaseContext(), R.string.card_validation_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject card = new JSONObject();
        try {
            // With expiry "1225" the sent value is "25" + "12" = "2512"; if a put throws, the
            // error is printed and nothing is sent.
            card.put("CreditBoxToken", mParameter.getToken())
                    .put("CardNum", number)
                    .put("ExpDate_YYMM", expiry.substring(2) + expiry.substring(0, 2))
                    .put("Cvv2", cvv)
                    .put("Id", holderId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        new HebrewCardCreate(mParameter, card, new HebrewCardCreate.OnCardCreateListener() {
            @Override
            public void onBegin() {
                mProgressDialog.show();
            }

            @Override
            public void onSuccess() {
                mProgressDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(ServerFails err) {
                // Dismissed only when showing; the form stays open with its input, so the button
                // can be pressed again.
                if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
                err.showError(getBaseContext());
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_pay_card;
    }
}
