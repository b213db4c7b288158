/*
 * Holds one push message built from a key/value payload, a database row or a Parcel, and turns it
 * back into database values, a parcel or an Intent. The map constructor reads each key only when
 * it is present and non-empty, falls back to a default otherwise, and then derives the numeric
 * type from the raw type string. getContentValues and the Cursor constructor form a matching pair
 * for storage. writeToParcel and the Parcel constructor form another pair and must handle fields
 * in the same order. getNotificationIntent builds an Intent only for messages whose raw type is
 * "notification".
 */
package org.ta.easy.instances;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.nio.charset.Charset;
import java.util.Map;

import org.ta.easy.activity.dialog.PushMessage;

public class Message implements Parcelable {

    /**
     * Set as the action of each Intent that getNotificationIntent builds.
     */
    public static final String ACTION = "ACTION_PUSH_NOTIFICATION";
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    /**
     * Starts as "" so that messages built from a Cursor, which never set it, still pass the equals
     * check in getNotificationIntent without a null value.
     */
    private String _raw_type = "";
    private int _id_taxi;
    private String _title;
    private String _message;
    private String _sound;
    private String _image;
    /**
     * Numeric form of _raw_type: 0 for notification, 1 for status, 2 for promo, and -1 for
     * anything else.
     */
    private int _type;
    /**
     * Epoch milliseconds; the map constructor falls back to the current time when "time" is
     * missing.
     */
    private long _time;
    private int _order_id;

    /**
     * Called only by the Cursor constructor, so _sound is left null for stored messages.
     */
    private Message(int id_taxi, String title, String message, long time, int type, int id_order, String link) {
        _id_taxi = id_taxi;
        _title = title;
        _message = message;
        _type = type;
        _time = time;
        _order_id = id_order;
        _image = link;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The four strings written
     * through writeString come back through readString, so a null title, message, sound or image
     * returns as an empty string.
     */
    protected Message(Parcel in) {
        _title = readString(in);
        _message = readString(in);
        _sound = readString(in);
        _image = readString(in);
        _raw_type = in.readString();
        _order_id = in.readInt();
        _id_taxi = in.readInt();
        _type = in.readInt();
        _time = in.readLong();
    }

    /**
     * A key counts only when checkMap finds a non-null, non-empty value; a missing "id" gives -1
     * and a missing "order" gives 0. A non-numeric "id", "order" or "time" makes parseInt or
     * parseLong throw NumberFormatException out of the constructor. Example:
     * {"type":"status","body":"Hi"} gives message "Hi", type 1 and the current time.
     */
    public Message(Map<String, String> data, String title) {
        _title = title;
        _message = checkMap(data, "body") ? data.get("body") : "";
        _sound = checkMap(data, "sound") ? data.get("sound") : "";
        _image = checkMap(data, "img") ? data.get("img") : "";
        _raw_type = checkMap(data, "type") ? data.get("type") : "";
        _id_taxi = checkMap(data, "id") ? Integer.parseInt(data.get("id")) : -1;
        _order_id = checkMap(data, "order") ? Integer.parseInt(data.get("order")) : 0;
        // Must run after _raw_type is set, because messageType switches on it.
        _type = messageType();
        _time = checkMap(data, "time") ? Long.parseLong(data.get("time")) : System.currentTimeMillis();
    }

    /**
     * Returns false both for an absent key and for a key mapped to null or "", so callers treat
     * the two alike.
     */
    private boolean checkMap(Map<String, String> data, String key) {
        if (data.containsKey(key)) {
            String value = data.get(key);
            return value != null && !value.isEmpty();
        }
        return false;
    }

    public Message(Cursor cursor) {
        // Column order is srv_id (the time key, read into _id_taxi), title, message, time, type,
        // order, image link. Sound and raw type are not loaded, so _sound stays null and
        // _raw_type stays "".
        this(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6));
    }

    /**
     * These keys must match the columns the Cursor constructor reads back. Sound and raw type are
     * not stored. srv_id, the table's key, is the time, so messages of one taxi service each get
     * a row and read back newest first.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("srv_id", _time);
        cv.put("title", _title);
        cv.put("message", _message);
        cv.put("time", _time);
        cv.put("type", _type);
        cv.put("ord", _order_id);
        cv.put("ilink", _image);
        return cv;
    }

    public String getTitle() {
        return _title;
    }

    public String getMessage() {
        return _message;
    }

    public int getOrderId() {
        return _order_id;
    }

    public Uri getSound(Context context) {
        return Uri.parse(String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), _sound));
    }

    public String getSound() {
        return _sound;
    }

    public String getImage() {
        return _image;
    }

    public int getType() {
        return _type;
    }

    /**
     * A missing payload type leaves _raw_type as "", which also falls to the default -1.
     */
    private int messageType() {

        switch (_raw_type) {
            case "notification":
                return 0;
            case "status":
                return 1;
            case "promo":
                return 2;
            default:
                return -1;
        }

    }

    /**
     * Returns null unless the raw type is "notification". The target is the class named under
     * "activity" in the "settingService" preferences, or PushMessage, which shows the message
     * passed under its BUNDLE_MESSAGE_KEY, when that name is unset, empty or not found.
     */
    @Nullable
    public Intent getNotificationIntent(Context context) {

        Class<?> clazz = PushMessage.class;
        SharedPreferences sp = context.getSharedPreferences("settingService", Context.MODE_PRIVATE);
        String activity = sp.getString("activity", null);
        if (activity != null && !activity.isEmpty()) {
            try {
                // The stored value must be a fully qualified class name for forName to find it.
                clazz = Class.forName(activity);
            } catch (ClassNotFoundException ignored) {
            }
        }

        if (!_raw_type.equals("notification")) return null;
        // NO_HISTORY keeps the opened activity off the back stack once the user leaves it, and
        // NEW_DOCUMENT opens it as its own task document.
        return new Intent(context, clazz)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_FORWARD_RESULT
                        | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .setAction(ACTION);
    }

    public boolean hasSound() {
        return _sound != null && !_sound.isEmpty();
    }

    @Override
    public String toString() {
        // Prints the raw type string, not the numeric _type.
        return String.format("title: %s message: %s sound: %s type: %s", _title, _message, _sound, _raw_type);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        writeString(parcel, _title);
        writeString(parcel, _message);
        writeString(parcel, _sound);
        writeString(parcel, _image);
        parcel.writeString(_raw_type);
        parcel.writeInt(_order_id);
        parcel.writeInt(_id_taxi);
        parcel.writeInt(_type);
        parcel.writeLong(_time);
    }

    /**
     * Reads the byte count that writeString wrote, fills a buffer of that size, and decodes it as
     * UTF-8.
     */
    private String readString(Parcel in) {
        int len = in.readInt();
        byte[] buf = new byte[len];
        in.readByteArray(buf);
        return new String(buf, Charset.forName("UTF-8"));
    }

    /**
     * Writes a byte count followed by the UTF-8 bytes. Null is written as count 0 with no bytes,
     * so it reads back as an empty string rather than null.
     */
    private void writeString(Parcel out, String s) {
        if (s != null) {
            byte[] buf = s.getBytes(Charset.forName("UTF-8"));
            out.writeInt(buf.length);
            out.writeByteArray(buf);
        } else {
            out.writeInt(0);
            out.writeByteArray(new byte[0]);
        }
    }
}
