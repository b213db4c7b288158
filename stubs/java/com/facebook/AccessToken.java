// Stand-in for the Facebook SDK (sign-in): the token of the device account that the stand-in
// LoginManager signed in with. It keeps the account, so GraphRequest can answer from it.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;

public class AccessToken {

    private final String mToken;
    final Account mAccount;
    final AccountManager mAccountManager;

    public AccessToken(String token, Account account, AccountManager accountManager) {
        mToken = token;
        mAccount = account;
        mAccountManager = accountManager;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * The token is live for as long as the account manager still holds it for the account.
     */
    public boolean isExpired() {
        return !mToken.equals(mAccountManager.peekAuthToken(mAccount, mAccount.type));
    }
}
