// Stand-in for Google Sign-In's sign-in screen (a sign-in service): it shows nothing and reaches no
// network. It answers RESULT_OK with the device's first AccountManager account of type
// "com.google", or RESULT_CANCELED when there is none, and finishes. The manifest declares it.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {

    static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.api.signin.REQUEST_EMAIL";
    static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.api.signin.ACCOUNT_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_ACCOUNT_NAME, accounts[0].name)
                    .putExtra(EXTRA_REQUEST_EMAIL, getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false)));
        }
        finish();
    }
}
