/*
 * Runs the SMS-code step of sign-in. It reads the phone number, an optional ready code and the
 * profile requirements from the intent extras, then lets the user type the code or have it filled
 * in. Pressing Done, pressing the action button, or a code of two or more characters passed to
 * setSmsField calls doAction, which sends the field's text through CheckCode. On success the
 * returned client is merged with the shared ClientModel, saved to the settingService preferences
 * and passed to nextActivity, which either opens the profile editor or calls authorize. The
 * floating button asks the service again through CodeAuthorization and then locks itself for
 * DELAY_TIME seconds behind a visible countdown.
 */
package org.ta.easy.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.concurrent.TimeUnit;

import org.ta.easy.R;
import org.ta.easy.SMSReceiver;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.CheckCode;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.KeyboardUtils;
import org.ta.easy.view.ProgressActionButton;

public class AuthSmsActivity extends BaseAuthorizationActivity {

    /**
     * Intent extra keys read in onCreate: a code to submit at once, the phone number shown in the
     * hints, and a parcelable Requirements.
     */
    public static final String BUNDLE_CODE_KEY = "AUTH_SMS";
    public static final String BUNDLE_PHONE_KEY = "PHONE_NUMBER";
    public static final String BUNDLE_PROFILE_FIELDS = "REQUIRED_PROFILE_FIELDS";
    private EditText smsField;
    private String mPhone;
    private Requirements mRequirements;
    /**
     * Seconds used both for the delayed check of the call option and for the floating button's
     * lock-out countdown; TimeUnit turns 30 into 30000 ms.
     */
    private final int DELAY_TIME = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        smsField = (EditText) findViewById(R.id.smsField);
        findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAction();
            }
        });

        TextView explanation = (TextView) findViewById(R.id.explanation);
        explanation.setHint(getString(R.string.call_from_operator_explanation, String.valueOf(0)));

        smsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // Only the Done action submits, after the keyboard is hidden. Returning false for
                // any other action leaves it to the default handling.
                if(i == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    doAction();
                    return true;
                }
                return false;
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Each extra is optional. Without the phone extra mPhone stays null, and String.format
        // writes it as the text null in the helper hints below.
        if (bundle != null && bundle.containsKey(BUNDLE_PHONE_KEY)) {
            mPhone = bundle.getString(BUNDLE_PHONE_KEY);
        }
        if (bundle != null && bundle.containsKey(BUNDLE_CODE_KEY)) {
            // A code passed in goes through setSmsField, which submits it at once if it has two or
            // more characters and also registers the SMS listener.
            setSmsField(bundle.getString(BUNDLE_CODE_KEY));
        }
        // SMSReceiver (declared in the manifest) hears the code's SMS only with this permission.
        getQueryPermission(new String[]{Manifest.permission.RECEIVE_SMS}).getCheckPermission(this, null);
        if (bundle != null && bundle.containsKey(BUNDLE_PROFILE_FIELDS)) {
            mRequirements = bundle.getParcelable(BUNDLE_PROFILE_FIELDS);
        } else {
            // Without the extra, a Requirements built from null is used, so the later
            // isAuthCallAvailable call and the extra put in nextActivity never meet a null field.
            mRequirements = new Requirements(null);
        }

        ((TextView) findViewById(R.id.helper)).setHint(String.format("%s %s", getString(R.string.wait_for_sms), mPhone));
        // this is to check if authCall is disabled - to disable call button
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is read only when the delay has passed, so mRequirements as it stands
                // 30 s after creation decides whether the call option shows. INVISIBLE keeps the
                // view's layout space.
                findViewById(R.id.web_request).setVisibility(mRequirements.isAuthCallAvailable() ? View.VISIBLE : View.INVISIBLE);
            }
        }, TimeUnit.SECONDS.toMillis(DELAY_TIME));

        // The floating button requests the code again and then locks itself; its failure callbacks
        // below unlock it early.
        final ProgressActionButton progressActionButton = ((ProgressActionButton) findViewById(R.id.fab));

        progressActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is asynchronous. enableCallToService runs right after it is started,
                // not after an answer, so the countdown begins at once.
                new CodeAuthorization(new CodeAuthorization.Message(TaxiService.getInstance(), mPhone, true), new CodeAuthorization.OnGetSMSTaskListener() {
                    @Override
                    public void onSuccess(String result, String message) {

                        // A non-empty message from the service is treated as the code itself. It
                        // goes into the field, and is submitted if it has two or more characters,
                        // and the floating button is hidden.
                        if (message != null && !message.isEmpty()) {
                            setSmsField(message);
                            progressActionButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onServerException(String message) {
                        if (message != null && !message.isEmpty()) {
                            Toasty.warning(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                        // Both failure callbacks re-enable the button at once, ahead of the timed
                        // re-enable set up by enableCallToService.
                        progressActionButton.setEnabled(true);
                    }

                    @Override
                    public void onError(ServerFails serverFails) {
                        serverFails.showError(getBaseContext());
                        Toasty.info(getBaseContext(), R.string.try_again, Toast.LENGTH_LONG).show();
                        progressActionButton.setEnabled(true);
                    }
                });

                enableCallToService(progressActionButton, DELAY_TIME);

                ((TextView) findViewById(R.id.helper)).setHint(String.format("%s %s", getString(R.string.wait_for_call), mPhone));
            }
        });

    }

    /**
     * Disables the button and shows a countdown of delay seconds that updates every 1000 ms. When
     * the delay ends, the button is enabled again.
     */
    private void enableCallToService(final ProgressActionButton view, int delay) {
        view.setEnabled(false);
        findViewById(R.id.counter).setVisibility(View.VISIBLE);
        // The re-enable comes from this separate Handler, not from the timer's onFinish. Both are
        // scheduled for the same delay but run independently.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                view.setEnabled(true);
            }

        }, TimeUnit.SECONDS.toMillis(delay));
        // Each tick gets the milliseconds left, and toSeconds truncates them. For a 30 s delay the
        // first tick shows 30, and 29400 ms left shows 29.
        new CountDownTimer(TimeUnit.SECONDS.toMillis(delay), 1000) {
            @Override
            public void onTick(long l) {
                ((TextView) findViewById(R.id.counter)).setText(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(l)));
            }

            // When the count ends, the link text switches to the call-from-operator string and the
            // counter is hidden. Nothing here changes that text back.
            @Override
            public void onFinish() {
                ((TextView) findViewById(R.id.link)).setText(R.string.call_from_operator);
                findViewById(R.id.counter).setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * A value of one character or less is not used: "7" is ignored, while " 1234 " is trimmed to
     * "1234" and submitted at once.
     */
    private void setSmsField(String result) {
        if (result != null && !result.isEmpty() && result.length() > 1) {
            smsField.setText(result.trim());
            doAction();
        }
        // The listener is registered on every call, whatever the value. A code it delivers is only
        // placed in the field, with the cursor at the end, and is not submitted.
        SMSReceiver.setSmsReceiverListener(new SMSReceiver.SMSReceiverListener() {
            @Override
            public void getSmsCode(String smsCode) {
                if (smsCode != null && !smsCode.isEmpty()) {
                    smsField.setText(smsCode);
                    smsField.setSelection(smsField.getText().length());
                }
            }
        });
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_sms_activity;
    }

    @Override
    public void baseAuthorized() {}

    @Override
    public void baseRegistrationLoad() {}

    /**
     * Checks whatever the field holds, an empty string included. The action button stays disabled
     * until a failure callback or a mismatch in nextActivity turns it back on. Touching outside
     * does not dismiss the dialog.
     */
    public void doAction() {
        final ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.verifying_code));
        progressDialog.show();
        findViewById(R.id.btnAction).setEnabled(false);
        new CheckCode(new Options(TaxiService.getInstance(), ClientModel.getInstance()), smsField.getText().toString(), new CheckCode.OnCheckCodeTaskListener() {

            // Both failure paths undo the same state: the button is enabled, the dialog is
            // dismissed and the error is shown.
            @Override
            public void onServerError(int code) {
                findViewById(R.id.btnAction).setEnabled(true);
                ServerFails.showError(getBaseContext(), code);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(ServerFails serverFails) {
                findViewById(R.id.btnAction).setEnabled(true);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                serverFails.showError(getBaseContext());
            }

            @Override
            public void onSuccess(ClientModel item) {
                // What a social sign-in on the phone screen left in the shared client fills what the
                // service does not know yet. The shared client is then replaced before the settings
                // are saved and the app navigates away.
                ClientModel social = ClientModel.getInstance();
                if (item.isNameEmpty()) item.setName(social.getName());
                if (item.isLastNameEmpty()) item.setLastName(social.getLastName());
                if (item.isEmailEmpty()) item.setEmail(social.getEmail());
                if (item.isAvatarEmpty()) item.setAvatar(social.getAvatar());
                ClientModel.getInstance().changeClient(item);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The merged item is saved, so the stored code and token are the ones the service
                // returned.
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance(), item);
                nextActivity(item);
            }
        });
    }

    private void nextActivity(final ClientModel item) {
        if (TaxiService.getInstance().getForm().isPersonalInfoShown()) {
            // When personal info is shown, the typed code is also compared locally with the
            // returned code, ignoring case.
            if (smsField.getText().toString().equalsIgnoreCase(item.getCode())) {
                KeyboardUtils.hideKeyboard(AuthSmsActivity.this);
                // The privacy-policy agreement request is started and not waited for; ProfileEdit
                // opens right away.
                new PrivacyPolicyAgree(new Options(TaxiService.getInstance(), item), true, null);
                Intent registrationBeginActivity = new Intent(getBaseContext(), ProfileEdit.class);
                registrationBeginActivity.putExtra("USER_PROFILE_DATA", item);
                if (mRequirements != null) {
                    registrationBeginActivity.putExtra("USER_PROFILE_FIELDS", mRequirements);
                }
                // NEW_TASK with CLEAR_TASK removes this screen and the rest of the back stack, so
                // Back from the profile editor does not return to code entry.
                registrationBeginActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(registrationBeginActivity);
            } else {
                // On a mismatch the button is re-enabled so the code can be edited and sent again.
                // The dialog was already dismissed in onSuccess.
                findViewById(R.id.btnAction).setEnabled(true);
                Toasty.error(getBaseContext(), R.string.code_is_not_correct, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without the personal-info form the code is not compared locally, and authorize takes
            // over.
            authorize();
        }
    }

    /**
     * Writes the service connection and the client's phone to the private settingService file and
     * resets infoShow to false. The code and token keys come from the ip with every
     * non-alphanumeric character removed, then lowercased, with the id appended. An ip of
     * "Host-A.1" with id 7 gives "hosta17" and "tokenhosta17". apply writes in the background.
     */
    private void saveTaxiServicesConfigToPreferences(TaxiService config, ClientModel client) {

        SharedPreferences.Editor editor = getSharedPreferences("settingService", MODE_PRIVATE).edit();
        int id = config.getId();
        editor.putInt("id", id);
        editor.putString("protocol", config.getProtocol());
        editor.putString("ip", config.getIp());
        editor.putString("phoneFormat", config.getPhoneFormat());
        editor.putString("info_user", config.getForm().getStr());
        editor.putString("phoneNumber", client.getPhone());
        editor.putBoolean("infoShow", false);

        editor.putString(config.getIp().replaceAll("[^A-Za-z0-9]", "").toLowerCase() + id, client.getCode());
        editor.putString(String.format("token%s%s", config.getIp().replaceAll("[^A-Za-z0-9]", "").toLowerCase(), id), client.getToken());

        editor.apply();
    }

}
