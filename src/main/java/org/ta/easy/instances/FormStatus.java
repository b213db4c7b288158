/*
 * Holds five on/off flags for last name, name, middle name, email and db, parsed from a
 * five-character "+"/"-" string. getStr rebuilds that string from the flags, and hasName,
 * hasMiddleName, hasLastName, hasEmail and isPersonalInfoShown report what a form should show.
 * writeToParcel stores the flags as ints in the same positions the string uses.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

public class FormStatus implements Parcelable {
    private boolean _name;
    private boolean _email;
    private boolean _last_name;
    private boolean _middle;
    private boolean _db;

    public FormStatus(String status) {
        // one '+'/'-' flag per position: last name, name, middle name, email, db
        if (status != null && status.length() >= 5) {
            _last_name = status.charAt(0) == '+';
            _name = status.charAt(1) == '+';
            _middle = status.charAt(2) == '+';
            _email = status.charAt(3) == '+';
            _db = status.charAt(4) == '+';
        }
    }

    public boolean hasName() {
        return _name;
    }

    public boolean hasMiddleName() {
        return _middle;
    }

    public boolean hasLastName() {
        return _last_name;
    }

    public boolean hasEmail() {
        return _email;
    }

    /**
     * Email and db do not count here, so "---+-" gives false.
     */
    public boolean isPersonalInfoShown() {
        return _name || _last_name || _middle;
    }

    @Override
    public String toString() {
        return "FormStatus{" +
                "lastname=" + _last_name +
                ", name=" + _name +
                ", middle=" + _middle +
                ", email=" + _email +
                ", db=" + _db +
                '}';
    }

    /**
     * Rebuilds the string in the constructor's order. Input that used characters other than '+' or
     * '-' comes back normalized, for example "+x-?+" returns "+---+". A status built from null
     * returns "-----".
     */
    public String getStr() {
        String result = "";

        if (_last_name) {
            result += "+";
        } else {
            result += "-";
        }

        if (_name) {
            result += "+";
        } else {
            result += "-";
        }

        if (_middle) {
            result += "+";
        } else {
            result += "-";
        }

        if (_email) {
            result += "+";
        } else {
            result += "-";
        }

        if (_db) {
            result += "+";
        } else {
            result += "-";
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes each flag as an int in string order, and the Parcel constructor reads them in
        // that same order.
        parcel.writeInt(_last_name ? 1 : 0);
        parcel.writeInt(_name ? 1 : 0);
        parcel.writeInt(_middle ? 1 : 0);
        parcel.writeInt(_email ? 1 : 0);
        parcel.writeInt(_db ? 1 : 0);
    }

    public static final Creator<FormStatus> CREATOR = new Creator<FormStatus>() {
        @Override
        public FormStatus createFromParcel(Parcel in) {
            return new FormStatus(in);
        }

        @Override
        public FormStatus[] newArray(int size) {
            return new FormStatus[size];
        }
    };

    private FormStatus(Parcel parcel) {
        _last_name = parcel.readInt() == 1;
        _name = parcel.readInt() == 1;
        _middle = parcel.readInt() == 1;
        _email = parcel.readInt() == 1;
        _db = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
