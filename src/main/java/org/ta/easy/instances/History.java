/*
 * Holds one finished trip: id, date and time strings, total and waiting times, route points,
 * distance, driver wait, price, car number, colour and model, driver name, image paths and a GPS
 * track of LatLng points. A trip is built either by the full constructor or from a Parcel, and
 * only id, date and time can be changed afterward. Parcelling uses the platform string writer and
 * typed lists of AddressPush and LatLng. copyWithoutTrack reuses that round trip to get new list
 * objects before it clears the copy's track.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class History implements Parcelable {
    private long _id;
    private String _date;
    private String _time;
    private Long _generalTime;
    private Long _waitingTime;
    private List<AddressPush> _roads;
    private double _distance;
    private long _driverWaite;
    private String _price;
    private String _gosNumber;
    private String _color;
    private String _auto;
    private String _nameDriver;
    private String _imgAuto;
    private String _imgDriver;
    private List<LatLng> _track;

    public History(long id, String date, String time, Long generalTime, Long waitingTime, List<AddressPush> points,
                   double distance, long driverWaite, String price, String gosNumber, String color, String auto,
                   String nameDriver, String imgAuto, String imgDriver, List<LatLng> track) {
        // These empty lists are replaced by the passed-in references below. The trip therefore
        // shares the caller's lists, and a null argument leaves the field null.
        _roads = new ArrayList<>();
        _track = new ArrayList<>();
        _id = id;
        _date = date;
        _time = time;
        _generalTime = generalTime;
        _waitingTime = waitingTime;
        _roads = points;
        _distance = distance;
        _driverWaite = driverWaite;
        _price = price;
        _gosNumber = gosNumber;
        _color = color;
        _auto = auto;
        _nameDriver = nameDriver;
        _imgAuto = imgAuto;
        _imgDriver = imgDriver;
        _track = track;
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getDate() {
        return _date;
    }

    public void setDate(String date) {
        _date = date;
    }

    public String getTime() {
        return _time;
    }

    public void setTime(String time) {
        _time = time;
    }

    public long getGeneralTime() {
        // The Long field is auto-unboxed to the primitive return type, so a null general time
        // throws NullPointerException here.
        return _generalTime;
    }

    public Long getWaitingTime() {
        return _waitingTime;
    }

    public List<AddressPush> getRoads() {
        return _roads;
    }

    public AddressPush getRoads(int index) {
        // The index must be within the route list, otherwise List.get throws
        // IndexOutOfBoundsException.
        return _roads.get(index);
    }

    public double getDistance() {
        return _distance;
    }

    public long getDriverWaite() {
        return _driverWaite;
    }

    public String getPrice() {
        return _price;
    }

    public String getGosNumber() {
        return _gosNumber;
    }

    public String getColor() {
        return _color;
    }

    public String getAuto() {
        return _auto;
    }

    public String getImgAuto() {
        return _imgAuto;
    }

    public String getImgDriver() {
        return _imgDriver;
    }

    public List<LatLng> getTrack() {
        return _track;
    }

    /**
     * A parcelled copy of this trip with an empty track; this trip keeps its own.
     */
    public History copyWithoutTrack() {
        // Takes a parcel from the platform pool. It is recycled once the copy has been read, and
        // must not be used after that.
        Parcel copy = Parcel.obtain();
        writeToParcel(copy, 0);
        // Rewinds to the start so createFromParcel reads the data just written instead of starting
        // past its end.
        copy.setDataPosition(0);
        History history = CREATOR.createFromParcel(copy);
        copy.recycle();
        // This only touches the copy because the Parcel constructor always builds a new ArrayList
        // for the track.
        history.getTrack().clear();
        return history;
    }

    @Override
    public String toString() {
        return "History{" +
                "id=" + _id +
                ", date='" + _date + '\'' +
                ", time='" + _time + '\'' +
                ", generalTime=" + _generalTime +
                ", waitingTime=" + _waitingTime +
                ", routes=" + _roads +
                ", distance=" + _distance +
                ", driverWaite=" + _driverWaite +
                ", price='" + _price + '\'' +
                ", gosNumber='" + _gosNumber + '\'' +
                ", color='" + _color + '\'' +
                ", auto='" + _auto + '\'' +
                ", name='" + _nameDriver + '\'' +
                ", imgCar='" + _imgAuto + '\'' +
                ", imgDriver='" + _imgDriver + '\'' +
                ", track=" + _track +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        History history = (History) o;

        // Compares every field, with the route and track lists compared element by element. A null
        // field equals only a null field.
        if (_id != history._id) return false;
        // Distances are compared exactly, so 1.0 and 0.9999999 are different trips.
        if (_distance != history._distance) return false;
        if (_driverWaite != history._driverWaite) return false;
        if (_date != null ? !_date.equals(history._date) : history._date != null) return false;
        if (_time != null ? !_time.equals(history._time) : history._time != null) return false;
        if (_generalTime != null ? !_generalTime.equals(history._generalTime) : history._generalTime != null)
            return false;
        if (_waitingTime != null ? !_waitingTime.equals(history._waitingTime) : history._waitingTime != null)
            return false;
        if (_roads != null ? !_roads.equals(history._roads) : history._roads != null) return false;
        if (_price != null ? !_price.equals(history._price) : history._price != null) return false;
        if (_gosNumber != null ? !_gosNumber.equals(history._gosNumber) : history._gosNumber != null) return false;
        if (_color != null ? !_color.equals(history._color) : history._color != null) return false;
        if (_auto != null ? !_auto.equals(history._auto) : history._auto != null) return false;
        if (_nameDriver != null ? !_nameDriver.equals(history._nameDriver) : history._nameDriver != null) return false;
        if (_imgAuto != null ? !_imgAuto.equals(history._imgAuto) : history._imgAuto != null) return false;
        if (_imgDriver != null ? !_imgDriver.equals(history._imgDriver) : history._imgDriver != null) return false;
        return _track != null ? _track.equals(history._track) : history._track == null;
    }

    @Override
    public int hashCode() {
        // The constant hash agrees with equals, since equal trips always hash the same. In
        // hash-based collections every trip falls into one bucket, and equals alone tells them
        // apart.
        return 0;
    }


    public static final Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field. The platform
        // writeString stores nulls, so the string fields may be null.
        dest.writeLong(_id);
        dest.writeString(_date);
        dest.writeString(_time);
        // The two Long times are unboxed for writeLong, so both must be non-null before a trip can
        // be parcelled.
        dest.writeLong(_generalTime);
        dest.writeLong(_waitingTime);
        // Elements are written through AddressPush's own parcel format and read back with
        // AddressPush.CREATOR.
        dest.writeTypedList(_roads);
        dest.writeDouble(_distance);
        dest.writeLong(_driverWaite);
        dest.writeString(_price);
        dest.writeString(_gosNumber);
        dest.writeString(_color);
        dest.writeString(_auto);
        dest.writeString(_nameDriver);
        dest.writeString(_imgAuto);
        dest.writeString(_imgDriver);
        dest.writeTypedList(_track);
    }

    /**
     * Creates new lists first because readTypedList fills the list it is given. The copy therefore
     * never shares lists with the trip that wrote the parcel.
     */
    private History(Parcel in) {
        _id = in.readLong();
        _date = in.readString();
        _time = in.readString();
        // A value read with readLong is boxed into the Long fields, so a trip rebuilt from a
        // parcel never has a null general or waiting time.
        _generalTime = in.readLong();
        _waitingTime = in.readLong();
        _roads = new ArrayList<>();
        in.readTypedList(_roads, AddressPush.CREATOR);
        _distance = in.readDouble();
        _driverWaite = in.readLong();
        _price = in.readString();
        _gosNumber = in.readString();
        _color = in.readString();
        _auto = in.readString();
        _nameDriver = in.readString();
        _imgAuto = in.readString();
        _imgDriver = in.readString();
        _track = new ArrayList<>();
        in.readTypedList(_track, LatLng.CREATOR);
    }
}
