/*
 * Adds a driver's photo path, name, phone, call sign, car rating, lock flag and last-job timestamp
 * to the car position data in CarPosition. A Driver can be built from two JSON layouts that use
 * different keys for the photo and the name. Equality and hashing rest on the phone number alone.
 * When parcelling, CarPosition writes and reads its own fields first, then this class appends its
 * fields using UTF-8 strings with length prefixes.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;
import org.ta.easy.utils.UIUtil;

public class Driver extends CarPosition implements Parcelable {
    private String _imageDriver = "";
    private String _driverName = "";
    private String _phone = "";
    private String _call_sign = "";
    private double rate;
    private boolean blocked;
    private long lastJobDate;

    public Driver() {
    }

    /**
     * Reads the photo from "img_driver" and the name from "name", then passes the id and the
     * "img_car" value to the inherited update. A missing key gives "", 0 or false.
     */
    public Driver(int id, JSONObject driver) {
        super(driver);
        _phone = driver.optString("phone", "");
        _imageDriver = driver.optString("img_driver", "");
        _driverName = driver.optString("name", "");
        _call_sign = driver.optString("call", "");
        rate = driver.optDouble("car_rate", 0);
        blocked = driver.optBoolean("car_lock", false);
        lastJobDate = driver.optLong("job_timestamp", 0);
        update(id, driver.optString("img_car", ""));
    }

    /**
     * Used for payloads where the photo key is "driver_image_url" and the name key is "fio".
     * Unlike the id form, it makes no update call.
     */
    public Driver(JSONObject driver) {
        super(driver);
        _phone = driver.optString("phone", "");
        _imageDriver = driver.optString("driver_image_url", "");
        _driverName = driver.optString("fio", "");
        _call_sign = driver.optString("call", "");
        rate = driver.optDouble("car_rate", 0.0);
        blocked = driver.optBoolean("car_lock", false);
        lastJobDate = driver.optLong("job_timestamp", 0L);
    }

    public double getRate() {
        return rate;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getLastTripTime() {
        // A timestamp of zero or less yields "" instead of a formatted date; 0 is also the default
        // when "job_timestamp" is missing.
        return lastJobDate <= 0 ? "" : UIUtil.getFormattedTimeZoneDate(lastJobDate);
    }

    /**
     * Имя обращения к водителю
     */
    public String getDriverName() {
        return _driverName;
    }

    public boolean isPhoneEmpty() {
        return _phone == null || _phone.isEmpty();
    }

    /**
     * Телефон водителя
     */
    public String getPhone() {
        return _phone;
    }

    public boolean isCallsignEmpty() {
        return _call_sign == null || _call_sign.isEmpty();
    }

    /**
     * Позывной водителя
     */
    public String getCallsign() {
        return _call_sign;
    }

    /**
     * Путь к фотографии водителя
     */
    public String getImageDriver() {
        return _imageDriver;
    }

    @Override
    public String toString() {
        return "Driver{" +
                "call='" + _call_sign + '\'' +
                ", phone='" + _phone + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Driver driver = (Driver) o;

        // Two drivers with the same phone are equal whatever their other fields hold, so two
        // drivers with phone "" (the default) are equal.
        return _phone.equals(driver._phone);
    }

    @Override
    public int hashCode() {
        // Hashes the phone alone so that it agrees with equals.
        return _phone.hashCode();
    }

    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data comes first in the parcel, matching the super(in) call that opens
        // the Parcel constructor.
        super.writeToParcel(dest, flags);
        writeString(dest, _imageDriver);
        writeString(dest, _driverName);
        writeString(dest, _phone);
        writeString(dest, _call_sign);
        dest.writeDouble(rate);
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeLong(lastJobDate);
    }

    /**
     * Reads the length prefix and then exactly that many bytes, decoding them as UTF-8. A null
     * written by writeString reads back as "".
     */
    private String readString(Parcel in) {
        int size = in.readInt();
        byte[] buf = new byte[size];
        in.readByteArray(buf);
        return new String(buf, Charset.forName("UTF-8"));
    }

    /**
     * A null string is written as length 0 with an empty array, the same as "".
     */
    private void writeString(Parcel parcel, String string) {
        if (string != null) {
            byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }

    /**
     * Must read in the same order as writeToParcel: CarPosition's fields first, then image, name,
     * phone, call sign, rating, lock byte and timestamp.
     */
    private Driver(Parcel in) {
        super(in);
        _imageDriver = readString(in);
        _driverName = readString(in);
        _phone = readString(in);
        _call_sign = readString(in);
        rate = in.readDouble();
        blocked = in.readByte() == 1;
        lastJobDate = in.readLong();
    }
}
