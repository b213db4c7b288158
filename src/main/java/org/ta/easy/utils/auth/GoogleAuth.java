/*
 * Signs in with Google Sign-In and hands the account's ID token and a Social.User to the listener.
 * The constructor builds a client that requests email, and getSignIn launches its intent for a
 * result. onActivityResult reads the returned account when the request code matches.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleAuth extends Social {

	/**
	 * Request code that ties the intent launched in getSignIn to the result checked in
	 * onActivityResult.
	 */
	private int RC_SIGN_IN = 458;

	private OnSocialAuthListener mListener;
	private GoogleSignInClient mSignInClient;

	public GoogleAuth(Context base, OnSocialAuthListener listener) {
		super(base);
		mListener = listener;
		mSignInClient = initSignIn();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			if (mListener != null) {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

				try {
					// getResult throws ApiException when sign-in failed, so a failure goes to the
					// catch block, whose message carries the status code, e.g. "failed code=7".
					GoogleSignInAccount account = task.getResult(ApiException.class);
					if (account != null) {
						mListener.onSuccess(account.getIdToken(),
							new User(account)
						);
					}
				} catch (ApiException e) {
					mListener.onError(new Exception(String.format("Google sign in error: failed code=%s", e.getStatusCode())));
				}
			}
		}
	}

	private GoogleSignInClient initSignIn() {
		GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestEmail()
			.build();
		// Passes this wrapper as the Context, which works because the constructor has already
		// called super(base).
		return GoogleSignIn.getClient(this, googleSignInOptions);
	}

	public void getSignIn(Activity host) {
		Intent signInIntent = mSignInClient.getSignInIntent();
		host.startActivityForResult(signInIntent, RC_SIGN_IN);
	}
}
