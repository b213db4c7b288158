/*
 * Vehicle details assigned to an order, read from a JSON object or restored from a `Parcel`.
 * Missing JSON keys fall back to zero, false, a status of 1 or an empty string. `equals` compares
 * status, transfer, model, colour and number, and ignores id and image. `hashCode` uses only
 * model, colour and number, so two cars that are equal always hash alike. Parcel writes and reads
 * share one field order, which `CarPosition` extends.
 */
package org.ta.easy.instances;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

import org.json.JSONObject;

public class Car implements Parcelable {

    private int _id;
    private int _status;
    private boolean _transfer;
    /**
     * Strings start as `""` so that `hashCode` and `equals` work on a car built with the
     * no-argument constructor.
     */
    private String _modelCar  = "";
    private String _colorCar = "";
    private String _numberCar = "";
    private String _imageCar = "";

    Car() {}

    Car(Parcel in){
        _id = in.readInt();
        _status = in.readInt();
        // The boolean travels as an int, where 1 means true and any other value false.
        _transfer = in.readInt() == 1;
        _modelCar = readString(in);
        _colorCar = readString(in);
        _numberCar = readString(in);
        _imageCar = readString(in);
    }

    /**
     * Changes only the two fields that `equals` ignores, so equality with other cars is
     * unaffected.
     */
    protected void update(int id, String img) {
        _id = id;
        _imageCar = img;
    }

    Car(JSONObject object) {
        _id  = object.optInt("id", 0);
        _transfer = object.optBoolean("transfer", false);
        // Status defaults to 1, not 0, when the key is absent.
        _status  = object.optInt("status", 1);
        _modelCar  = object.optString("auto", "");
        _numberCar = object.optString("gos_number", "");
        _colorCar = object.optString("color", "");
        _imageCar = object.optString("car_image_url", "");
    }

    public int getId() { return _id; }

    public String getColor() { return _colorCar; }

    public String getNumber() { return _numberCar; }

    public String getModelCar() { return _modelCar; }

    public String getImageCar() {
        return _imageCar;
    }

    public int getStatus() { return _status;    }

    public boolean isTransfer() { return _transfer; }

    @Override
    public String toString() {
        return "Car{" +
                ", modelCar='" + _modelCar + '\'' +
                ", color='"    + _colorCar + '\'' +
                ", number='"   + _numberCar + '\'' +
                ", status="    + _status +
                '}';
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same text fields that `equals` compares.
        int result = _modelCar.hashCode();
        result = 31 * result + _colorCar.hashCode();
        result = 31 * result + _numberCar.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Car car = (Car) o;

        return _status == car._status && _transfer == car._transfer && _modelCar.equals(car._modelCar)
                && _colorCar.equals(car._colorCar) && _numberCar.equals(car._numberCar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match `Car(Parcel)`: id, status, transfer, then the four strings.
        dest.writeInt(_id);
        dest.writeInt(_status);
        dest.writeInt(_transfer? 1 : 0);
        writeString(dest, _modelCar);
        writeString(dest, _colorCar);
        writeString(dest, _numberCar);
        writeString(dest, _imageCar);
    }

    /**
     * A string written as null comes back as `""`.
     */
    private String readString(Parcel in){
        byte[] b = new byte[in.readInt()];
        in.readByteArray(b);
        return new String(b, Charset.forName("UTF-8"));
    }

    private void writeString(Parcel out, String str){
        if (str != null) {
            byte[] b = str.getBytes(Charset.forName("UTF-8"));
            out.writeInt(b.length);
            out.writeByteArray(b);
        } else {
            out.writeInt(0);
            out.writeByteArray(new byte[0]);
        }
    }

    /**
     * Always builds a plain `Car`; `CarPosition` declares its own `CREATOR` so that its extra
     * fields are read too.
     */
    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };
}
