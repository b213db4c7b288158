// Stand-in for Google Sign-In's GoogleSignInAccount (a sign-in service's type): the signed-in
// device account. Its name is the e-mail (given when the e-mail was requested); the display and
// given name are the part before '@'. No family name, photo or ID token (none was requested).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String mDisplayName;
    private final String mEmail;

    GoogleSignInAccount(String accountName, boolean withEmail) {
        int at = accountName.indexOf('@');
        mDisplayName = at > 0 ? accountName.substring(0, at) : accountName;
        mEmail = withEmail ? accountName : null;
    }

    public String getIdToken() {
        return null;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGivenName() {
        return mDisplayName;
    }

    public String getFamilyName() {
        return null;
    }

    public String getEmail() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
