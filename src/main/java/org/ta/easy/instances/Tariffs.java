/*
 * Groups a taxi service's tariffs and extra options, and carries them between Android components
 * as a Parcelable. A Tariffs built by one of the three-argument constructors wraps a single Tariff
 * or Additional. addTariff and addAdditional then take that wrapped item out and append it to this
 * instance's lists, so one Tariffs acts as the container while short-lived ones act as carriers.
 * Tariff and Additional each write their strings as a length-prefixed UTF-8 byte array. Every
 * writeToParcel must match its Parcel constructor step for step.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Tariffs implements Parcelable {
    /**
     * Filled by addTariff and addAdditional. The lists start empty, and readTypedList appends into
     * them when the object is restored from a Parcel.
     */
    private List<Tariff> _listTariff = new ArrayList<>();
    private List<Additional> _listAdd = new ArrayList<>();
    /**
     * Set only by the matching constructor. A Tariffs built the other way, or by the no-argument
     * constructor, leaves these null.
     */
    private Additional _additional;
    private Tariff _tariff;

    /**
     * An extra option with an id, a display name and a numeric value.
     */
    public static class Additional implements Parcelable {
        private int _Id;
        private double _value;
        private String _name;

        public Additional(int id, String name, double value) {
            _Id = id;
            _value = value;
            _name = name;
        }

        public int getId() {
            return _Id;
        }

        public void setId(int id) {
            _Id = id;
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        public double getValue() {
            return _value;
        }

        public void setValue(double value) {
            _value = value;
        }

        @Override
        public String toString() {
            return "Additional{" +
                    "id=" + _Id +
                    ", name='" + _name + '\''+
                    ", value='" + _value + '\'' +
                    '}';
        }

        /* for parcellable */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(_Id);
            writeString(dest, _name);
            dest.writeDouble(_value);
        }

        /**
         * Reads id, name and value in the same order writeToParcel writes them.
         */
        private Additional(Parcel in) {
            _Id = in.readInt();
            _name = readString(in);
            _value = in.readDouble();
        }

        /**
         * Reads the length int first, then allocates that many bytes and fills them. A null name
         * was written with length 0, so it comes back as an empty string.
         */
        private String readString(Parcel in) {
            byte[] b = new byte[in.readInt()];
            in.readByteArray(b);
            return new String(b, Charset.forName("UTF-8"));
        }

        /**
         * Writes the byte count before the bytes, because readString needs it to size its array.
         * "Eco" becomes 3 followed by its three bytes, and a non-ASCII character takes more than
         * one byte, so the count is in bytes rather than chars.
         */
        private void writeString(Parcel out, String s) {
            if (s != null) {
                byte[] b = s.getBytes(Charset.forName("UTF-8"));
                out.writeInt(b.length);
                out.writeByteArray(b);
            } else {
                out.writeInt(0);
                out.writeByteArray(new byte[]{});
            }
        }

        public static final Creator<Additional> CREATOR = new Creator<Additional>() {
            @Override
            public Additional createFromParcel(Parcel in) {
                return new Additional(in);
            }

            @Override
            public Additional[] newArray(int size) {
                return new Additional[size];
            }
        };
    }


    /**
     * A tariff with an id, a name and a car type. Both strings use the same length-prefixed
     * encoding as Additional.
     */
    public static class Tariff implements Parcelable {
        private int _Id;
        private String _Name;
        private String _CarType;

        public Tariff(int id, String name, String carType) {
            _Id = id;
            _Name = name;
            _CarType = carType;
        }

        public int getId() {
            return _Id;
        }

        public void setId(int id) {
            _Id = id;
        }

        public String getName() {
            return _Name;
        }

        public void setName(String name) {
            _Name = name;
        }

        public String getCarType() {
            return _CarType;
        }

        @Override
        public String toString() {
            return "Tariff{" +
                    "id=" + _Id +
                    ", name='" + _Name + '\'' +
                    ", carType='" + _CarType + '\'' +
                    '}';
        }

        /* for parcellable */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(_Id);
            writeString(dest, _Name);
            writeString(dest, _CarType);
        }

        /**
         * The order must stay id, name, car type to match writeToParcel.
         */
        private Tariff(Parcel in) {
            _Id = in.readInt();
            _Name = readString(in);
            _CarType = readString(in);
        }

        private String readString(Parcel in) {
            byte[] b = new byte[in.readInt()];
            in.readByteArray(b);
            return new String(b, Charset.forName("UTF-8"));
        }

        private void writeString(Parcel out, String s) {
            if (s != null) {
                byte[] b = s.getBytes(Charset.forName("UTF-8"));
                out.writeInt(b.length);
                out.writeByteArray(b);
            } else {
                out.writeInt(0);
                out.writeByteArray(new byte[]{});
            }
        }

        public static final Creator<Tariff> CREATOR = new Creator<Tariff>() {
            @Override
            public Tariff createFromParcel(Parcel in) {
                return new Tariff(in);
            }

            @Override
            public Tariff[] newArray(int size) {
                return new Tariff[size];
            }
        };
    }

    public Tariffs() {}

    /**
     * A double third argument selects this constructor, which wraps an Additional; a String third
     * argument selects the Tariff constructor below. Both log the new item at error level.
     */
    public Tariffs(int id, String name, double value) {
        _additional = new Additional(id, name, value);
        Log.e("Tariffs", "Additional: " + _additional.toString());
    }

    public Tariffs(int id, String name, String carType) {
        _tariff = new Tariff(id, name, carType);
        Log.e("Tariffs", "Tariff: " + _tariff.toString());
    }

    public List<Tariff> getTariffList() { return _listTariff; }
    /**
     * Appends the item wrapped by the argument. If that argument was built as an Additional, its
     * tariff is null and null is appended.
     */
    public void addTariff(Tariffs add) {
        _listTariff.add(add.getTariff());
    }
    private Tariff getTariff() { return _tariff; }
    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public Tariff getTariff(int position) {
        if (position >= 0 && position < _listTariff.size())
            return _listTariff.get(position);
        return null;
    }

    public List<Additional> getAdditionalList() {
        return _listAdd;
    }

    public void addAdditional(Tariffs tariffs) {
        this._listAdd.add(tariffs.getAdditional());
    }
    private Additional getAdditional() { return _additional; }
    /**
     * Delegates straight to List.get, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public Additional getAdditional(int position) {
        return _listAdd.get(position);
    }

    /* for parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two single items go first, either of which may be null, then the two lists. The
        // Parcel constructor reads the same four steps in this order.
        dest.writeParcelable(_tariff, flags);
        dest.writeParcelable(_additional, flags);

        dest.writeTypedList(_listTariff);
        dest.writeTypedList(_listAdd);
    }

    private Tariffs(Parcel in) {
        _tariff = in.readParcelable(Tariff.class.getClassLoader());
        _additional = in.readParcelable(Additional.class.getClassLoader());

        in.readTypedList(_listTariff, Tariff.CREATOR);
        in.readTypedList(_listAdd, Additional.CREATOR);
    }

    public static final Creator<Tariffs> CREATOR = new Creator<Tariffs>() {
        @Override
        public Tariffs createFromParcel(Parcel in) {
            return new Tariffs(in);
        }

        @Override
        public Tariffs[] newArray(int size) {
            return new Tariffs[size];
        }
    };
}
