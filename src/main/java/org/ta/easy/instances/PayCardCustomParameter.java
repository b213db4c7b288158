/*
 * Holds card-payment settings (a token, a verification id and a test flag) read from a JSON object
 * or a Parcel. The test flag picks the test or production charge endpoint, and isEmpty reports
 * whether either the token or the id is missing.
 */
package org.ta.easy.instances;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PayCardCustomParameter implements Parcelable {

    public static final Creator<PayCardCustomParameter> CREATOR = new Creator<PayCardCustomParameter>() {
        @Override
        public PayCardCustomParameter createFromParcel(Parcel in) {
            return new PayCardCustomParameter(in);
        }

        @Override
        public PayCardCustomParameter[] newArray(int size) {
            return new PayCardCustomParameter[size];
        }
    };
    private String token = "";
    private int id = 0;
    /**
     * The endpoint URLs are field initializers and are not parceled, so an instance read from a
     * Parcel gets them back from these defaults.
     */
    private String test_url = "https://testpci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
    private String prod_url = "https://pci.rivhit.co.il/api/iCreditRestApiService.svc/ChargeSimple";
    private boolean test;

    public PayCardCustomParameter() {
    }

    /**
     * Reads the token, test flag and id in the order writeToParcel writes them.
     */
    private PayCardCustomParameter(Parcel in) {
        token = in.readString();
        test = in.readByte() != 0;
        id = in.readInt();
    }

    /**
     * A null object keeps the defaults: empty token, id 0 and the production URL. Missing keys
     * fall back the same way, with "is_test" becoming false.
     */
    public PayCardCustomParameter(JSONObject customParameter) {
        if (customParameter != null) {
            token = customParameter.optString("credit_box_token", "");
            test = customParameter.optBoolean("is_test");
            id = customParameter.optInt("verification_id", 0);
        }
    }

    /**
     * Returns a builder so query parameters can be appended; is_test true selects the test URL,
     * and anything else selects production.
     */
    public Uri.Builder getUrl() {

        return Uri.parse(test ? test_url : prod_url).buildUpon();
    }

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public boolean isEmpty() {
        // True when either part is missing; for example, id 5 with token "" counts as empty.
        return id == 0 || token.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(token);
        parcel.writeByte((byte) (test ? 1 : 0));
        parcel.writeInt(id);
    }
}
