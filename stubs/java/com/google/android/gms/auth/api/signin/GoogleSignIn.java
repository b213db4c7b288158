// Stand-in for Google Sign-In's GoogleSignIn (a sign-in service): makes the client and reads the
// answer of the stand-in SignInActivity; no account in it means a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT_NAME);
        if (name == null)
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        return Tasks.forResult(new GoogleSignInAccount(name,
                data.getBooleanExtra(SignInActivity.EXTRA_REQUEST_EMAIL, false)));
    }
}
