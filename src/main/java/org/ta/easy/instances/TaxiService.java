/*
 * Describes one taxi service: its server address, identity, location, currency, phone format,
 * tariffs, user form status, frequent addresses and settings. An instance is built from the
 * service's JSON, either directly or from a database cursor row, and keeps that JSON text so
 * getContentValues can store it back. A static shared instance also exists, and changeTaxi copies
 * another service's core fields into whichever object it is called on. The protocol, ip and path
 * are assembled into Uri builders for requests. The whole object is Parcelable, with strings
 * written as length-prefixed UTF-8 bytes in a fixed order that the Parcel constructor mirrors.
 */
package org.ta.easy.instances;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.Main;
import org.ta.easy.R;

public class TaxiService implements Comparable, Parcelable {
    /**
     * Created when the class loads; getInstance always returns this same object.
     */
    private static final TaxiService ourInstance = new TaxiService();
    private String json;
    private String _phoneFormat;
    private String _countryCode;
    private String _name;
    /**
     * The scheme is stored with its "://" suffix and stripped when a Uri is built.
     */
    private String _protocol = "http://",
            _ip = "",
            _path = "/taxi/client_app/get_taxi_light.php";
    private int _id = 0;
    private String
            _city = "",
            _country = "";
    /**
     * Fixed default position, used until the JSON or a setter replaces it.
     */
    private LatLng _latlng = new LatLng(46.975484, 31.99387);
    private String _currency;
    /**
     * A string resource id, resolved to text only in getMeasure.
     */
    @StringRes private int _measure = R.string.measure_global;
    private Tariffs _tariffs = new Tariffs();
    private FormStatus _form;
    private List<AddressPush> _topOrders = new ArrayList<>();
    private List<AddressPush> _topOrdersTo = new ArrayList<>();
    private TaxiServiceSettings _settings = new TaxiServiceSettings();

    public static TaxiService getInstance() {
        return ourInstance;
    }

    public TaxiService() {
    }

    /**
     * Reads each value in the exact order writeToParcel writes it, so adding or moving a field on
     * one side only shifts every later read. Strings that were written as null come back empty.
     */
    protected TaxiService(Parcel in) {
        json = readString(in);
        _protocol = readString(in);
        _ip = readString(in);
        _path = readString(in);

        _id = in.readInt();
        _countryCode = readString(in);
        _name = readString(in);
        _city = readString(in);
        _country = readString(in);
        _latlng = in.readParcelable(LatLng.class.getClassLoader());
        _phoneFormat = readString(in);
        _currency = readString(in);
        _measure = in.readInt();

        _tariffs = in.readParcelable(Tariffs.class.getClassLoader());
        _form = in.readParcelable(FormStatus.class.getClassLoader());

        _topOrders = in.createTypedArrayList(AddressPush.CREATOR);
        _topOrdersTo = in.createTypedArrayList(AddressPush.CREATOR);

        _settings = in.readParcelable(TaxiServiceSettings.class.getClassLoader());
    }

    /**
     * Copies ip, id, name, city, country, position, currency, form, phone format and protocol. The
     * json, path, country code, measure, tariffs, top orders and settings keep this object's own
     * values. The position and form objects are shared by reference, not duplicated.
     */
    public void changeTaxi(TaxiService taxiService) {
        _ip = taxiService._ip;
        _id = taxiService._id;
        _name = taxiService._name;
        _city = taxiService._city;
        _country = taxiService._country;
        _latlng = taxiService._latlng;
        _currency = taxiService._currency;
        _form = taxiService._form;
        _phoneFormat = taxiService._phoneFormat;

        _protocol = taxiService._protocol;
    }

    /**
     * Column 1 of the row must hold the service JSON text, the same text getContentValues stores
     * under setting.
     */
    public TaxiService(Cursor cursor) throws JSONException {
        this(new JSONObject(cursor.getString(1)));
    }

    /**
     * Stores the id and the original JSON text, from which the cursor constructor can rebuild the
     * service.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("srv_id", _id);
        cv.put("setting", json);
        return cv;
    }

    public String getJson() {
        return json;
    }

    /**
     * Missing string keys become empty strings, and a missing lat or lng becomes 0. Tariffs,
     * settings, measure, path and top orders keep their field defaults. The protocol changes only
     * when ip_http is present and non-empty.
     */
    public TaxiService(JSONObject obj) {
        json = obj.toString();
        _ip = obj.optString("ip");
        _id = obj.optInt("id_taxi");
        _name = obj.optString("name");
        _city = obj.optString("city");
        _country = obj.optString("country");
        _latlng = new LatLng(obj.optDouble("lat", 0), obj.optDouble("lng", 0));
        _currency = obj.optString("currency");
        _form = new FormStatus(obj.optString("user_info"));
        _phoneFormat = obj.optString("phone_format");
        if (obj.has("ip_http") && !obj.optString("ip_http", "").isEmpty())
            _protocol = obj.optString("ip_http");
    }

    public String getIp() {
        return _ip;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public String getCity() {
        return _city;
    }

    public void setCity(String city) {
        _city = city;
    }

    public String getCountry() {
        return _country;
    }

    public void setCountry(String country) {
        _country = country;
    }

    public LatLng getLatLng() {
        return _latlng;
    }

    public void setLatLng(LatLng latLng) {
        _latlng = latLng;
    }

    public String getPhoneFormat() {
        return _phoneFormat;
    }

    public void setPhoneFormat(String phoneFormat) {
        _phoneFormat = phoneFormat;
    }

    public void setCurrency(String currency) {
        _currency = currency;
    }

    public String getCurrency() {
        return _currency;
    }

    public void setMeasure(@StringRes int measure) {
        _measure = measure;
    }

    /**
     * Needs a Context because the measure is kept as a resource id.
     */
    public String getMeasure(Context context) {
        return context.getString(_measure);
    }

    public List<Tariffs.Tariff> getTariffsList() {
        return _tariffs.getTariffList();
    }

    public void setTariffsList(Tariffs tariffs) {
        _tariffs = tariffs;
    }

    /**
     * Returns null for an out-of-range position, whereas getTariffAdditional throws for one.
     */
    public Tariffs.Tariff getTariff(int position) {
        return _tariffs.getTariff(position);
    }

    public Tariffs.Additional getTariffAdditional(int position) {
        return _tariffs.getAdditional(position);
    }

    public List<Tariffs.Additional> getAdditionalList() {
        return _tariffs.getAdditionalList();
    }

    public String getCountryCode() {
        return _countryCode;
    }

    public void setCountryCode(String code) {
        _countryCode = code;
    }

    public FormStatus getForm() {
        return _form;
    }

    public TaxiServiceSettings getSettings() {
        return _settings;
    }

    /**
     * Replaces the settings in memory and also passes their content values to the database
     * instance obtained through Main for this activity.
     */
    public void setSettings(TaxiServiceSettings settings, Activity context) {
        _settings = settings;
        Main.get(context).getDBInstance().addSettings(settings.getContentValues());
    }

    public String getProtocol() {
        return _protocol;
    }

    public void setProtocol(String protocol) {
        _protocol = protocol;
    }

    public String getUrlString() {
        return getServiceUri().build().toString();
    }

    public String getUrlString(String url) {
        return getServiceUri(url).build().toString();
    }

    /**
     * Forces the scheme to http whatever protocol is stored, and adds the promo code and service
     * id as query parameters. With promo ABC and id 7, the result has path /taxi/bonus/ and query
     * promo=ABC&id_taxi=7 on the stored ip.
     */
    public String getPromoUri(String promo) {
        return getServiceUri("/taxi/bonus/")
        .scheme("http")
        .appendQueryParameter("promo", promo)
        .appendQueryParameter("id_taxi", String.valueOf(_id))
        .build()
        .toString();
    }


    public Uri.Builder getServiceUri() {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(_path);
    }

    /**
     * Builds the same scheme and authority as getServiceUri(), but with the caller's path.
     */
    public Uri.Builder getServiceUri(String path) {
        return new Uri.Builder()
                .scheme(_protocol.replace("://", "").toLowerCase().trim())
                .encodedAuthority(_ip)
                .encodedPath(path);
    }

    public List<AddressPush> getTopOrders() {
        return _topOrders;
    }

    public void setTopOrders(List<AddressPush> orders) {
        _topOrders = orders;
    }

    public List<AddressPush> getTopOrdersTo() {
        return _topOrdersTo;
    }

    public void setTopOrdersTo(List<AddressPush> ordersTo) {
        _topOrdersTo = ordersTo;
    }

    @Override
    public String toString() {
        return "TaxiService{" +
                ", protocol='" + _protocol + '\'' +
                ", ip='" + _ip + '\'' +
                ", path='" + _path + '\'' +
                ", id=" + _id +
                ", countryCode='" + _countryCode + '\'' +
                ", name='" + _name + '\'' +
                ", city='" + _city + '\'' +
                ", country='" + _country + '\'' +
                ", latlang =" + _latlng +
                ", phoneFormat='" + _phoneFormat + '\'' +
                ", currency='" + _currency + '\'' +

                ", form=" + _form +

                ", settingsView=" + _settings +
                '}';
    }

    /* Для сортировки по имени */
    @Override
    public int compareTo(@NonNull Object another) {
        // Orders by the upper-cased first letter of each name only. "alpha" against "Beta" gives
        // 'A' - 'B' = -1, and names that share a first letter compare equal. The argument must be
        // a TaxiService.
        TaxiService object = (TaxiService) another;
        return this.getName().toUpperCase().charAt(0) - object.getName().toUpperCase().charAt(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The json text leads, followed by the fields in the order the Parcel constructor reads
        // them.
        writeString(dest, json);

        writeString(dest, _protocol);
        writeString(dest, _ip);
        writeString(dest, _path);
        dest.writeInt(_id);
        writeString(dest, _countryCode);
        writeString(dest, _name);
        writeString(dest, _city);
        writeString(dest, _country);
        dest.writeParcelable(_latlng, flags);
        writeString(dest, _phoneFormat);
        writeString(dest, _currency);
        dest.writeInt(_measure);

        dest.writeParcelable(_tariffs, flags);
        dest.writeParcelable(_form, flags);

        dest.writeTypedList(_topOrders);
        dest.writeTypedList(_topOrdersTo);

        dest.writeParcelable(_settings, flags);
    }

    /**
     * Uses the leading length to size the byte array before reading, so a length of 0 yields an
     * empty string.
     */
    private String readString(Parcel in) {
        byte[] b = new byte[in.readInt()];
        in.readByteArray(b);
        return new String(b, Charset.forName("UTF-8"));
    }

    /**
     * Null is written as length 0 plus an empty array, so it reads back as an empty string rather
     * than null.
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

    public static final Creator<TaxiService> CREATOR = new Creator<TaxiService>() {
        @Override
        public TaxiService createFromParcel(Parcel in) {
            return new TaxiService(in);
        }

        @Override
        public TaxiService[] newArray(int size) {
            return new TaxiService[size];
        }
    };
}
