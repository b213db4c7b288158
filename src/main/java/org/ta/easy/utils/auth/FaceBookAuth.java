/*
 * Signs a user in through the Facebook SDK and reports the access token plus a profile to an
 * OnSocialAuthListener. The constructor registers a callback on the shared LoginManager, and
 * getSignIn starts the login. The host activity must pass its results to onActivityResult so the
 * CallbackManager can fire that callback. A valid token then triggers an asynchronous Graph "me"
 * request, and its JSON becomes a Social.User.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FaceBookAuth extends Social {

	/**
	 * Created only when a listener is given; otherwise it stays null and onActivityResult does
	 * nothing.
	 */
	private CallbackManager callbackManager;

	public FaceBookAuth(Context base, final OnSocialAuthListener listener) {
		super(base);
		if (listener != null) {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						AccessToken currentAccessToken = loginResult.getAccessToken();
						// A missing or expired token is reported as an error instead of being used
						// for the profile request.
						if (currentAccessToken != null && !currentAccessToken.isExpired()) {
							getUserProfile(currentAccessToken, listener);
						} else {
							listener.onError(new Exception("Facebook sign in error!"));
						}
					}

					// A cancelled login calls neither listener method.
					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException error) {
						listener.onError(error);
					}
				});
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null)
			callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void getSignIn(Activity host) {
		LoginManager.getInstance().logInWithReadPermissions(host, Arrays.asList(
			"public_profile", "email"));
	}

	private void getUserProfile(final AccessToken currentAccessToken, final OnSocialAuthListener listener) {
		GraphRequest request = GraphRequest.newMeRequest(currentAccessToken,
			new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object, GraphResponse response) {
					if (listener != null) {
						// If object is null, User(JSONObject) fills empty strings and Uri.EMPTY
						// instead of reading fields.
						listener.onSuccess(currentAccessToken.getToken(), new User(object));
					}
				}
			});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "first_name, last_name, middle_name, name, email, picture.width(200)");
		request.setParameters(parameters);
		request.executeAsync();
	}
}
