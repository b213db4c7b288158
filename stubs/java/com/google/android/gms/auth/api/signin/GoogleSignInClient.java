// Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service): its sign-in Intent opens
// the stand-in SignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, SignInActivity.class)
                .putExtra(SignInActivity.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }
}
