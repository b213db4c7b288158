/*
 * Holds five date and time fields and a pre-order flag, turning them into the "advanced" string
 * and epoch milliseconds and carrying them through a Parcel. setPreOrderTime writes all five and
 * raises the flag, while the single-field setters leave the flag alone. writeToParcel and the
 * Parcel constructor have to keep the same field order.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time of a pre-order. A new object, or one reset with atNow, means "now": year 0 and
 * not a pre-order. Months are 1-based, January being 1.
 */
public class PreOrderTime implements Parcelable {

    /**
     * Android rebuilds the object through this creator when it is read from a Parcel.
     */
    public static final Creator<PreOrderTime> CREATOR = new Creator<PreOrderTime>() {
        @Override
        public PreOrderTime createFromParcel(Parcel in) {
            return new PreOrderTime(in);
        }

        @Override
        public PreOrderTime[] newArray(int size) {
            return new PreOrderTime[size];
        }
    };

    private int _year;
    private int _month;
    private int _day;
    private int _hour;
    private int _minute;
    private boolean _preOrder;

    public PreOrderTime() {
    }

    /**
     * Reads in the order writeToParcel writes, the flag from one byte where any non-zero value
     * means true.
     */
    private PreOrderTime(Parcel in) {
        _year = in.readInt();
        _month = in.readInt();
        _day = in.readInt();
        _hour = in.readInt();
        _minute = in.readInt();
        _preOrder = in.readByte() != 0;
    }

    /**
     * Back to the "now" state; returns this object.
     */
    public PreOrderTime atNow() {
        _year = 0;
        _month = 0;
        _day = 0;
        _hour = 0;
        _minute = 0;
        _preOrder = false;
        return this;
    }

    /**
     * True only once setPreOrderTime has set a date and a time.
     */
    public boolean isPreOrder() {
        return _preOrder;
    }

    /**
     * Arguments run hour, minute, day, month, year, the reverse of the string form.
     */
    public void setPreOrderTime(int hour, int minute, int day, int month, int year) {
        _hour = hour;
        _minute = minute;
        _day = day;
        _month = month;
        _year = year;
        _preOrder = true;
    }

    /**
     * Local time in epoch milliseconds.
     */
    public long getInMilliseconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Calendar months count from 0, so month 1 becomes 0; clear() first zeroes the
        // milliseconds and every other field.
        calendar.set(_year, _month - 1, _day, _hour, _minute, 0);
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        return _year;
    }

    /**
     * Setting fields one by one does not make this a pre-order.
     */
    public void setYear(int year) {
        _year = year;
    }

    public int getMonth() {
        return _month;
    }

    public void setMonth(int month) {
        _month = month;
    }

    public int getDay() {
        return _day;
    }

    public void setDay(int day) {
        _day = day;
    }

    public int getHour() {
        return _hour;
    }

    public void setHour(int hour) {
        _hour = hour;
    }

    public int getMinute() {
        return _minute;
    }

    public void setMinute(int minute) {
        _minute = minute;
    }

    /**
     * The value sent as "advanced": "yyyy-MM-dd HH:mm".
     */
    @Override
    public String toString() {
        // Each field is zero-padded, the year to four digits and the rest to two, so the "now"
        // state gives all zeros.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", _year, _month, _day, _hour, _minute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(_year);
        parcel.writeInt(_month);
        parcel.writeInt(_day);
        parcel.writeInt(_hour);
        parcel.writeInt(_minute);
        // Written as 1 or 0 to match the byte read back.
        parcel.writeByte((byte) (_preOrder ? 1 : 0));
    }
}
