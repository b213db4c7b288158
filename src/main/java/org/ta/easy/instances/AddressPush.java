/*
 * Holds one address, either a named point or street parts with coordinates, and turns it into the
 * forms other code needs: URL query parameters, parallel JSON arrays, two display lines and a
 * `Parcel`. The text getters return `""` in place of null or empty, and the `is...Exist` checks
 * build on them. `dataType` chooses which fields form the street value when building; zero or a
 * negative value is treated as 2. Country and city are sent only when they differ from those of
 * the `TaxiService` singleton, so that instance must be set up before building. Parcel writes and
 * reads follow one fixed field order.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.ta.easy.R;

public class AddressPush implements Parcelable {

    private String _PlaceId;
    private String _OneStr;
    private String _Country;
    private String _City;
    private String _Street;
    /**
     * `_House` starts as `""` while the other strings start as null; the getters make both cases
     * look the same.
     */
    private String _House = "";
    private String _Entrance;
    private String _Housing;
    private String _Room;
    private String _Point;
    private String _PostalCode;
    private double _Latitude;
    private double _Longitude;
    private double _Rating;
    private int _DistanceToPoint;
    /**
     * The builders handle values 1 to 4; any other positive value leaves both the street and the
     * city empty.
     */
    private int dataType;

    /**
     * Reads happen in exactly the order `writeToParcel` writes. A string written as null comes
     * back as `""`, because `writeString` stores it with length 0.
     */
    private AddressPush(Parcel in) {
        _PlaceId = readString(in);
        _OneStr = readString(in);
        _Country = readString(in);
        _City = readString(in);
        _Street = readString(in);
        _House = readString(in);
        _Entrance  = readString(in);
        _Housing  = readString(in);
        _Room  = readString(in);
        _Point = readString(in);
        _PostalCode = readString(in);
        _Latitude = in.readDouble();
        _Longitude = in.readDouble();
        _Rating = in.readDouble();
        _DistanceToPoint = in.readInt();
        dataType = in.readInt();
    }

    public static final Creator<AddressPush> CREATOR = new Creator<AddressPush>() {
        @Override
        public AddressPush createFromParcel(Parcel in) {
            return new AddressPush(in);
        }

        @Override
        public AddressPush[] newArray(int size) {
            return new AddressPush[size];
        }
    };

    /**
     * The ordinal indexes the two-slot array in `placeConstructor`: `POINT` selects slot 0, the
     * first display line, and `ADDRESS` selects slot 1.
     */
    public enum Place {POINT, ADDRESS}

    public AddressPush() {}

    public AddressPush(String addressLine) { this._OneStr = addressLine; }

    public AddressPush(String _City, String _Street, double _Latitude, double _Longitude) {
        this._City = _City;
        this._Street = _Street;
        this._Latitude = _Latitude;
        this._Longitude = _Longitude;
    }

    public AddressPush(String _City, String _Street, String _House, String _Entrance, double _Latitude, double _Longitude) {
        this(_City, _Street, _Latitude, _Longitude);
        this._House = _House;
        this._Entrance = _Entrance;
    }

    public String getPlaceId() {
        return _PlaceId;
    }

    public void setPlaceId(String _PlaceId) {
        this._PlaceId = _PlaceId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getOneStr() {
        return _OneStr;
    }

    public void setOneStr(String _OneStr) {
        this._OneStr = _OneStr;
    }

    public String getCity() {
        // Never returns null, so the null checks built on this getter always pass.
        return _City != null && !_City.isEmpty() ? _City : "";
    }

    public void setCity(String city) {
        _City = city;
    }

    public boolean isCityExist() {
        return getCity() != null && !getCity().isEmpty();
    }

    public boolean checkCityNoEquals(String city) {
        // Compares case-insensitively, so `"Kyiv"` and `"kyiv"` count as equal; a null argument
        // makes `equalsIgnoreCase` false, so this returns true.
        return !getCity().equalsIgnoreCase(city);
    }

    public String getStreet() {
        return _Street != null && !_Street.isEmpty() ? _Street : "";
    }

    public void setStreet(String street) {
        _Street = street;
    }

    public boolean isStreetExist() {
        // The literal text `"null"` also counts as no street.
        return getStreet() != null && !getStreet().equals("null") && !getStreet().isEmpty();
    }

    public String getHouse() {
        return _House != null && ! _House.isEmpty() ? _House : "";
    }

    public void setHouse(String house) {
        _House = house;
    }

    public boolean isHouseExist() {
        return  getHouse() != null && !getHouse().equals("null") && !getHouse().isEmpty();
    }

    public void setPostalCode(String postalCode) {
        _PostalCode = postalCode;
    }

    public void setEntrance(String _Entrance) {
        this._Entrance = _Entrance;
    }

    public String getEntrance() {
        return (_Entrance != null && !_Entrance.isEmpty()) ? _Entrance : "";
    }

    public void setHousing(String housing) {
        _Housing = housing;
    }

    public String getHousing() {
        return (_Housing != null && !_Housing.isEmpty()) ? _Housing : "";
    }

    public void setRoom(String room) {
        _Room = room;
    }

    public String getRoom() {
        return (_Room != null && !_Room.isEmpty()) ? _Room : "";
    }

    public String getPoint() {
        return (_Point != null && !_Point.isEmpty()) ? _Point : "";
    }

    public void setPoint(String _Point) {
        this._Point = _Point;
    }

    public boolean isPointExist() {
        // Also rejects a point made only of spaces, such as `"  "`.
        return getPoint() != null && !getPoint().isEmpty() && !getPoint().trim().isEmpty();
    }

    // Rounds to five decimal places
    private double roundResult(double value) {
        // Example: 50.4501234 becomes 5045012.34, `rint` gives 5045012, and the result is
        // 50.45012; an exact .5 rounds to the even neighbour.
        return Math.rint(value * 100000.0) / 100000.0;
    }

    public double getLatitudeRound() {
        return roundResult(_Latitude);
    }

    public double getLatitude() {
        return _Latitude;
    }

    public void setLatitude(double _Latitude) {
        this._Latitude = _Latitude;
    }

    public double getLongitudeRound() {
        return roundResult(_Longitude);
    }

    public double getLongitude() {
        return _Longitude;
    }

    public LatLng getLatitudeLongitude() {return new LatLng(_Latitude, _Longitude);}

    public void setLongitude(double _Longitude) {
        this._Longitude = _Longitude;
    }

    public String getCountry() {
        return _Country != null && !_Country.isEmpty() ? _Country : "";
    }

    public void setCountry(String _Country) {
        this._Country = _Country;
    }

    public int getDistanceToPoint() {return _DistanceToPoint;}

    public void setDistanceToPoint(int _DistanceToPoint) {
        this._DistanceToPoint = _DistanceToPoint;
    }

    @Override
    public String toString() {
        return "AddressPush{" +
                "oneStr='" + _OneStr + '\'' +
                ", country='" + _Country + '\'' +
                ", city='" + _City + '\'' +
                ", street='" + _Street + '\'' +
                ", house='" + _House + '\'' +
                ", entrance='" + _Entrance + '\'' +
                ", point='" + _Point + '\'' +
                ", latitude=" + _Latitude +
                ", longitude=" + _Longitude +
                ", rating=" + _Rating +
                ", data_type=" + dataType +
                '}';
    }

    /**
     * `Geocoder.getFromLocation` blocks while it looks up the position. This returns the first
     * match, or null when there is no match or an `IOException` occurs.
     */
    public Address getAddressByLatLng(LatLng latLng, Context context){
        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    String buildAddressForPush(Context context) {
        // An unset (zero) type is treated as type 2.
        int data_type = (getDataType() > 0) ? getDataType() : 2;
        String _building = "";
        String _city = "";
        switch (data_type) {
            // Type 3 sends the street only, with the city left empty.
            case 3:
                if (isStreetExist()) {
                    _building = getStreet();
                    Log.i("newOrder", "Top places, step 1. Street: " + _building);
                }
                break;
            // The street follows the point after ", ". Example: point "Mall" and street "Main"
            // give "Mall, Main"; street alone gives "Main".
            case 1:
                if (isPointExist()) {
                    _building = getPoint();
                    Log.i("newOrder", "Nearest Places, step 1. Point: " + _building);
                }

                if (isStreetExist()) {
                    _building += (_building.isEmpty() ? "" : ", ") + getStreet();
                    Log.i("newOrder", "Nearest Places, step 2. Street: " + _building);
                }

                if (!getCountryCity().isEmpty()){
                    _city = getCountryCity();
                    Log.i("newOrder", "Nearest Places, step 3. CountryCity: " + _city);
                }

                break;
            // The street value is never empty here: the point comes first, then the street, and
            // finally the `map_point` string resource.
            case 2:
            case 4:
                if (isPointExist()) {
                    _building = getPoint();
                }else if (isStreetExist()) {
                    _building = getStreet();
                    Log.i("newOrder", "geoPosition, step 1. Street: " + _building);
                } else _building = context.getString(R.string.map_point);

                if (!getCountryCity().isEmpty()){
                    _city = getCountryCity();
                    Log.i("newOrder", "geoPosition, step 2. CountryCity: " + _city);
                }
                break;
        }

        Log.i("newOrder", "before = " + _building);

        // Example: city "Lviv" and building "Mall, Main" give
        // `&city[]=Lviv&street[]=Mall%2C%20Main`. When the city is empty, the key is still sent
        // with no value.
        String build =  (!_city.isEmpty() ? "&city[]=" + Uri.encode(_city) : "&city[]=")
                + "&street[]=" + Uri.encode(_building);
        Log.i("newOrder", "after = " + build);

        // Every key is appended even when its value is empty, so each address always produces the
        // same set of parameters.
        build += "&home[]=";
        if (getHouse() != null && !getHouse().isEmpty())
            build += Uri.encode(getHouse());

        build += "&build[]=";
        if (getHousing() != null && !getHousing().isEmpty())
            build += Uri.encode(getHousing());

        build += "&entrance[]=";
        if (getEntrance() != null && !getEntrance().isEmpty())
            build += Uri.encode(getEntrance());

        build += "&room[]=";
        if (getRoom() != null && !getRoom().isEmpty())
            build += Uri.encode(getRoom());

        // `x` carries the latitude and `y` the longitude, both unrounded.
        build += "&x[]=" + getLatitude();
        build += "&y[]=" + getLongitude();
        Log.i("fixCurrentCoordinates", "Order build: " + build);
        Log.i("newOrder", "Build: " + build);
        return build;
    }

    /**
     * Example: with the service set to "Ukraine"/"Kyiv", an address in "Ukraine"/"Lviv" gives
     * "Lviv", and one in "Poland"/"Krakow" gives "Poland, Krakow". If both match the service, the
     * result is empty.
     */
    private String getCountryCity(){
        TaxiService taxiService = TaxiService.getInstance();
        String countryCity = new String();
        Log.i("newOrder", "getCountryCity: " + getCountry());
        if (!getCountry().isEmpty() && !getCountry().equalsIgnoreCase(taxiService.getCountry()))
            countryCity = getCountry();
        Log.i("newOrder", "getCountryCity: " + getCity());
        if (isCityExist() && checkCityNoEquals(taxiService.getCity()))
            countryCity += (countryCity.isEmpty() ? "" : ", ") + getCity();
        return countryCity;
    }

    /**
     * With a point, slot 0 holds the point and slot 1 holds "street, house", plus the city when it
     * differs from the service city. Without a point, slot 0 holds the street with the house, and
     * slot 1 holds the city. Slot 1 stays null, so `ADDRESS` returns null, when there is no city
     * but a street or house exists.
     */
    public String placeConstructor(Place place){
        String[] cut = new String[2];
        if (isPointExist()) {
            cut[0] = getPoint();
            if (isHouseExist()){
                cut[1] = String.format("%s, %s", getStreet(), getHouse());
            }else
                cut[1] = getStreet();
            if (isCityExist() && checkCityNoEquals(TaxiService.getInstance().getCity())) {
                cut[1] = String.format("%s, %s", cut[1], getCity());
            }
        }else{
            if (isHouseExist())
                cut[0] = String.format("%s, %s", getStreet(), getHouse());
            else cut[0] = getStreet();
            if (isCityExist())
                cut[1] = getCity();
            // With no street, house or city, the coordinates are shown instead, for example "lat:
            // 50.45012 lon: 30.52341".
            if (!isHouseExist() && !isStreetExist() && !isCityExist())
                cut[1] = String.format("lat: %1$s lon: %2$s", getLatitudeRound(), getLongitudeRound());
        }
        return cut[place.ordinal()];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _PlaceId);
        writeString(dest, _OneStr);
        writeString(dest, _Country);
        writeString(dest, _City);
        writeString(dest, _Street);
        writeString(dest, _House);
        writeString(dest, _Entrance);
        writeString(dest, _Housing);
        writeString(dest, _Room);
        writeString(dest, _Point);
        writeString(dest, _PostalCode);
        dest.writeDouble(_Latitude);
        dest.writeDouble(_Longitude);
        dest.writeDouble(_Rating);
        dest.writeInt(_DistanceToPoint);
        dest.writeInt(dataType);
    }

    private String readString(Parcel in){
        // The length prefix sizes the buffer before the bytes are read into it.
        byte[] b = new byte[in.readInt()];
        in.readByteArray(b);
        return new String(b, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel out, String str){
        if (str != null) {
            // The prefix counts UTF-8 bytes, not characters, so non-Latin text takes more than one
            // byte per letter.
            byte[] b = str.getBytes(Charset.forName("UTF-8"));
            out.writeInt(b.length);
            out.writeByteArray(b);
        } else {
            out.writeInt(0);
            out.writeByteArray(new byte[0]);
        }
    }

    /**
     * Chooses the city and street values the same way as `buildAddressForPush`, then appends
     * exactly one entry to each of the eight arrays, so entries at the same index describe one
     * address.
     */
    void buildAddressJson(Context context, JSONArray cities, JSONArray streets, JSONArray houses,
                                 JSONArray housings, JSONArray entrances, JSONArray rooms,
                                 JSONArray latitudes, JSONArray longitudes) throws JSONException{

        int data_type = (getDataType() > 0) ? getDataType() : 2;
        String _building = "";
        String _city = "";
        switch (data_type) {
            case 3:
                if (isStreetExist()) {
                    _building = getStreet();
                }
            break;
            case 1:
                if (isPointExist()) {
                    _building = getPoint();
                }

                if (isStreetExist()) {
                    _building += (_building.isEmpty() ? "" : ", ") + getStreet();
                }

                if (!getCountryCity().isEmpty()){
                    _city = getCountryCity();
                }
            break;
            case 2:
            case 4:
                if (isPointExist()) {
                    _building = getPoint();
                }else if (isStreetExist()) {
                    _building = getStreet();
                } else _building = context.getString(R.string.map_point);

                if (!getCountryCity().isEmpty()){
                    _city = getCountryCity();
                }
            break;
        }

        cities.put(_city);
        streets.put(_building);
        houses.put(getHouse());
        housings.put(getHousing());
        entrances.put(getEntrance());
        rooms.put(getRoom());
        // The coordinates go in as JSON numbers rather than text.
        latitudes.put(getLatitude());
        longitudes.put(getLongitude());
    }
}
