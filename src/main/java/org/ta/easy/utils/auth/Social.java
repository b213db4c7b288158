/*
 * Base class for the sign-in helpers: as a ContextWrapper around the caller's context, each
 * subclass can pass itself wherever an SDK needs a Context. Its nested User turns a Facebook Graph
 * JSON object, a Google account or an Instagram session into one set of name, email and avatar
 * fields. A User can also travel in a Parcel.
 */
package org.ta.easy.utils.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.taldador.instagram.Session;

public abstract class Social extends ContextWrapper {

	public static class User implements Parcelable {

		private String _name;
		private String _first_name;
		private String _last_name;
		private String _email;

		private Uri _avatar;

		User(JSONObject json) {
			if (json != null) {
				// optString gives "" for a missing key, so absent profile fields become empty
				// strings, not null.
				_name = json.optString("name");
				_first_name = json.optString("first_name");
				_last_name = json.optString("last_name");
				_email = json.optString("email");

				// Each level is checked, so a missing or non-object picture or data skips the
				// avatar instead of throwing.
				if (json.has("picture")) {
					JSONObject picture = json.optJSONObject("picture");
					if (picture != null) {
						if (picture.has("data")) {
							JSONObject data = picture.optJSONObject("data");
							if (data != null) {
								if (data.has("url")) {
									String avatar = data.optString("url", "");
									if (!avatar.isEmpty()) {
										_avatar = Uri.parse(avatar);
									}
								}
							}
						}
					}
				}
			} else {
				// Only a null object yields Uri.EMPTY for the avatar; a non-null object without a
				// non-empty picture.data.url leaves _avatar null.
				_name = _first_name = _last_name = _email = "";
				_avatar = Uri.EMPTY;
			}
		}

		User(GoogleSignInAccount account) {
			_name = account != null ? account.getDisplayName() : "";
			_first_name = account != null ? account.getGivenName() : "";
			_last_name = account != null ? account.getFamilyName() : "";
			_email = account != null ? account.getEmail() : "";

			_avatar = account != null ? account.getPhotoUrl() : Uri.EMPTY;
		}

		User(Session session) {
			// The name needs a non-empty session, while the first name takes the full name from
			// any non-null session; last name and email are always empty for this source.
			_name = session != null && !session.isEmpty() ? session.getName() : "";
			_first_name = session != null ? session.getFullName() : "";
			_last_name = "";
			_email = "";

			_avatar = session != null ? session.getPicture() : Uri.EMPTY;
		}

		public String getName() {
			return _name;
		}

		public String getFirstName() {
			return _first_name;
		}

		public String getLastName() {
			return _last_name;
		}

		public String getEmail() {
			return _email;
		}

		public Uri getAvatar() {
			return _avatar;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(_name);
			dest.writeString(_first_name);
			dest.writeString(_last_name);
			dest.writeString(_email);
			dest.writeParcelable(_avatar, flags);
		}

		public static final Creator<User> CREATOR = new Creator<User>() {
			@Override
			public User createFromParcel(Parcel source) {
				return new User(source);
			}

			@Override
			public User[] newArray(int size) {
				return new User[size];
			}
		};

		User(Parcel in) {
			_name = in.readString();
			_first_name = in.readString();
			_last_name = in.readString();
			_email = in.readString();
			_avatar = in.readParcelable(Uri.class.getClassLoader());
		}

		@Override
		public String toString() {
			return String.format("name: %s\nfirst_name: %s\nlast_name: %s\nemail: %s\nava: %s", _name, _first_name, _last_name, _email, _avatar);
		}
	}

	public Social(Context base) {
		super(base);
	}
}
