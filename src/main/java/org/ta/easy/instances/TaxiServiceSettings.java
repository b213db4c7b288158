/*
 * Holds a taxi service's feature switches and map settings, read from a JSON object with a per-key
 * default for each option. As with TaxiServiceInfo, the raw JSON is kept so getContentValues can
 * store it in a row and the Cursor constructor can rebuild the object by parsing that row. Values
 * also pass through Parcelable, encoded as one byte per flag, ints for numbers and the map type's
 * ordinal, and length-prefixed UTF-8 for strings, in an order that writeToParcel and the Parcel
 * constructor must share.
 */
package org.ta.easy.instances;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.map.MapType;

public class TaxiServiceSettings implements Parcelable {


    public static final Creator<TaxiServiceSettings> CREATOR = new Creator<TaxiServiceSettings>() {
        @Override
        public TaxiServiceSettings createFromParcel(Parcel in) {
            return new TaxiServiceSettings(in);
        }

        @Override
        public TaxiServiceSettings[] newArray(int size) {
            return new TaxiServiceSettings[size];
        }
    };

    /**
     * Field initializers apply only to objects made by the no-argument constructor or from a null
     * JSON object. The JSON constructor has its own defaults, and several differ: showCarsOnMap
     * starts false here but becomes true when "show_cars" is absent, and _tariff_default is -1
     * here but 0 from JSON.
     */
    private boolean showCarsOnMap;
    private boolean useBonusSystem;
    private boolean selectCar;
    private boolean useAdvancedOrder;
    private boolean useHandAddressPriority;
    private boolean cardPayEnable;
    private boolean requireEndAddress;
    private boolean showDriverPhone;
    private boolean showPayCard = true;
    private MapType mapType = MapType.OSM;
    private String mapKey;
    private int _tariff_default = -1;
    private boolean _privacy = false;
    private boolean _local_autocomplete = false;
    private boolean _places_on_map = true;
    private boolean _show_address_dlg = true;
    private boolean _use_driver_rate = true;
    private boolean _show_tariffs_dlg = false;
    private int _pay_sys_id;
    private String _json;

    /**
     * Leaves every option at its field initializer, with _json and mapKey null.
     */
    public TaxiServiceSettings() {
    }

    protected TaxiServiceSettings(Parcel in) {
        // Reads in exactly the order writeToParcel writes; any byte other than 0 counts as true.
        showCarsOnMap = in.readByte() != 0;
        useBonusSystem = in.readByte() != 0;
        selectCar = in.readByte() != 0;
        useAdvancedOrder = in.readByte() != 0;
        useHandAddressPriority = in.readByte() != 0;
        cardPayEnable = in.readByte() != 0;
        showPayCard = in.readByte() != 0;
        // The stored ordinal indexes values(), so reordering MapType constants changes which type
        // a given ordinal decodes to.
        mapType = MapType.values()[in.readInt()];
        // A null mapKey was written as zero bytes and comes back as an empty string.
        mapKey = readString(in);
        requireEndAddress = in.readByte() != 0;
        showDriverPhone = in.readByte() != 0;
        _tariff_default = in.readInt();
        _privacy = in.readByte() != 0;
        _local_autocomplete = in.readByte() != 0;
        _places_on_map = in.readByte() != 0;
        _show_address_dlg = in.readByte() != 0;
        _use_driver_rate = in.readByte() != 0;
        _show_tariffs_dlg = in.readByte() != 0;
        _pay_sys_id = in.readInt();
        _json = readString(in);
    }

    public TaxiServiceSettings(JSONObject json) {
        // With a null object every option keeps its field initializer and _json stays null.
        if (json == null) return;
        _json = json.toString();
        cardPayEnable = json.optBoolean("card_pay_enable", false);
        showCarsOnMap = json.optBoolean("show_cars", true);
        useBonusSystem = json.optBoolean("use_bonus_system", false);
        selectCar = json.optBoolean("select_car", false);
        useHandAddressPriority = json.optBoolean("hand_address_priority", false);
        useAdvancedOrder = json.optBoolean("use_advanced_order", false);
        // Falls back to OSM's ordinal when "map_type" is missing; MapType.getMapType turns the int
        // into a constant.
        mapType = MapType.getMapType(json.optInt("map_type", MapType.OSM.ordinal()));
        // Without a default, optString returns an empty string for a missing key, so mapKey is not
        // null on this path.
        mapKey = json.optString("map_key");
        requireEndAddress = json.optBoolean("require_end_address", false);
        showDriverPhone = json.optBoolean("show_driver_phone", true);
        showPayCard = json.optBoolean("show_pay_card", true);
        // A missing key gives tariff 0, unlike the -1 kept by an object built without JSON.
        _tariff_default = json.optInt("tariff_default", 0);
        _privacy = json.optBoolean("privacy_policy_agree", false);
        _local_autocomplete = json.optBoolean("use_local_autocomplete", false);
        _places_on_map = json.optBoolean("show_places_on_map", true);
        _show_address_dlg = json.optBoolean("show_address_dlg", true);
        _use_driver_rate = json.optBoolean("use_driver_rate", true);
        _show_tariffs_dlg = json.optBoolean("show_tariffs_dlg", false);
        _pay_sys_id = json.optInt("payment_system", 0);
    }

    public TaxiServiceSettings(Cursor cursor) throws JSONException {
        // Expects the JSON text saved by getContentValues in the cursor's first column; malformed
        // text throws JSONException.
        this(new JSONObject(cursor.getString(0)));
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The "setup" tag tells this row apart from the "info" row that TaxiServiceInfo writes to
        // the same columns.
        values.put("val", "setup");
        values.put("title", _json);
        return values;
    }

    public boolean isTariffsDialogNeedOpen() {
        return _show_tariffs_dlg;
    }

    public int getIdPaymentSys() {
        return _pay_sys_id;
    }

    public boolean getPrivacyPolicyAgree() {
        return _privacy;
    }

    public boolean isServiceAutoComplete() {
        return _local_autocomplete;
    }

    public boolean isServiceAllowPlacesOnMap() {
        return _places_on_map;
    }

    public boolean isServiceRequiredAddressParams() {
        return _show_address_dlg;
    }

    public boolean isUseDriverRate() {
        return _use_driver_rate;
    }

    public int getTariffDefault() {
        return _tariff_default;
    }

    public boolean isShowCarsOnMap() {
        return showCarsOnMap;
    }

    public boolean isUseBonusSystem() {
        return useBonusSystem;
    }

    public boolean isCarSelectAvailable() {
        return selectCar;
    }

    public boolean isUseAdvancedOrder() {
        return useAdvancedOrder;
    }

    public boolean isUseHandAddressPriority() {
        return useHandAddressPriority;
    }

    public boolean isCardPayEnable() {
        return cardPayEnable;
    }

    public boolean isRequireEndAddress() {
        return requireEndAddress;
    }

    public boolean isShowDriverPhone() {
        return showDriverPhone;
    }

    public boolean isShowPayCard() {
        return showPayCard;
    }

    public MapType getMapType() {
        return mapType;
    }

    public String getMapKey() {
        return mapKey;
    }

    @Override
    public String toString() {
        return "TaxiServiceSettings{" +
                "showCarsOnMap=" + showCarsOnMap +
                ", useBonusSystem=" + useBonusSystem +
                ", selectCar=" + selectCar +
                ", useAdvancedOrder=" + useAdvancedOrder +
                ", useHandAddressPriority=" + useHandAddressPriority +
                ", cardPayEnable=" + cardPayEnable +
                ", requireEndAddress=" + requireEndAddress +
                ", showDriverPhone=" + showDriverPhone +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans take one byte each. This order, which places showPayCard and the map fields
        // before requireEndAddress, is the wire format the Parcel constructor reads back.
        dest.writeByte((byte) (showCarsOnMap ? 1 : 0));
        dest.writeByte((byte) (useBonusSystem ? 1 : 0));
        dest.writeByte((byte) (selectCar ? 1 : 0));
        dest.writeByte((byte) (useAdvancedOrder ? 1 : 0));
        dest.writeByte((byte) (useHandAddressPriority ? 1 : 0));
        dest.writeByte((byte) (cardPayEnable ? 1 : 0));
        dest.writeByte((byte) (showPayCard ? 1 : 0));
        // Written as the enum ordinal and read back through MapType.values().
        dest.writeInt(mapType.ordinal());
        writeString(dest, mapKey);
        dest.writeByte((byte) (requireEndAddress ? 1 : 0));
        dest.writeByte((byte) (showDriverPhone ? 1 : 0));
        dest.writeInt(_tariff_default);
        dest.writeByte((byte) (_privacy ? 1 : 0));
        dest.writeByte((byte) (_local_autocomplete ? 1 : 0));
        dest.writeByte((byte) (_places_on_map ? 1 : 0));
        dest.writeByte((byte) (_show_address_dlg ? 1 : 0));
        dest.writeByte((byte) (_use_driver_rate ? 1 : 0));
        dest.writeByte((byte) (_show_tariffs_dlg ? 1 : 0));
        dest.writeInt(_pay_sys_id);
        writeString(dest, _json);
    }

    private String readString(Parcel in) {
        // Reads the byte count written by writeString; readByteArray then fills the array after
        // checking the length prefix that writeByteArray stored.
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel dest, String value) {
        // For example, "abc" is written as the int 3 followed by a three-byte array; null is
        // written as 0 and an empty array, so it reads back as an empty string rather than null.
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
