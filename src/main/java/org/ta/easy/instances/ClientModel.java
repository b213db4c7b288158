/*
 * Holds the current client's profile: phone, SMS code, token, three name parts, email, two money
 * values, a corporate flag, counts of completed and cancelled orders, invite code and avatar. A
 * profile can be filled from a JSON object, through setters, or from a Parcel. One shared
 * instance, returned by getInstance, acts as the app-wide client, and changeClient copies another
 * instance's fields into it. The Empty checks for the name parts and email treat null, "" and the
 * text "null" alike, and isCustomerEmpty and isRequirementsIncomplete are built from them. Each
 * parcelled string is a UTF-8 byte array with a length prefix, and the Parcel constructor must
 * read fields in the same order that writeToParcel writes them.
 */
package org.ta.easy.instances;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientModel implements Parcelable {
    /**
     * Shared instance created when the class loads, with default field values. It is never
     * replaced, so callers who keep this reference see later updates made through changeClient or
     * the setters.
     */
    private static final ClientModel ourInstance = new ClientModel();
    private String _phone = "";
    private String _sms = "";
    private String _token = "";
    private String _first_name = "";
    private String _last_name = "";
    private String _middle_name = "";
    private String _email = "";
    private double _bonusAccount = 0.0;
    private double _value = 0.0;
    private boolean _corporate = false;
    private int _order_true;
    private int _order_false;
    private String _invite;
    private String _avatar;

    public static final Creator<ClientModel> CREATOR = new Creator<ClientModel>() {
        @Override
        public ClientModel createFromParcel(Parcel in) {
            return new ClientModel(in);
        }

        @Override
        public ClientModel[] newArray(int size) {
            return new ClientModel[size];
        }
    };

    /**
     * String fields start as "" and numbers as 0 from their initializers, while invite and avatar
     * stay null. Callers can still create instances separate from the shared one.
     */
    public ClientModel() {
    }

    public static ClientModel getInstance() {
        return ourInstance;
    }

    /**
     * Each read must match the matching write in writeToParcel in type and position. If one side
     * gains, loses or reorders a field, every field after it reads the wrong bytes.
     */
    private ClientModel(Parcel in) {
        _phone = readString(in);
        _sms = readString(in);
        _first_name = readString(in);
        _last_name = readString(in);
        _middle_name = readString(in);
        _email = readString(in);
        _bonusAccount = in.readDouble();
        _value = in.readDouble();
        _corporate = in.readByte() == 1;
        _order_true = in.readInt();
        _order_false = in.readInt();
        _invite = readString(in);
        _avatar = readString(in);
    }

    /**
     * Reads the server keys "name", "fam" and "otch" into first, last and middle name, "img" into
     * avatar and "access_token" into token. A missing key gives "", false or 0. Phone, SMS code
     * and both money values keep their initial values, and invite stays null.
     */
    public ClientModel(JSONObject client) throws JSONException {
        _first_name = client.optString("name", "");
        _last_name = client.optString("fam", "");
        _middle_name = client.optString("otch", "");
        _email = client.optString("email", "");
        _corporate = client.optBoolean("corporate", false);
        _order_true = client.optInt("order_true", 0);
        _order_false = client.optInt("order_false", 0);
        _avatar = client.optString("img", "");
        _token = client.optString("access_token", "");
    }

    /**
     * Copies field by field instead of swapping the object, so code that holds the shared instance
     * from getInstance sees the new values at once.
     */
    public void changeClient(ClientModel clientModel) {
        _phone = clientModel._phone;
        _sms = clientModel._sms;
        _token = clientModel._token;
        _first_name = clientModel._first_name;
        _last_name = clientModel._last_name;
        _middle_name = clientModel._middle_name;
        _email = clientModel._email;
        _bonusAccount = clientModel._bonusAccount;
        _value = clientModel._value;
        _corporate = clientModel._corporate;
        _order_true = clientModel._order_true;
        _order_false = clientModel._order_false;
        _avatar = clientModel._avatar;
    }

    /**
     * Номер телефона пользователя
     */
    public String getPhone() {
        return _phone;
    }

    /**
     * Номер телефона пользователя
     */
    public void setPhone(String phone) {
        _phone = phone;
    }

    /**
     * Смс код
     */
    public String getCode() {
        return _sms;
    }

    /**
     * Смс код
     */
    public void setCode(String sms) {
        _sms = sms;
    }

    /**
     * Авторизационный токен пользователя
     */
    public String getToken() {
        return _token;
    }

    /**
     * Авторизационный токен пользователя
     */
    public void setToken(String token) {
        _token = token;
    }

    /**
     * Имя клиента
     */
    public String getName() {
        return _first_name;
    }

    /**
     * Имя клиента
     */
    public void setName(String name) {
        _first_name = name;
    }

    /**
     * Compares without case, so a stored name of "NULL" or "Null" also counts as absent.
     */
    public boolean isNameEmpty() {
        return _first_name == null
                || _first_name.isEmpty()
                || _first_name.equalsIgnoreCase("null");
    }

    public String getLastName() {
        return _last_name;
    }

    public void setLastName(String lastName) {
        _last_name = lastName;
    }

    public boolean isLastNameEmpty() {
        return _last_name == null
                || _last_name.isEmpty()
                || _last_name.equalsIgnoreCase("null");
    }

    public void setMiddleName(String middleName) {
        _middle_name = middleName;
    }

    public String getMiddleName() {
        return _middle_name;
    }

    public boolean isMiddleNameEmpty() {
        return _middle_name == null
                || _middle_name.isEmpty()
                || _middle_name.equalsIgnoreCase("null");
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public boolean isEmailEmpty() {
        return _email == null
                || _email.isEmpty()
                || _email.equalsIgnoreCase("null");
    }

    /**
     * True only when all four of name, last name, middle name and email are empty. Phone, token
     * and avatar do not affect the result.
     */
    public boolean isCustomerEmpty() {
        return isNameEmpty()
                && isLastNameEmpty()
                && isMiddleNameEmpty()
                && isEmailEmpty();
    }

    /**
     * Because && binds tighter than ||, each line tests whether that field is required and empty,
     * and any one such line makes the result true. Example: email required but filled, and last
     * name required with the value "null", gives true through the last-name line.
     */
    public boolean isRequirementsIncomplete(Requirements requirements) {
        return (requirements.isEmailRequired() && isEmailEmpty()
                || requirements.isFirstNameRequired() && isNameEmpty()
                || requirements.isMiddleNameRequired() && isMiddleNameEmpty()
                || requirements.isLastNameRequired() && isLastNameEmpty());
    }

    public String getAvatar() {
        return _avatar;
    }

    public void setAvatar(String avatar) {
        _avatar = avatar;
    }

    /**
     * Unlike the name checks, the text "null" counts as a real avatar value here.
     */
    public boolean isAvatarEmpty() {
        return _avatar == null || _avatar.isEmpty();
    }

    public void setAccountValue(double value) {
        _value = value;
    }

    public double getAccountValue() {
        return _value;
    }

    public boolean isCorporate() {
        return _corporate;
    }

    public void setOrdersComplete(int complete) {
        _order_true = complete;
    }

    public int getOrdersComplete() {
        return _order_true;
    }

    public void setOrdersCancel(int cancel) {
        _order_false = cancel;
    }

    public int getOrdersCancel() {
        return _order_false;
    }

    /**
     * версия ОС
     */
    public String getVersionOS() {
        // Read live from the platform each call, so it reports the Android release of the device
        // running the app and is not part of the parcelled state.
        return Build.VERSION.RELEASE;
    }

    /**
     * @return версия приложения
     */
    public String getVersionApp() {
        // Built from fixed literals: %1$s takes "2.39" and %2$s takes 21150, giving
        // "2.39+build:+21150".
        return String.format("%1$s+build:+%2$s", "2.39", 21150);
    }

    /**
     * @return промо код для приглашения
     */
    public String getInviteCode() {
        return _invite;
    }

    public void setInviteCode(String invite) {
        _invite = invite;
    }

    @Override
    public String toString() {
        return "ClientModel{" +
                "phone='" + _phone + '\'' +
                ", code='" + _sms + '\'' +
                ", name='" + _first_name + '\'' +
                ", lastName='" + _last_name + '\'' +
                ", email='" + _email + '\'' +
                ", bonusAccount='" + _bonusAccount + '\'' +
                ", accountVal='" + _value + '\'' +
                ", promo='" + _invite + '\'' +
                ", photoFace='" + _avatar +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeString(dest, _phone);
        writeString(dest, _sms);
        writeString(dest, _first_name);
        writeString(dest, _last_name);
        writeString(dest, _middle_name);
        writeString(dest, _email);
        dest.writeDouble(_bonusAccount);
        dest.writeDouble(_value);
        // The boolean is stored as one byte, 1 or 0, and the Parcel constructor reads it back by
        // comparing with 1.
        dest.writeByte((byte) (_corporate ? 1 : 0));
        dest.writeInt(_order_true);
        dest.writeInt(_order_false);
        writeString(dest, _invite);
        writeString(dest, _avatar);
    }

    /**
     * Sizes the buffer from the length prefix that writeString wrote, so it matches the stored
     * array that readByteArray fills. A null written by writeString comes back as "", because null
     * and "" are stored the same way.
     */
    private String readString(Parcel in) {
        int size = in.readInt();
        byte[] buf = new byte[size];
        in.readByteArray(buf);
        return new String(buf, Charset.forName("UTF-8"));
    }

    /**
     * Writes the byte count first so readString can size its buffer before reading the array. A
     * null string is stored the same way as an empty one.
     */
    private void writeString(Parcel parcel, String string) {
        if (string != null) {
            // The prefix counts bytes, not characters. For example, "é" is one char but two UTF-8
            // bytes, so its prefix is 2.
            byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else {
            parcel.writeInt(0);
            parcel.writeByteArray(new byte[0]);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
