/*
 * Signs in through the InstagramApp helper's web flow and reports the session token and a
 * Social.User to the listener. initSignIn creates the app with the client constants and attaches
 * the listener from getListener. getSignIn starts the auth activity, and onActivityResult passes
 * matching results back to InstagramApp, which answers through that listener.
 */
package org.ta.easy.utils.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.taldador.instagram.InstagramApp;
import org.taldador.instagram.Session;

public class InstagramAuth extends Social {
	public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
	public static final String CALLBACK_URL = "http://google.com";

	/**
	 * Request code pairing getSignIn's startActivityForResult with the check in onActivityResult.
	 */
	private static final int REQUESTCODE = 453;

	private OnSocialAuthListener mListener;
	private InstagramApp instagramApp;

	public InstagramAuth(Context base, OnSocialAuthListener listener) {
		super(base);
		mListener = listener;
		instagramApp = initSignIn();
	}

	private InstagramApp.OAuthAuthenticationListener getListener() {
		return new InstagramApp.OAuthAuthenticationListener() {
			@Override
			public void onSuccess(Session session) {
				// An empty session triggers neither onSuccess nor onError.
				if (!session.isEmpty()) {
					if (mListener != null) {
						mListener.onSuccess(session.getToken(), new User(session));
					}
				}
			}

			@Override
			public void onFail(Exception error) {
				if (mListener != null) {
					mListener.onError(error);
				}
			}
		};
	}

	private InstagramApp initSignIn() {
		// this is passed as the Context; it is valid because super(base) ran before initSignIn.
		InstagramApp app = new InstagramApp(this, CLIENT_ID, CLIENT_SECRET, CALLBACK_URL);
		app.setListener(getListener());
		return app;
	}

	public void getSignIn(Activity host) {
		host.startActivityForResult(instagramApp.getOpenWebAuth(), REQUESTCODE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE) {
			instagramApp.onResult(data);
		}
	}
}
