/*
 * Fetches the client's bonus balance, use limits and history from the taxi service in a single
 * "get_bonuses_list" request with history=1. onParse reports in a fixed order: onBalance if "summ"
 * is non-null, onLimits if "limits" is present, then onSuccessHistory with the parsed entries. A
 * non-null bonus_summ_fail ends the parse before any of these. A JSON error gives
 * onError(SERVER_ERROR), and an I/O error sets mTimeOut so a later onParse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Bonus;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class Bonuses extends OkAsyncQuery {

    /**
     * Set only by onError and never reset, so every later onParse reports a timeout.
     */
    private boolean mTimeOut = false;
    private OnBonusBalanceListener mListener;

    public interface OnBonusBalanceListener {
        void onSuccessHistory( List<Bonus> bonuses );
        void onBalance( double balance );
        void onLimits( double bonusMin, double bonusMax, boolean isPercent );
        void onError( ServerFails error );
    }

    public Bonuses(Options options, OnBonusBalanceListener listener) {
        this.mListener = listener;
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_bonuses_list")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("history", "1").build();
        getQuery(uri.toString(), true);
    }

    @Override
    public void onParse(String response, int code) {
        // A null response or an earlier I/O error ends here with HTTP_TIMEOUT and nothing else is
        // reported.
        if (mTimeOut || response == null) {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            // A bonus_summ_fail with a value stops with ServerFails.NONE, and nothing else is
            // reported; absent or JSON null, the bonuses are read.
            if (json.has("bonus_summ_fail") && !json.isNull("bonus_summ_fail")) {
                if (mListener != null) {
                    mListener.onError(ServerFails.NONE);
                }
                return;
            }

            // The balance stays 0 when "summ" is absent or null. It is still used in the limits
            // comparison below.
            double balance = 0d;
            if (!json.isNull("summ")) {
                balance = Double.valueOf(json.optString("summ", "0.0"));
                if (mListener != null) {
                    mListener.onBalance(balance);
                }
            }

            if (json.has("limits")) {
                JSONObject limits = json.getJSONObject("limits");
                double minSum = limits.optDouble("bonus_use_min_summ", 0d);
                double maxSum = limits.optDouble("bonus_use_max_summ", 0d);
                // isPercent is true only when bonus_use_max_summ_type equals 1; a missing type
                // counts as 0.
                boolean isPercent = (limits.optInt("bonus_use_max_summ_type", 0) == 1);

                if (mListener != null) {
                    // A maximum equal to the balance is passed as 0. For example, balance 150 with
                    // max 150 gives onLimits(min, 0, ...), while max 100 passes 100 through.
                    mListener.onLimits(minSum, (balance == maxSum ? 0 : maxSum), isPercent);
                }
            }

            List<Bonus> bonusList = new ArrayList<>();
            if (json.has("history") && !json.isNull("history")) {
                JSONArray history = json.getJSONArray("history");
                if (history.length() > 0) {
                    for (int i = 0; i < history.length(); i++) {
                        JSONObject object = history.getJSONObject(i);
                        // Empty history objects are skipped. The list may end up empty, and
                        // onSuccessHistory is still called.
                        if (object != null && object.length() > 0) {
                            bonusList.add(new Bonus(object));
                        }
                    }
                }
            }
            if (mListener != null) {
                mListener.onSuccessHistory(bonusList);
            }
        } catch (JSONException err) {
            Log.e(TAG, err.toString());
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException e, int code) {
        // In this query an I/O failure is reported as SERVER_ERROR, while the later onParse
        // reports HTTP_TIMEOUT.
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
