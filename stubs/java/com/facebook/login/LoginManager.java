// Stand-in for the Facebook SDK (sign-in). No sign-in screen and no network: it signs in as the
// device's first account of type "com.facebook.auth.login" in Android's AccountManager, whose auth
// token (of the same type) becomes the access token, or cancels when there is no such account.
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        final LoginResult result;
        if (accounts.length == 0) {
            result = null;
        } else {
            String token = accountManager.peekAuthToken(accounts[0], ACCOUNT_TYPE);
            result = new LoginResult(token != null ? new AccessToken(token, accounts[0], accountManager) : null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (result == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
