/*
 * Fetches or saves the user's personal profile on the taxi service's server and reports the
 * outcome through one of two listener interfaces. Profile carries the service, phone, SMS code and
 * name fields. The constructor chosen decides the command (get_user_info or set_user_info) and
 * which listener field is set, leaving the other null. After getQuery starts the request, the base
 * class delivers onParse or onError, and onParse hands a non-null body to getJsonParse, which
 * routes it by top-level key. mTimeOut is shared by both callbacks, so a body seen after a network
 * error is reported as a timeout.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PersonalInfo extends OkAsyncQuery {

    /**
     * Holds the values sent as query parameters: phone and code go with both requests, while the
     * name and email fields are only sent by the update request.
     */
    public static class Profile {

        private String _phone;
        private String _sms;
        private String _name;
        private String _middle_name;
        private String _last_name;
        private String _email;
        private TaxiService _service;

        /**
         * Leaves name, middle name, last name and email null, which is enough for a get_user_info
         * request because it sends only service id, phone and code.
         */
        public Profile(TaxiService service, String phone, String code) {
            this._service = service;
            this._phone = phone;
            this._sms = code;
        }

        public Profile(TaxiService service, String phone, String code, String name, String middleName, String lastName, String email) {
            this(service, phone, code);
            this._name = name;
            this._last_name = lastName;
            this._middle_name = middleName;
            this._email = email;
        }

        /**
         * Copies phone and code through the three-argument constructor, then the name, last name,
         * middle name and email from the given ClientModel.
         */
        public Profile(TaxiService service, ClientModel client) {
            this(service, client.getPhone(), client.getCode());
            this._name = client.getName();
            this._last_name = client.getLastName();
            this._middle_name = client.getMiddleName();
            this._email = client.getEmail();
        }

        public String getPhone() {
            return _phone;
        }

        public String getCode() {
            return _sms;
        }

        public String getName() {
            return _name;
        }

        public String getMiddleName() {
            return _middle_name;
        }

        public String getLastName() {
            return _last_name;
        }

        public String getEmail() {
            return _email;
        }

        public TaxiService getService() {
            return _service;
        }

    }

    public interface OnRequestPersonalInfoListener {
        void onSuccess(ClientModel clientModel);
        void onRequired(Requirements requirements);
        void onOldApi();
        void onError(ServerFails fail);
    }

    public interface OnUpdatePersonalInfoListener {
        void onSuccess();
        void onError(ServerFails fail);
    }

    /**
     * Only one of these is set, by whichever constructor ran, which is why every callback site
     * checks both for null.
     */
    private OnRequestPersonalInfoListener mRequestListener;
    private OnUpdatePersonalInfoListener mUpdateListener;
    /**
     * Set by onError; if onParse is called afterwards, it reports HTTP_TIMEOUT instead of parsing.
     */
    private boolean mTimeOut = false;

    /**
     * The read request takes its base URI from TaxiService.getInstance() but its id_taxi from the
     * profile's own service.
     */
    public PersonalInfo(final @NonNull Profile profile, OnRequestPersonalInfoListener listener) {
        this.mRequestListener = listener;
        getQuery(TaxiService.getInstance().getServiceUri()
                .appendQueryParameter("command", "get_user_info")
                .appendQueryParameter("id_taxi", String.valueOf(profile.getService().getId()))
                .appendQueryParameter("phone", profile.getPhone())
                .appendQueryParameter("code", profile.getCode())
                .build()
                .toString());
    }

    /**
     * The update request builds on the profile's own service URI and sends last name as fam and
     * middle name as otch, alongside name and email.
     */
    public PersonalInfo(final @NonNull Profile profile, OnUpdatePersonalInfoListener listener) {
        this.mUpdateListener = listener;
        Uri.Builder uri = profile.getService().getServiceUri();
        uri.appendQueryParameter("command", "set_user_info")
                .appendQueryParameter("id_taxi", String.valueOf(profile.getService().getId()))
                .appendQueryParameter("phone", profile.getPhone())
                .appendQueryParameter("code", profile.getCode())
                .appendQueryParameter("name", profile.getName())
                .appendQueryParameter("fam", profile.getLastName())
                .appendQueryParameter("otch", profile.getMiddleName())
                .appendQueryParameter("email", profile.getEmail());
        getQuery(uri.build().toString());
    }

    @Override
    public void onParse(String response, int statusCode) {
        // A null body is treated the same as a prior network error, and both listeners are checked
        // even though only one is ever non-null.
        if (mTimeOut || response == null) {
            if (mUpdateListener != null) {
                this.mUpdateListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            if (mRequestListener != null) {
                this.mRequestListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        getJsonParse(response);
    }

    @Override
    public void onError(IOException error, int statusCode) {
        // Network failures are reported here as SERVER_ERROR, unlike a null body in onParse, which
        // becomes HTTP_TIMEOUT.
        mTimeOut = true;

        if (mRequestListener != null) {
            this.mRequestListener.onError(ServerFails.SERVER_ERROR);
        }

        if (mUpdateListener != null) {
            this.mUpdateListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Keys are checked in a fixed order: unknown_command, then set_user_info, then get_user_info.
     * The first match returns, and a body holding none of them produces no callback.
     */
    private void getJsonParse(String resource) {
        try {
            JSONObject object = new JSONObject(resource);
            // Only the request listener hears about an unsupported command; an update query gets
            // no callback at all in this case.
            if (object.has("unknown_command")) {
                if (mRequestListener != null)
                    this.mRequestListener.onOldApi();
                return;
            }

            if (object.has("set_user_info") && !object.isNull("set_user_info")) {
                JSONObject setUserInfo = object.getJSONObject("set_user_info");
                if (mUpdateListener != null) {
                    // Only status -1 is a failure, so any other status, such as 0 or 1, calls
                    // onSuccess. For status -1 with error 2 the switch reports NOT_FOUND; codes
                    // outside 1 to 3 are mapped by ServerFails.getWhichOne.
                    if (setUserInfo.getInt("status") == -1) {
                        int error = setUserInfo.getInt("error");
                        switch (error) {
                            default:
                                mUpdateListener.onError(ServerFails.getWhichOne(error));
                                break;
                            case 1:
                                this.mUpdateListener.onError(ServerFails.PARSE_FIELDS);
                                break;
                            case 2:
                                this.mUpdateListener.onError(ServerFails.NOT_FOUND);
                                break;
                            case 3:
                                this.mUpdateListener.onError(ServerFails.SERVER_ERROR);
                                break;
                        }
                    } else {
                        mUpdateListener.onSuccess();
                    }
                }
                return;
            }

            if (object.has("get_user_info") && !object.isNull("get_user_info")) {
                if (mRequestListener != null) {
                    JSONObject getUserInfo = object.getJSONObject("get_user_info");
                    // onSuccess always comes before onRequired for the same response. requirements
                    // is read with optJSONObject, so a missing key passes null to Requirements
                    // instead of throwing.
                    ClientModel clientModel = new ClientModel(getUserInfo);
                    this.mRequestListener.onSuccess(clientModel);

                    Requirements required = new Requirements(getUserInfo.optJSONObject("requirements"));
                    this.mRequestListener.onRequired(required);
                }
                return;
            }
        } catch (JSONException error) {
            Log.e(TAG, error.toString());
            if (mUpdateListener != null) {
                this.mUpdateListener.onError(ServerFails.SERVER_ERROR);
            }
            if (mRequestListener != null) {
                this.mRequestListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }
}
