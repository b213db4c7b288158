/*
 * Collects a phone number, asks the server to send an SMS code to it, and opens AuthSmsActivity
 * with the result, while Google, Facebook and Instagram sign-in can prefill the profile. onCreate
 * reads a taxi service and an optional fixed phone from the intent, then loads the service's info.
 * That info decides whether a privacy-policy checkbox gates the send button, which social buttons
 * appear, and which phone format applies. initView turns the format into three prefix flags, and
 * both the live hint and the submitted number come from parsePhoneNumber with those flags.
 * mRequirements, taken from the info, bounds the phone length and is passed on to the next screen.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hbb20.CountryCodePicker;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.ServiceInfo;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.auth.OnSocialAuthListener;
import org.ta.easy.utils.auth.Social;

public class AuthPhoneActivity extends BaseAuthorizationActivity implements OnSocialAuthListener{
    /**
     * Key of the parcelable TaxiService in the launching intent; without it a new TaxiService is
     * used.
     */
    public static final String BUNDLE_KEY = "NUMBER_PARAMS";
    /**
     * Key of a phone number that, when present and non-empty, is shown locked in the field and
     * sent as is, bypassing parsePhoneNumber.
     */
    public static final String BUNDLE_ERROR_PHONE_KEY = "ERROR_PHONE";
    /**
     * Built in initView, shown just before the SMS request, and dismissed by each request callback
     * and in onPause.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until the service info arrives; while null, submit skips the length check and no
     * profile fields go to AuthSmsActivity.
     */
    private Requirements mRequirements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setVisibility(View.INVISIBLE);
        findViewById(R.id.brand_name).setVisibility(View.INVISIBLE);

        TaxiService service = null;
        Bundle b = getIntent().getExtras();
        // A parcelable service in the extras is used; otherwise a fresh TaxiService is created,
        // whose phone format onSuccess can still fill.
        if (b != null && b.containsKey(BUNDLE_KEY))
            service = b.getParcelable(BUNDLE_KEY);
        else
            service = new TaxiService();

        String bundlePhone = null;
        if (b != null) {
            if(b.containsKey(BUNDLE_ERROR_PHONE_KEY))
                bundlePhone = b.getString(BUNDLE_ERROR_PHONE_KEY);
        }

        // The privacy-policy row stays hidden unless the service info says a policy must be
        // accepted.
        findViewById(R.id.container02).setVisibility(View.INVISIBLE);

        findViewById(R.id.social_auth).setVisibility(View.INVISIBLE);
        findViewById(R.id.auth_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoogleSignIn();
            }
        });
        findViewById(R.id.auth_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFaceBookSignIn();
            }
        });
        findViewById(R.id.auth_inst).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstagramSignIn();
            }
        });

        // Effectively final copies let the anonymous listener below read these values.
        final TaxiService finalService = service;
        final String finalBundlePhone = bundlePhone;
        // initView reads the phone format that onSuccess stores on finalService, so it runs from
        // onComplete rather than directly in onCreate.
        new ServiceInfo(finalService, new ServiceInfo.OnServiceInfoListener() {
            @Override
            public void onSuccess(TaxiServiceInfo serviceInfo, boolean withoutPrivacyPolicy) {
                if(withoutPrivacyPolicy) {
                    // With no policy to accept, the send button works at once; otherwise it stays
                    // disabled until the agree checkbox, wired in initView, is ticked.
                    findViewById(R.id.action).setEnabled(true);
                    findViewById(R.id.container02).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.action).setEnabled(false);
                    findViewById(R.id.container02).setVisibility(View.VISIBLE);
                    TextView policy = findViewById(R.id.privacy);
                    policy.setMovementMethod(LinkMovementMethod.getInstance());
                    // The policy text from the server is put into an HTML string resource, and
                    // LinkMovementMethod makes its links tappable.
                    policy.setText(Html.fromHtml(getString(R.string.agree_with_privacy_policy,serviceInfo.getPrivacyPolicy())), TextView.BufferType.SPANNABLE);
                }

                mRequirements = serviceInfo.getRequirements();
                // The social container starts hidden. Google and Facebook are shown only when their
                // flags allow; Instagram, which has no flag, shows with the container.
                if(mRequirements.isSocialAuthAvailable()) {
                    findViewById(R.id.social_auth).setVisibility(View.VISIBLE);

                    if(mRequirements.isAuthFacebookAvailable())
                        findViewById(R.id.auth_fb).setVisibility(View.VISIBLE);
                    if(mRequirements.isAuthGoogleAvailable())
                        findViewById(R.id.auth_google).setVisibility(View.VISIBLE);
                }

                if(finalService!= null) {
                    // This format is what initView turns into the local, global and operator
                    // flags.
                    finalService.setPhoneFormat(serviceInfo.getPhoneCountryCodePrefixInfo());
                }
            }

            @Override
            public void onError(ServerFails serverFails) {
                // A failed info request leaves the button usable, as if no policy were needed.
                findViewById(R.id.action).setEnabled(true);
                findViewById(R.id.container02).setVisibility(View.INVISIBLE);
                // Without the service's info the phone can still be sent, with no length check.
                initView(finalService, finalBundlePhone);
            }

            @Override
            public void onComplete() {
                initView(finalService, finalBundlePhone);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog still showing when the screen pauses is closed; the field is only non-null once
        // initView has run.
        if(mProgressDialog != null) {
            if(mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_numer_login;
    }

    @Override
    public void baseAuthorized() {

    }

    @Override
    public void baseRegistrationLoad() {

    }

    /**
     * The signed-in user's name, e-mail and photo wait in the shared client for the profile that
     * follows the code check.
     */
    @Override
    public void onSuccess(final String access_token, Social.User user) {
        ClientModel client = ClientModel.getInstance();
        client.setName(user.getFirstName());
        client.setLastName(user.getLastName());
        client.setEmail(user.getEmail());
        // A missing avatar is stored as an empty string, not null.
        client.setAvatar(user.getAvatar() != null ? user.getAvatar().toString() : "");
    }

    @Override
    public void onError(Exception exc) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Toasty.warning(getBaseContext(), String.valueOf(exc.getMessage()), Toast.LENGTH_LONG).show();
    }

    private void initView(TaxiService taxiService, final String finalBundlePhone) {
        final EditText numberField = (EditText) findViewById(R.id.numberField);
        final com.hbb20.CountryCodePicker ccp = findViewById(R.id.ccp);
        // Tapping outside does not close the dialog, so it stays up until a request callback or
        // onPause dismisses it.
        mProgressDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getResources().getString(R.string.getting_code));

        CheckBox agree = (CheckBox)findViewById(R.id.agree);
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                findViewById(R.id.action).setEnabled(isChecked);
            }
        });

        // A fixed phone from the intent hides the country picker row and locks the field, so the
        // user can only confirm that number.
        if(finalBundlePhone!= null && !finalBundlePhone.isEmpty()) {
            findViewById(R.id.container01).setVisibility(View.INVISIBLE);
            numberField.setText(finalBundlePhone);
            numberField.setEnabled(false);
            ((TextView)findViewById(R.id.helper)).setText(String.format(getString(R.string.phone_confirmation), finalBundlePhone));
        }

        // The service's format picks how numbers are prefixed: "+380" contains a plus, so isLocal;
        // "00380" is longer than two and starts with 00, so isGlobal; exactly "0" gives
        // isOperator. "00" alone sets none, and a format with both 00 and a plus sets two flags,
        // where parsePhoneNumber's order makes global win.
        boolean isEmpty = (taxiService == null || taxiService.getPhoneFormat().isEmpty());
        final String phoneFormat = (isEmpty ? "" : taxiService.getPhoneFormat());
        final boolean isLocal = (!isEmpty && phoneFormat.length() > 0 && phoneFormat.contains("+"));
        final boolean isGlobal = (!isEmpty && phoneFormat.length() > 2 && phoneFormat.substring(0,2).equalsIgnoreCase("00"));
        final boolean isOperator = (!isEmpty && !isLocal && phoneFormat.length() == 1 && phoneFormat.substring(0, 1).equalsIgnoreCase("0"));

        // Changing country re-parses the current text so the hint shows the number that would be
        // sent; an empty field clears the hint.
        ccp.setOnCountryChangeListener(new com.hbb20.CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                ((TextView)findViewById(R.id.helper)).setHint(String.format(getString(R.string.phone_confirmation),parsePhoneNumber(ccp, numberField.getText().toString(), isLocal, isGlobal, isOperator)));
                if(numberField.getText().toString().isEmpty())
                    ((TextView)findViewById(R.id.helper)).setHint("");
            }
        });

        numberField.addTextChangedListener(new PhoneTextWatcher(ccp, isLocal, isGlobal, isOperator));

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The fixed phone wins over the field; otherwise the same parse that feeds the
                // hint builds the number, so the hint matches what is sent.
                String resultPhone = (finalBundlePhone != null && !finalBundlePhone.isEmpty()) ? finalBundlePhone : parsePhoneNumber(ccp, numberField.getText().toString(), isLocal, isGlobal, isOperator);
                if(!resultPhone.isEmpty()) {
                    if (mRequirements != null) {
                        int resultPhoneSize = resultPhone.length();
                        // The length counts prefix characters too: "+380501234567" is 13 long, so
                        // with a maximum of 12 it is rejected and no request is sent.
                        if (resultPhoneSize > mRequirements.getPhoneMaxLength() || resultPhoneSize < mRequirements.getPhoneMinLength()) {
                            String error = getString(R.string.phone_valid_error);
                            Toasty.warning(getBaseContext(), String.format(error, resultPhone), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The dialog is shown before the request so that each callback in
                    // sendRequestOnSms has one to dismiss.
                    mProgressDialog.show();
                    sendRequestOnSms(resultPhone);
                }
                else
                    Toasty.warning(getBaseContext(), R.string.phone_empty).show();
            }
        });
    }

    /**
     * Keeps the platform's as-you-type formatting and, after each edit, shows the parsed number as
     * the helper hint.
     */
    private class PhoneTextWatcher extends PhoneNumberFormattingTextWatcher {
        private com.hbb20.CountryCodePicker mCcp;
        private boolean isLocal, isGlobal, isOperator;
        /**
         * The varargs must hold at least three flags, in the order local, global, operator, or the
         * indexing throws.
         */
        PhoneTextWatcher(com.hbb20.CountryCodePicker ccp, boolean... array){
            mCcp = ccp;

            isLocal = array[0];      //+
            isGlobal = array[1];     //00
            isOperator = array[2];   //0
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            // super formats the text first; the parse then strips the spaces and dashes it added.
            super.afterTextChanged(s);
            ((TextView)findViewById(R.id.helper)).setHint(String.format(getString(R.string.phone_confirmation), parsePhoneNumber(mCcp, s.toString(), isLocal, isGlobal, isOperator)));
            if(s.toString().isEmpty())
                ((TextView)findViewById(R.id.helper)).setHint("");
        }
    }

    private void sendRequestOnSms(final String phone) {
        // The request uses TaxiService.getInstance(), not the service read from the intent in
        // onCreate.
        CodeAuthorization.Message m = new CodeAuthorization.Message(TaxiService.getInstance(), phone, false);
        new CodeAuthorization(m,new CodeAuthorization.OnGetSMSTaskListener() {
            @Override
            public void onSuccess(String phone, String smsCode) {
                // The phone and code are kept in the shared client as well as passed as extras to
                // AuthSmsActivity.
                ClientModel.getInstance().setPhone(phone);
                ClientModel.getInstance().setCode(smsCode);

                if(mProgressDialog != null)
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                Intent i = new Intent(getBaseContext(), AuthSmsActivity.class);
                i.putExtra("PHONE_NUMBER", phone);
                i.putExtra("AUTH_SMS", smsCode);
                if(mRequirements != null)
                    i.putExtra("REQUIRED_PROFILE_FIELDS", mRequirements);
                // With CLEAR_TOP, an AuthSmsActivity already in the task is brought forward with
                // the activities above it closed, rather than a second one being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }


            @Override
            public void onServerException(String message) {
                if(mProgressDialog != null)
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                // A null or empty server message closes the dialog silently.
                if(message != null && !message.isEmpty())
                    Toasty.warning(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(ServerFails serverFails) {
                if(mProgressDialog != null)
                    if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();

                // The failure's own message is shown first, followed by a generic prompt to retry.
                serverFails.showError(getBaseContext());
                Toasty.info(getBaseContext(), R.string.try_again, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the number sent for the SMS code from the typed text, the picker's country and the
     * three flags (local, global, operator, in that order); it serves both the live hint and the
     * submit.
     */
    private String parsePhoneNumber(com.hbb20.CountryCodePicker ccp, String phone, boolean... array) {
        // The formatter's spaces and dashes are not part of the number.
        if(phone != null)
            phone = phone.replaceAll("[^+0-9]", "");
        if(phone == null || phone.isEmpty())
            return "";

        boolean isLocal = array[0];
        boolean isGlobal = array[1];
        boolean isOperator= array[2];
        String countryCodeWithPlus = ccp.getSelectedCountryCodeWithPlus();
        String countryCode = ccp.getSelectedCountryCode();

        // Only one leading zero is dropped, so "00501" becomes "0501"; a number starting with a
        // plus is left alone here.
        if(phone.substring(0,1).equalsIgnoreCase("0"))
            phone = phone.substring(1,phone.length());

        // isGlobal is tested first, then isLocal, then isOperator. The isGlobal branch adds the
        // country code when the number lacks it. Worked example with selected code "380" and input
        // "0501234567" (the zero is already stripped to "501234567"): global gives
        // "00380501234567", local gives "+380501234567", operator gives "0501234567", and no flag
        // gives "380501234567".
        return (isGlobal ? (phone.length() >= 3 && phone.substring(0, countryCode.length()).equalsIgnoreCase(countryCode) ? String.format("00%s",phone) : String.format("00%s%s",countryCode,phone)) :
                isLocal ? (phone.length() > 3 && phone.substring(0, countryCodeWithPlus.length()).equalsIgnoreCase(countryCodeWithPlus) ? String.format("%s",phone)  :String.format("%s%s",countryCodeWithPlus,phone)) :
                        isOperator ? ( phone.length() > 3 && phone.substring(0, countryCodeWithPlus.length()).equalsIgnoreCase(countryCodeWithPlus) ? String.format("0%s", phone.substring(countryCodeWithPlus.length(),phone.length())) : (phone.length() >= 3 && phone.substring(0, countryCode.length()).equalsIgnoreCase(countryCode)  ? String.format("0%s", phone.substring(countryCode.length(),phone.length()))  :String.format("0%s", phone)) ):
                                String.format("%s%s", countryCode, phone));
    }

    /**
     * Alternative parse that keeps a plus only when isLocal and drops a leading zero only when
     * there is no plus; otherwise it follows the same flag order as parsePhoneNumber.
     */
    private String thisIsNormalPhoneParseCodeWithPlus(com.hbb20.CountryCodePicker ccp, String phone, boolean... array) {
        if(phone == null || phone.isEmpty())
            return "";

        boolean isLocal = array[0];
        boolean isGlobal = array[1];
        boolean isOperator = array[2];
        String countryCodeWithPlus = ccp.getSelectedCountryCodeWithPlus();
        String countryCode = ccp.getSelectedCountryCode();

        // With isLocal the plus survives; for the other flags "+380 50" becomes "38050".
        String newPhoneNumber = phone.replaceAll((isLocal ? "[^+0-9]" : "[^0-9]"), "");
        boolean hasPlus = (newPhoneNumber.length() >= 1 && newPhoneNumber.substring(0,1).equalsIgnoreCase("+"));
        if(!hasPlus && newPhoneNumber.length() >= 1 && newPhoneNumber.substring(0,1).equalsIgnoreCase("0"))
            newPhoneNumber = newPhoneNumber.substring(1,newPhoneNumber.length());

        // Traced with code 380: isOperator and "+380501234567" strip to "380501234567", which
        // starts with the code, giving "0501234567". isLocal and the same input keep the plus and
        // return "+380501234567" unchanged. isGlobal without a plus puts "00" in front of the
        // digits whether or not they begin with the code.
        return (isGlobal ? (hasPlus ? ( newPhoneNumber.length() > 3 && newPhoneNumber.substring(0, countryCodeWithPlus.length()).equalsIgnoreCase(countryCodeWithPlus) ? String.format("00%s",newPhoneNumber.substring(1,newPhoneNumber.length())) :String.format("00%s",newPhoneNumber)) : (newPhoneNumber.length() >= 3 && newPhoneNumber.substring(0, countryCode.length()).equalsIgnoreCase(countryCode) ? String.format("00%s",newPhoneNumber) :String.format("00%s",newPhoneNumber))):
                isLocal ? (hasPlus ? (newPhoneNumber.length() > 3 && newPhoneNumber.substring(0, countryCodeWithPlus.length()).equalsIgnoreCase(countryCodeWithPlus) ? String.format("%s",newPhoneNumber) :String.format("%s%s", countryCodeWithPlus, newPhoneNumber)) : (newPhoneNumber.length() >= 3 && newPhoneNumber.substring(0, countryCode.length()).equalsIgnoreCase(countryCode) ? String.format("%s",newPhoneNumber) :String.format("%s%s", countryCode,newPhoneNumber))) :
                        isOperator ? ( newPhoneNumber.length() > 3 && newPhoneNumber.substring(0, countryCodeWithPlus.length()).equalsIgnoreCase(countryCodeWithPlus) ? String.format("0%s", newPhoneNumber.substring(countryCodeWithPlus.length(),newPhoneNumber.length())) : (newPhoneNumber.length() >= 3 && newPhoneNumber.substring(0, countryCode.length()).equalsIgnoreCase(countryCode)  ? String.format("0%s",newPhoneNumber.substring(countryCode.length(),newPhoneNumber.length()))  :String.format("0%s",newPhoneNumber)) ):
                                String.format("%s%s", countryCode, newPhoneNumber));
    }
}
