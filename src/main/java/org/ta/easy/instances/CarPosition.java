/*
 * A car plus its map position, heading and distance, read from the JSON keys `x`, `y`, `vector`
 * and `dist` on top of the `Car` fields. `x` is used as latitude and `y` as longitude when
 * building a `Location` or `LatLng`. In the `Parcel`, the `Car` fields come first and these four
 * follow, so both the constructor and `writeToParcel` handle the superclass part before their own.
 */
package org.ta.easy.instances;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class CarPosition extends Car implements Parcelable {

    private double _x;
    private double _y;
    private float _vector;
    private int _distance;

    CarPosition() {
        super();
    }

    CarPosition(JSONObject object) {
        super(object);
        this._x = object.optDouble("x", 0);
        this._y = object.optDouble("y", 0);
        // `optLong` drops any fraction, so a heading of 87.6 is stored as 87.0f.
        this._vector = object.optLong("vector", 0);
        this._distance = object.optInt("dist", 0);
    }

    public double getX() {
        return _x;
    }

    public double getY() {
        return _y;
    }

    public Location getLocation() {
        // Only latitude and longitude are set; all other `Location` fields stay at their defaults.
        Location loc = new Location("passive");
        loc.setLatitude(_x);
        loc.setLongitude(_y);
        return loc;
    }

    public LatLng getLatLng() { return new LatLng(_x, _y); }

    public float getVector() {
        return _vector;
    }

    public int getDistance() {
        return _distance;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields must be written first, because `CarPosition(Parcel)` reads them
        // through `super(in)` before reading these.
        super.writeToParcel(dest, flags);
        dest.writeDouble(_x);
        dest.writeDouble(_y);
        dest.writeFloat(_vector);
        dest.writeInt(_distance);
    }

    CarPosition(Parcel in){
        super(in);
        _x = in.readDouble();
        _y = in.readDouble();
        _vector = in.readFloat();
        _distance = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This hides `Car.CREATOR`, so unparceling through this class yields a `CarPosition` with its
     * position fields.
     */
    public static final Creator<CarPosition> CREATOR = new Creator<CarPosition>() {
        @Override
        public CarPosition createFromParcel(Parcel in) {
            return new CarPosition(in);
        }

        @Override
        public CarPosition[] newArray(int size) {
            return new CarPosition[size];
        }
    };
}
