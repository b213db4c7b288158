package org.ta.easy.utils.auth;

/**
 * Outcome of a social sign-in: the provider's access token with the user's profile, or the
 * reason it failed.
 */
public interface OnSocialAuthListener {
	void onSuccess(String accessToken, Social.User user);

	void onError(Exception exc);
}
