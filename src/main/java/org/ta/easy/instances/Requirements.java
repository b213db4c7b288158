/*
 * Holds the sign-up form and auth rules for a service, read once from a JSON object and then
 * queried through getters. The constructor fills the phone length bounds, four personal-data Field
 * entries (each with a display and a require flag) and an Auth entry that lists the enabled auth
 * methods. When the JSON is null, every entry keeps its built-in defaults and isSetInDefault stays
 * true. The visibility getters turn a Field's display flag into View.VISIBLE or View.GONE for
 * direct use on views. The object passes between Android components as a Parcelable, written and
 * read field by field in one fixed order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import org.json.JSONObject;

public class Requirements implements Parcelable {
    /**
     * Fallback phone length bounds, used when the JSON has no phone_length object or that object
     * lacks min or max.
     */
    private final int MIN = 8;
    private final int MAX = 15;
    /**
     * True only when the object was built from a null JSON. Any non-null JSON sets it false, even
     * one whose keys are all missing.
     */
    private boolean isSetInDefault = true;

    private int phoneLengthMin = MIN;
    private int phoneLengthMax = MAX;
    private Field firstName, lastName, middleName, email;
    private Auth auth;

    /**
     * Each missing sub-object reaches Field or Auth as null, which keeps that entry's defaults, so
     * every entry is non-null after either branch.
     */
    public Requirements(JSONObject requireJSON) {
        if (requireJSON != null) {
            JSONObject phone = requireJSON.optJSONObject("phone_length");

            if (phone != null) {
                // Each key falls back on its own: {"min":10} gives min 10 and max 15.
                phoneLengthMin = phone.optInt("min", MIN);
                phoneLengthMax = phone.optInt("max", MAX);
            }

            JSONObject fn = requireJSON.optJSONObject("first_name");
            JSONObject ln = requireJSON.optJSONObject("last_name");
            JSONObject mn = requireJSON.optJSONObject("middle_name");
            JSONObject ei = requireJSON.optJSONObject("email");
            JSONObject au = requireJSON.optJSONObject("auth");
            firstName = new Field(fn);
            lastName = new Field(ln);
            middleName = new Field(mn);
            email = new Field(ei);
            auth = new Auth(au);
            isSetInDefault = false;
        } else {
            firstName = new Field();
            lastName = new Field();
            middleName = new Field();
            email = new Field();
            auth = new Auth();
            isSetInDefault = true;
        }
    }

    public boolean isSetInDefault() {
        return isSetInDefault;
    }

    public int getPhoneMaxLength() {
        return phoneLengthMax;
    }

    public int getPhoneMinLength() {
        return phoneLengthMin;
    }

    /**
     * Returns a View visibility constant rather than a boolean, so the result can go straight to
     * setVisibility.
     */
    public int isFirstNameVisible() {
        return (firstName._display) ? View.VISIBLE : View.GONE;
    }

    public int isLastNameVisible() {
        return (lastName._display) ? View.VISIBLE : View.GONE;
    }

    public int isMiddleNameVisible() {
        return (middleName._display) ? View.VISIBLE : View.GONE;
    }

    public int isEmailVisible() {
        return (email._display) ? View.VISIBLE : View.GONE;
    }

    /**
     * True when any of the four personal fields is displayed; false only when all four are hidden.
     */
    public boolean isPersonalInfoShown() {
        return (firstName._display || lastName._display || middleName._display || email._display);
    }

    public boolean isFirstNameRequired() {
        return firstName._require;
    }
    public boolean isLastNameRequired() {
        return lastName._require;
    }
    public boolean isMiddleNameRequired() {
        return middleName._require;
    }
    public boolean isEmailRequired() {
        return email._require;
    }
    /**
     * True when Facebook or Google is enabled; SMS and call are not counted here.
     */
    public boolean isSocialAuthAvailable() {
        return (auth != null && (auth._facebook || auth._google));
    }

    public boolean isAuthFacebookAvailable() {
        return (auth != null && auth._facebook);
    }

    public boolean isAuthGoogleAvailable() {
        return (auth != null && auth._google);
    }

    public boolean isAuthCallAvailable() {
        return (auth != null && auth._call);
    }

    public boolean isBasicAuthAvailable() {
        return (auth != null && auth._sms);
    }

    /**
     * Reads in exactly the order writeToParcel writes: the flag byte, min, max, the four fields in
     * the order first, last, middle, email, then auth. Changing one side alone misaligns every
     * later value.
     */
    protected Requirements(Parcel in) {
        isSetInDefault = in.readByte() != 0;
        phoneLengthMin = in.readInt();
        phoneLengthMax = in.readInt();

        firstName = in.readParcelable(Field.class.getClassLoader());
        lastName = in.readParcelable(Field.class.getClassLoader());
        middleName = in.readParcelable(Field.class.getClassLoader());
        email = in.readParcelable(Field.class.getClassLoader());
        auth = in.readParcelable(Auth.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isSetInDefault ? 1 : 0));
        dest.writeInt(phoneLengthMin);
        dest.writeInt(phoneLengthMax);

        dest.writeParcelable(firstName, flags);
        dest.writeParcelable(lastName, flags);
        dest.writeParcelable(middleName, flags);
        dest.writeParcelable(email, flags);
        dest.writeParcelable(auth, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Requirements> CREATOR = new Creator<Requirements>() {
        @Override
        public Requirements createFromParcel(Parcel in) {
            return new Requirements(in);
        }

        @Override
        public Requirements[] newArray(int size) {
            return new Requirements[size];
        }
    };

    /**
     * Display and require flags for one form field. Both default to true, and a null or empty JSON
     * object keeps both defaults.
     */
    private static class Field implements Parcelable {
        boolean _display = true;
        boolean _require = true;

        Field() {}

        private Field(Parcel in) {
            // Compared with 1, matching the 1 or 0 bytes that writeToParcel emits.
            _display = in.readByte() == 1;
            _require = in.readByte() == 1;
        }

        Field(JSONObject json) {
            if (json != null && json.length() > 0) {
                _display = json.optBoolean("display", true);
                _require = json.optBoolean("require", true);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) ((_display) ? 1 : 0));
            dest.writeByte((byte) ((_require) ? 1 : 0));
        }

        public static final Creator<Field> CREATOR = new Creator<Field>() {
            @Override
            public Field createFromParcel(Parcel in) {
                return new Field(in);
            }

            @Override
            public Field[] newArray(int size) {
                return new Field[size];
            }
        };
    }

    /**
     * Which auth methods the service offers; by default only SMS is on.
     */
    private static class Auth implements Parcelable {
        boolean _sms = true;
        boolean _call = false;
        boolean _google = false;
        boolean _facebook = false;

        Auth() {}

        Auth(Parcel in) {
            this._sms = in.readByte() != 0;
            this._call = in.readByte() != 0;
            this._google = in.readByte() != 0;
            this._facebook = in.readByte() != 0;
        }

        Auth(JSONObject json) {
            // An empty object leaves the defaults. Otherwise each absent key falls back to the
            // same default as its field, so {"google":true} gives sms true, call false, google
            // true and facebook false.
            if (json != null && json.length() > 0) {
                _sms = json.optBoolean("sms", true);
                _call = json.optBoolean("call", false);
                _google = json.optBoolean("google", false);
                _facebook = json.optBoolean("facebook", false);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Four bytes in the order sms, call, google, facebook, which is the order Auth(Parcel)
         * reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(_sms ? (byte) 1 : 0) ;
            dest.writeByte(_call ? (byte) 1 : 0);
            dest.writeByte(_google ? (byte) 1 : 0);
            dest.writeByte(_facebook ? (byte) 1 : 0);
        }

        public static final Creator<Auth> CREATOR = new Creator<Auth>() {
            @Override
            public Auth createFromParcel(Parcel parcel) {
                return new Auth(parcel);
            }

            @Override
            public Auth[] newArray(int i) {
                return new Auth[i];
            }
        };
    }
}
