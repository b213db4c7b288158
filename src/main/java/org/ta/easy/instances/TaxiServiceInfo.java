/*
 * Holds a taxi service's descriptive profile (name, welcome and about texts, phones, phone prefix,
 * privacy policy, city and its map position, requirements) parsed from a JSON object. The raw JSON
 * is kept so getContentValues can store it as a row and the Cursor constructor can rebuild the
 * object by parsing that row again. The fields also travel through Parcelable, where writeToParcel
 * and the Parcel constructor must share one field order. The about and hello texts become HTML
 * spans shown in inflated TextViews with tappable web links.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;

public class TaxiServiceInfo implements Parcelable {

    public static final Creator<TaxiServiceInfo> CREATOR = new Creator<TaxiServiceInfo>() {
        @Override
        public TaxiServiceInfo createFromParcel(Parcel in) {
            return new TaxiServiceInfo(in);
        }

        @Override
        public TaxiServiceInfo[] newArray(int size) {
            return new TaxiServiceInfo[size];
        }
    };
    private String _about;
    private String _hello;
    private String _name;
    private String _privacy_policy;
    private String _prefix;
    private String _city;
    private List<String> _phones = new ArrayList<>();
    /**
     * (0, 0) marks that no city was given; isCityEmpty tests for exactly this value.
     */
    private LatLng _position = new LatLng(0, 0);
    private String _json;
    private Requirements _requirements;

    /**
     * Must mirror writeToParcel field by field; strings that were null when written come back as
     * empty strings, because writeString stores null as a zero-length byte array.
     */
    protected TaxiServiceInfo(Parcel in) {
        _about = readString(in);
        _hello = readString(in);
        _name = readString(in);
        _privacy_policy = readString(in);
        _prefix = readString(in);
        _city = readString(in);
        _phones = in.createStringArrayList();
        _position = in.readParcelable(LatLng.class.getClassLoader());
        _json = readString(in);
        _requirements = in.readParcelable(Requirements.class.getClassLoader());
    }

    public TaxiServiceInfo(JSONObject json) throws JSONException {
        // With a null object every field keeps its declared default: strings null, phones empty,
        // position (0, 0) and requirements null.
        if (json == null) return;

        // Kept verbatim so getContentValues can persist the whole object and the Cursor
        // constructor can parse it again.
        _json = json.toString();
        _about = json.optString("about", "");
        _hello = json.optString("hello", "");
        _name = json.optString("name", "");
        _prefix = json.optString("prefix", "");
        JSONArray arr = json.optJSONArray("phones");

        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                _phones.add(arr.getString(i));
            }
        }

        JSONObject requirements = json.optJSONObject("requirements");

        // Built even when the key is absent, in which case Requirements receives null.
        _requirements = new Requirements(requirements);

        // Without a default, optString returns an empty string for a missing key, so the check
        // below leaves _privacy_policy null unless the JSON holds non-empty text.
        String privacy_policy = json.optString("privacy_policy");

        if (privacy_policy != null && !privacy_policy.isEmpty()) {
            this._privacy_policy = privacy_policy;
        }

        // Once "city" is present it must be an object containing a "point" object, or
        // getJSONObject throws JSONException; only the name, lat and lng keys fall back to
        // defaults.
        if (json.has("city")) {
            JSONObject city_json = json.getJSONObject("city");
            JSONObject point = city_json.getJSONObject("point");
            _city = city_json.optString("name", "");
            _position = new LatLng(
                    point.optDouble("lat", 0),
                    point.optDouble("lng", 0));
        }
    }

    public TaxiServiceInfo(Cursor cursor) throws JSONException {
        // Expects the JSON text saved by getContentValues in the query's first column.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The row is tagged "info" under "val", with the JSON text in "title"; TaxiServiceSettings
        // uses the same columns with "setup".
        values.put("val", "info");
        values.put("title", _json);
        return values;
    }

    public String getPhoneCountryCodePrefixInfo() {
        return _prefix;
    }

    public String getAbout() {
        return _about;
    }

    public Requirements getRequirements() {
        return _requirements;
    }

    /**
     * Check if no city position is specified
     *
     * @return boolean
     */
    public boolean isCityEmpty() {
        // A city located exactly at latitude 0 and longitude 0 is also reported as empty.
        return _position.latitude == 0 && _position.longitude == 0;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getCity() {
        return _city;
    }

    /**
     * Check Privacy Policy not empty
     *
     * @return boolean
     */
    public boolean isPrivacyAvailable() {
        return _privacy_policy != null && !_privacy_policy.isEmpty();
    }

    /**
     * Getting Privacy Policy string
     *
     * @return String
     */
    public String getPrivacyPolicy() {
        return _privacy_policy;
    }

    public Spanned getSpannedAbout() {
        // Each literal backslash followed by n becomes a line break before HTML parsing, e.g. text
        // a, backslash, n, b becomes "a<br/>b" and renders on two lines.
        return Html.fromHtml(_about.replace("\\n", "<br/>"));
    }

    public TextView getAboutView(Context ctx) {
        // The layout's root must be a TextView for this cast; with a null parent, layout params
        // are left for the caller's container to set.
        TextView view = (TextView) LayoutInflater.from(ctx).inflate(R.layout.feedback_about, null);
        SpannableString note = new SpannableString(getSpannedAbout());
        // Adds URL spans for plain web addresses alongside links from the HTML; the movement
        // method below makes them respond to taps.
        Linkify.addLinks(note, Linkify.WEB_URLS);
        view.setText(note);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    public String getHello() {
        return _hello;
    }

    public Spanned getSpannedHello() {
        return Html.fromHtml(_hello.replace("\\n", "<br/>"));
    }

    public TextView getHelloView(Context ctx) {
        TextView view = (TextView) LayoutInflater.from(ctx).inflate(R.layout.feedback_about, null);
        SpannableString note = new SpannableString(getSpannedHello());
        Linkify.addLinks(note, Linkify.WEB_URLS);
        view.setText(note);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    public String getName() {
        return _name;
    }

    public List<String> getPhones() {
        return _phones;
    }

    /**
     * Returns true when a non-blank welcome text is set
     *
     * @return boolean
     */
    public boolean isWelcomeAvailable() {
        return _hello != null && !_hello.trim().isEmpty();
    }

    public boolean isAboutEmpty() {
        return _about.isEmpty();
    }

    @Override
    @NonNull
    public String toString() {
        return "TaxiServiceInfo{" +
                "_about=" + _about +
                ", _hello=" + _hello +
                ", _name=" + _name +
                ", _privacy_policy=" + _privacy_policy +
                ", _prefix=" + _prefix +
                ", _phones=" + _phones.toString() +
                '}';
    }

    public boolean isPhonesEmpty() {
        return _phones.isEmpty();
    }

    public boolean isNameEmpty() {
        return _name.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that the Parcel constructor reads back, so the two must
        // change together.
        writeString(dest, _about);
        writeString(dest, _hello);
        writeString(dest, _name);
        writeString(dest, _privacy_policy);
        writeString(dest, _prefix);
        writeString(dest, _city);
        dest.writeStringList(_phones);
        dest.writeParcelable(_position, flags);
        writeString(dest, _json);
        dest.writeParcelable(_requirements, flags);
    }

    private String readString(Parcel in) {
        // Reads the count written by writeString; readByteArray then checks it against the array's
        // own length prefix before filling the array.
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel dest, String value) {
        // For example, "Taxi" is written as the int 4 followed by a four-byte UTF-8 array.
        if (value != null) {
            byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
            dest.writeInt(bytes.length);
            dest.writeByteArray(bytes);
        } else {
            dest.writeInt(0);
            dest.writeByteArray(new byte[0]);
        }
    }
}
