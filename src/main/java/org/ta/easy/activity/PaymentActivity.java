/*
 * Shows the summary of an unpaid order and takes payment through the payment system whose id comes
 * from the current taxi service settings. onCreate reads the order from the intent extras, binds
 * the views and creates a presenter that fills them through the ActivityView callbacks, then
 * starts the chosen system. Id 1 fetches a Braintree client token and opens the Drop-in screen on
 * click. Id 2 pays with a stored card or opens PayCard to add one, and id 100 asks the server to
 * pay and may show a returned page in a WebView dialog. The action button starts disabled, and
 * each hideProgressDialog call re-enables it, so any request that finishes unlocks it.
 */
package org.ta.easy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.DropInRequest;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;

import es.dmoral.toasty.Toasty;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.activity.menu.PayCard;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PayCardCustomParameter;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.BraintreePaymentToken2;
import org.ta.easy.queries.payment.HebrewCardAvailable;
import org.ta.easy.queries.payment.PayOrder;
import org.ta.easy.visa.PresenterPaymentActivity;
import org.ta.easy.visa.iPayment;

public class PaymentActivity extends BaseActivity implements iPayment.ActivityView {

    /**
     * Extras key under which the caller passes the unpaid Order as a Parcelable.
     */
    public static final String BUNDLE_KEY_ORDER = "ORDER_UNPAID";
    public static final String BUNDLE_KEY_SETUP = "TAXI_SERVICE_SETUP";

    /**
     * Order being paid, read from the extras in onCreate; it stays null if the extras lack
     * BUNDLE_KEY_ORDER, and every pay path reads its id.
     */
    private Order mOrder;
    /**
     * Braintree client token stored by initBrainTree and handed to the Drop-in request in
     * payBrainTree.
     */
    private String mToken;
    /**
     * Request code that routes the Drop-in result to the matching branch of onActivityResult.
     */
    private final int BRAINTREE_REQUEST_CODE_OK = 222;
    private iPayment.Presenter presenter;

    /**
     * Starts true, is replaced by the settings flag in onCreate, and is ANDed with the server's
     * driver-rate answer after each payment; showEvaluateDriver reads it to choose the next
     * screen.
     */
    private boolean mShowEvaluate = true;

    private TextView historyDate;
    private TextView historyTime;
    private TextView historyAddressStart;
    private TextView historyAddressFinish;
    private TextView mTimeRide;
    private TextView mTimeWait;
    private TextView mLenght;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings supply both the rating flag and the payment system id used below.
        TaxiServiceSettings settings = getCurrentSettings();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey(BUNDLE_KEY_ORDER))
                mOrder = b.getParcelable(BUNDLE_KEY_ORDER);
        }
        mShowEvaluate = settings.isUseDriverRate();

        // initView must run before the presenter and showProgressDialog, because it creates
        // mProgressDialog, which every show or hide call dereferences.
        initView();
        presenter = new PresenterPaymentActivity(PaymentActivity.this);
        // Hands the order to the presenter, which fills the date, addresses, times and price
        // through the callbacks below.
        presenter.doUpdateParams(mOrder);
        // initProgressBar has already shown the dialog, so this call does nothing unless the
        // dialog was dismissed in between.
        showProgressDialog();
        // Keeps the button off until the chosen payment system finishes setup and calls
        // hideProgressDialog.
        findViewById(R.id.btnAction).setEnabled(false);
        // Final so the click listener below can capture it; the same id drives both setup and
        // click handling.
        final int paymentSysId = settings.getIdPaymentSys();

        switchPaymentSys(paymentSysId);
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids 1, 2 and 100 act on a click. Id 100 also opens its page during setup in
                // switchPaymentSys(); a click opens it again after a declined payment.
                switch (paymentSysId) {
                    case 1:
                        payBrainTree();
                        break;
                    case 2:
                        payWithStoredCard();
                        break;
                    case 100:
                        initBankAzerbaijan();
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("HTTPBraintree", "PaymentActivity -> onStart");
        // Starts the presenter's work for the order each time the screen becomes visible.
        presenter.doStart(mOrder);
    }

    @Override
    protected void onStop() {
        // Polling stops while the screen is away; onStart resumes it.
        presenter.doStopChecker();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared Order instance when the screen is destroyed, whether or not payment
        // succeeded.
        Order.getInstance().cleanAll();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as the user backing out of Drop-in or PayCard,
        // falls to the error toast and hides the dialog, which re-enables the button for another
        // try.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case BRAINTREE_REQUEST_CODE_OK:
                    // The nonce comes out of the Drop-in result; if it is null, an empty string is
                    // sent to PayOrder instead.
                    DropInResult result = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
                    PaymentMethodNonce paymentMethodNonce = result.getPaymentMethodNonce();
                    new PayOrder(mOrder.getIdOrder(), paymentMethodNonce != null ? paymentMethodNonce.getNonce() : "", new PayOrder.OnPayListener() {
                        @Override
                        public void onSuccess(boolean hasDriverRate) {
                            Log.i("HTTPBraintree", "PayOrder -> onSuccess");
                            // The rating opens only when hasDriverRate is true; otherwise the map.
                            hideProgressDialog();
                            paySuccessNotice();
                            // Example: settings allow rating (true) but the server answers false,
                            // so the flag becomes false and the map screen opens instead of the
                            // rating.
                            mShowEvaluate &= hasDriverRate;
                            showEvaluateDriver(mOrder.getIdOrder());
                        }

                        @Override
                        public void onWeb(String url) {
                        }

                        @Override
                        public void onError(ServerFails whichOne) {
                            // Shows the server failure and unlocks the button so the user can pay
                            // again.
                            whichOne.showError(getBaseContext());
                            hideProgressDialog();
                        }
                    });
                    break;

                // 777 is the request code payWithStoredCard() passes when it opens PayCard for a
                // missing card. Once a card has been entered, the order is paid with a null nonce.
                case 777:
                    // onCardEmpty hid the dialog before opening PayCard, so it is shown again
                    // while the payment request runs.
                    showProgressDialog();
                    new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                        @Override
                        public void onSuccess(boolean hasDriverRate) {
                            hideProgressDialog();
                            paySuccessNotice();
                            mShowEvaluate &= hasDriverRate;
                            showEvaluateDriver(mOrder.getIdOrder());
                        }

                        @Override
                        public void onWeb(String url) {
                        }

                        @Override
                        public void onError(ServerFails whichOne) {
                            whichOne.showError(getBaseContext());
                            hideProgressDialog();
                        }
                    });
                    break;

                // Other request codes with RESULT_OK are ignored and leave the dialog as it was.
                default:
            }
        } else {
            Toasty.error(getBaseContext(), R.string.payment_false, Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }
    }

    private void initProgressBar() {
        // Not cancelable by touch or back, so the user cannot dismiss it while a request is
        // running; only hideProgressDialog closes it.
        mProgressDialog = new ProgressDialog(PaymentActivity.this, R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.updating_data));
        // Shows the dialog as soon as it is built, so the screen opens in the loading state.
        showProgressDialog();
    }

    private void initView() {
        historyDate = (TextView) findViewById(R.id.history_date);
        historyTime = (TextView) findViewById(R.id.history_time);
        historyAddressStart = (TextView) findViewById(R.id.history_address_start);
        historyAddressFinish = (TextView) findViewById(R.id.history_address_finish);
        mTimeRide = (TextView) findViewById(R.id.ride_value);
        mLenght = (TextView) findViewById(R.id.order_lenght);
        mTimeWait = (TextView) findViewById(R.id.waiting_value);
        initProgressBar();
    }

    /**
     * Opens the Braintree Drop-in UI with the stored token; its result comes back to
     * onActivityResult under BRAINTREE_REQUEST_CODE_OK.
     */
    public void payBrainTree() {
        // The dialog stays up until the Drop-in result arrives; a cancelled Drop-in hides it
        // through the non-OK branch.
        showProgressDialog();
        DropInRequest dropInRequest = new DropInRequest()
                .clientToken(mToken);
        startActivityForResult(dropInRequest.getIntent(this), BRAINTREE_REQUEST_CODE_OK);
    }

    @Override
    public void fillDateTime(String date, String time) {
        historyDate.setText(date);
        historyTime.setText(time);
    }

    @Override
    public void addressList(List<AddressPush> list) {
        // Uses the first address as the start and the last as the finish; with a single address
        // both views show the same text, and null or empty lists leave them unchanged.
        if (list != null)
            if (list.size() > 0) {
                if (list.get(0) != null)
                    historyAddressStart.setText(list.get(0).getOneStr());
                if (list.get(list.size() - 1) != null)
                    historyAddressFinish.setText(list.get(list.size() - 1).getOneStr());
            }
    }

    @Override
    public void time(Spanned... span) {
        // Expects at least two spans: index 0 is the ride time and index 1 the waiting time; fewer
        // would throw.
        mTimeRide.setText(span[0], TextView.BufferType.SPANNABLE);
        mTimeWait.setText(span[1], TextView.BufferType.SPANNABLE);
    }

    @Override
    public void lengthArrival(Spanned span) {
        mLenght.setText(span, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void showProgressDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!mProgressDialog.isShowing()) mProgressDialog.show();
    }

    @Override
    public void hideProgressDialog() {
        if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
        // Runs whether or not the dialog was showing, so every caller also unlocks the action
        // button.
        findViewById(R.id.btnAction).setEnabled(true);
    }

    @Override
    public void totalPrice(Spanned span) {
        ((TextView) findViewById(R.id.pay_taxi)).setText(span, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void paySuccessNotice() {
        // Stops the presenter's checker before leaving the screen so it does not keep running
        // after payment.
        presenter.doStopChecker();
        Toasty.info(PaymentActivity.this, R.string.pay_success, Toast.LENGTH_LONG).show();

    }

    @Override
    public void showEvaluateDriver(int idOrder) {
        Intent intent;
        // Without rating, the app goes to MapAddressPickUp; otherwise EvaluateActivity receives
        // the order id under "evaluate_order_id".
        if (!mShowEvaluate)
            intent = new Intent(getBaseContext(), MapAddressPickUp.class);
        else {
            intent = new Intent(getBaseContext(), EvaluateActivity.class);
            intent.putExtra("evaluate_order_id", idOrder);
        }
        // NEW_TASK with CLEAR_TASK replaces the whole task, so Back cannot return to this paid
        // order.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_payment;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    /**
     * Id 1 fetches a Braintree client token, and id 2 waits for a click. Id 100 requests payment
     * at once and may get back a URL to show. Any other id is not supported here.
     */
    private void switchPaymentSys(int paymentSysId) {
        switch (paymentSysId) {
            case 1:
                initBrainTree();
                break;

            case 2:
                // Id 2 needs no setup, so the dialog is hidden at once, which also enables the
                // button.
                hideProgressDialog();
                break;

            case 100:
                initBankAzerbaijan();
                break;

            default:
                // An unknown id shows the not-supported error but still unlocks the button; a
                // click then matches no case and does nothing.
                ServerFails.PAYMENT_METHOD_NOT_SUPPORTED.showError(getBaseContext());
                hideProgressDialog();
        }
    }

    private void initBrainTree() {
        // Requests a client token; on success it is stored for payBrainTree and passed to the
        // presenter before the button is unlocked.
        new BraintreePaymentToken2(new BraintreePaymentToken2.OnBraintreePaymentTokenListener() {
            @Override
            public void onSuccess(String responseToken) {
                Log.i("HTTPBraintree", "responseToken=" + responseToken);
                mToken = responseToken;
                presenter.doInitBraintreeFragment(responseToken);
                hideProgressDialog();
            }

            @Override
            public void onError(ServerFails whichOne) {
                Log.i("HTTPBraintree", "error");
                whichOne.showError(getBaseContext());
                hideProgressDialog();
            }
        });
    }

    private void initBankAzerbaijan() {
        // Sends a pay request with a null nonce; the server may answer with a URL to show, in
        // which case onWeb opens it in the page dialog.
        new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
            @Override
            public void onSuccess(boolean hasDriverRate) {
                // Success here only hides the dialog; unlike the other pay paths it shows no
                // notice and does not navigate.
                hideProgressDialog();
            }

            @Override
            public void onWeb(String url) {
                showPaymentPage(url);
            }

            @Override
            public void onError(ServerFails whichOne) {
                whichOne.showError(getBaseContext());
                hideProgressDialog();
            }
        });
    }

    /**
     * WebView that turns on its settings in every constructor and reports itself as a text editor,
     * so the soft keyboard can type into fields on the loaded page.
     */
    public class CustomWebView extends WebView {
        public CustomWebView(Context context) {
            super(context);
            init();
        }

        public CustomWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        @SuppressLint("SetJavaScriptEnabled")
        protected void init() {
            // Focus in touch mode lets page input fields take focus and bring up the keyboard.
            setFocusable(true);
            setFocusableInTouchMode(true);
            WebSettings settings = getSettings();

            // Pages loaded here may run scripts, open windows and use DOM storage.
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);

            // Wide viewport with overview mode fits the page to the dialog width; zoom works by
            // gesture with the on-screen buttons hidden.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(true);
            settings.setDefaultTextEncodingName("utf-8");
            settings.setPluginState(WebSettings.PluginState.ON);

        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // A plain BaseInputConnection with fullEditor false; the IME is told to show a Done
            // action and a text keyboard.
            BaseInputConnection inputConnection = new BaseInputConnection(this, false);
            outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
            return inputConnection;
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true lets the input method treat this view as editable so the keyboard can
            // be shown for it.
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showPaymentPage(String webUrl) {
        // A null or empty URL shows nothing, leaving the button and dialog state as they were.
        if ((webUrl != null) && !(webUrl.isEmpty())) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PaymentActivity.this);
            dialogBuilder.setTitle(R.string.privacy_policy);
            // Not cancelable, so the page dialog closes only through its agree button.
            dialogBuilder.setCancelable(false);

            Uri pageUri = Uri.parse(webUrl);
            WebView webView = new CustomWebView(getBaseContext());
            webView.loadUrl(pageUri.toString());
            // WvClient keeps link clicks inside this view and handles certificate errors.
            webView.setWebViewClient(new WvClient());

            dialogBuilder.setView(webView);

            // Setting Positive "Yes" Button
            dialogBuilder.setPositiveButton(R.string.agree,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            // Showing Alert Message
            dialogBuilder.show();
        }
    }

    private class WvClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Loads every clicked link in the same view and returns true so the system does not
            // open an outside browser.
            v.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Logs the kind of certificate error; types not listed here are not logged but are
            // still cancelled below.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    Log.e("PaymentActivity", "SslError : SSL_UNTRUSTED");
                    break;
                case SslError.SSL_EXPIRED:
                    Log.e("PaymentActivity", "SslError : SSL_EXPIRED");
                    break;
                case SslError.SSL_IDMISMATCH:
                    Log.e("PaymentActivity", "SslError : SSL_IDMISMATCH");
                    break;
                case SslError.SSL_NOTYETVALID:
                    Log.e("PaymentActivity", "SslError : SSL_NOTYETVALID");
                    break;
                case SslError.SSL_DATE_INVALID:
                    Log.e("PaymentActivity", "SslError : SSL_DATE_INVALID");
                    break;
                case SslError.SSL_INVALID:
                    Log.e("PaymentActivity", "SslError : SSL_INVALID");
                    break;
                case SslError.SSL_MAX_ERROR:
                    Log.e("PaymentActivity", "SslError : SSL_MAX_ERROR - (Deprecated)");
                    break;
            }

            // Stop loading and inform the user about the certificate error
            handler.cancel();
            // After the load is cancelled, an OK-only dialog tells the user the certificate is
            // invalid.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PaymentActivity.this, R.style.Theme_UserDialog));
            builder.setMessage(R.string.error_ssl_cert_invalid);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void payWithStoredCard() {
        // Checks for a stored card: onCheck locks the screen, onSuccess pays at once, onCardEmpty
        // sends the user to PayCard, and onError unlocks and shows the failure.
        new HebrewCardAvailable(new HebrewCardAvailable.OnCardAvailableListener() {
            @Override
            public void onCheck() {
                showProgressDialog();
                findViewById(R.id.btnAction).setEnabled(false);
            }

            @Override
            public void onSuccess() {
                // Pays with a null nonce once a card is known to exist; on success it follows the
                // same notice and navigation path as the Braintree flow.
                new PayOrder(mOrder.getIdOrder(), null, new PayOrder.OnPayListener() {
                    @Override
                    public void onSuccess(boolean hasDriverRate) {
                        hideProgressDialog();
                        paySuccessNotice();
                        mShowEvaluate &= hasDriverRate;
                        showEvaluateDriver(mOrder.getIdOrder());
                    }

                    @Override
                    public void onWeb(String url) {
                    }

                    @Override
                    public void onError(ServerFails whichOne) {
                        whichOne.showError(getBaseContext());
                        hideProgressDialog();
                    }
                });
            }

            @Override
            public void onCardEmpty(PayCardCustomParameter cardCustomParameter) {
                hideProgressDialog();
                // PayCard receives the parameter object under "THIS_IS_OUR_BANK_REQ", and its
                // result returns under code 777.
                Intent payCardIntent = new Intent(PaymentActivity.this, PayCard.class);
                payCardIntent.putExtra("THIS_IS_OUR_BANK_REQ", cardCustomParameter);
                startActivityForResult(payCardIntent, 777);
            }

            @Override
            public void onError(ServerFails errors) {
                hideProgressDialog();
                findViewById(R.id.btnAction).setEnabled(true);
                errors.showError(getBaseContext());
            }
        });
    }
}
