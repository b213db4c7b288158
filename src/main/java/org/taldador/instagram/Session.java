/*
 * Holds the result of an Instagram sign-in: the constructor takes the token and user id from the
 * token response, and setValue later adds username, full name and picture URL from the profile
 * response. Until the profile is set, the getters return "" or Uri.EMPTY.
 */
package org.taldador.instagram;

import android.net.Uri;

import org.json.JSONObject;

public class Session {
	private String $token;
	private String $id;
	private String[] $info;

	Session(JSONObject obj) {
		if (obj == null) {
			return;
		}
		// Both keys are needed; without them the token stays null and isEmpty reports true.
		if (obj.has("access_token") && obj.has("user")) {
			this.$token = obj.optString("access_token");
			this.$id = obj.optJSONObject("user").optString("id");
		}
	}


	void setValue(JSONObject obj) {
		if (obj.has("data")) {
			JSONObject dataObj = obj.optJSONObject("data");
			if (dataObj != null) {
				String username = dataObj.optString("username");
				String profilePicture = dataObj.optString("profile_picture");
				// The order is fixed: index 0 is the username, 1 the full name and 2 the picture
				// URL, as the getters below read them.
				this.$info = new String[]{ username,
						dataObj.optString("full_name"), profilePicture};
			}
		}
	}

	public String getToken() {
		return this.$token;
	}

	String getId() {
		return this.$id;
	}

	public String getName() {
		return $info != null && $info.length > 0 ? $info[0] : "";
	}

	public String getFullName() {
		return $info != null && $info.length > 1 ? $info[1] : "";
	}

	public Uri getPicture() {
		return $info != null && $info.length > 2 ? Uri.parse($info[2])
				.buildUpon().build() : Uri.EMPTY;
	}

	public boolean isEmpty() {
		return getToken() == null;
	}
}
