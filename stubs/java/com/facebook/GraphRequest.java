// Stand-in for the Facebook SDK (sign-in). The "me" request reaches no network: it answers from
// the signed-in device account, each asked field from the account's user data of that name ("name"
// falls back to the account name, "picture" gives picture.data.url).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(answer(), new GraphResponse());
            }
        });
    }

    private JSONObject answer() {
        JSONObject object = new JSONObject();
        String fields = mParameters.getString("fields", "name");
        try {
            for (String field : fields.split(",")) {
                // "picture.width(200)" names the field "picture"
                String name = field.trim().split("[.(]")[0];
                String value = mAccessToken.mAccountManager.getUserData(mAccessToken.mAccount, name);
                if (name.equals("name") && value == null) {
                    value = mAccessToken.mAccount.name;
                }
                if (value == null) {
                    continue;
                }
                if (name.equals("picture")) {
                    object.put(name, new JSONObject().put("data", new JSONObject().put("url", value)));
                } else {
                    object.put(name, value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
