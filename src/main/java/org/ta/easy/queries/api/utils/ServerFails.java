/*
 * Maps server failure codes to enum constants by ordinal and shows a short error toast with a
 * localized message for each. Integer codes are matched against ordinal(), so getWhichOne and the
 * static showError depend on the order of the constants. getMessageRes is the single lookup from
 * constant to string resource. Both showError forms skip the toast when it returns -1.
 */
package org.ta.easy.queries.api.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;

public enum ServerFails {
    /**
     * Ordinal position is the code: NONE is 0, PARAMS_ERROR 1, and so on up to HTTP_OTHER at 30,
     * so inserting or reordering constants changes which server code maps to which failure.
     */
    NONE,
    PARAMS_ERROR,
    PHONE_UNKNOWN,
    SERVER_ERROR,
    ORDER_UNKNOWN,
    CLIENT_UNKNOWN,
    RATE_INSUFFICIENT,
    RATE_EXIST,
    PAY_UNKNOWN,
    BRAINTREE_ERROR,
    CARD_INVALID,
    PAYMENT_METHOD_NOT_SUPPORTED,
    PAY_ERROR,
    METHOD_ERROR,
    IMAGE_ERROR,
    BIG_FILE,
    UPLOAD_ERROR,
    SMALL_IMAGE,
    BIG_IMAGE,
    ORDER_RESTRICT,
    COMMAND_UNKNOWN,
    BANNED,
    SMS_LIMIT,
    ORDER_LIMIT,
    TEMPORARILY_BLOCKED,
    //------------------
    //Другие
    HTTP_TIMEOUT,
    USER_BLOCKED,
    NOT_FOUND,
    PARSE_FIELDS,
    ZERO_RESULTS,
    HTTP_OTHER;

    public void showError(Context context){
        int res = getMessageRes(this);
        if (res > -1)
            Toasty.error(context, res, Toast.LENGTH_SHORT).show();
    }

    /**
     * The linear scan, rather than values()[value], means an out-of-range code such as -1 or 31
     * matches nothing and returns silently instead of throwing.
     */
    public static void showError(Context context, int value){
        for (ServerFails fail : ServerFails.values()) {
            if (fail.ordinal() == value){
                int res = getMessageRes(fail);
                if (res > -1)
                    Toasty.error(context, res, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Uses the same ordinal scan as showError; for example 3 gives SERVER_ERROR, while any code
     * with no matching constant falls back to NONE.
     */
    public static ServerFails getWhichOne(int value){
        for (ServerFails fail : ServerFails.values()) {
            if (fail.ordinal() == value) {
                return fail;
            }
        }
        return NONE;
    }

    @StringRes
    private static int getMessageRes(ServerFails el){
        // -1 is the no-message sentinel; generated resource ids are positive, so the res > -1
        // checks in both showError forms tell the two apart. NONE has no case and stays -1, so it
        // never shows a toast.
        @StringRes int res = -1;
        switch (el) {
            case HTTP_TIMEOUT:
                res = R.string.connection_lost; break;
            case NOT_FOUND:
                res = R.string.phone_code_not_found; break;
            case USER_BLOCKED:
                res = R.string.sorry_you_are_blocked; break;
            case PARSE_FIELDS:
                res = R.string.fill_empty_fields; break;
            case PARAMS_ERROR:
                res = R.string.missing_required_parameter; break;
            case PHONE_UNKNOWN:
                res = R.string.phone_sms_not_found; break;
            // HTTP_OTHER falls through to SERVER_ERROR, so both show the same generic server
            // message.
            case HTTP_OTHER:
            case SERVER_ERROR:
                res = R.string.server_error; break;
            case ORDER_UNKNOWN:
                res = R.string.order_was_not_found; break;
            case CLIENT_UNKNOWN:
                res = R.string.customer_not_found; break;
            case RATE_INSUFFICIENT:
                res = R.string.invalid_evaluation; break;
            case RATE_EXIST:
                res = R.string.order_already_rated; break;
            case PAY_UNKNOWN:
                res = R.string.billing_not_supported; break;
            case BRAINTREE_ERROR:
                res = R.string.braintree_error; break;
            case CARD_INVALID:
                res = R.string.card_validation_failed; break;
            case PAYMENT_METHOD_NOT_SUPPORTED:
                res = R.string.payment_method_not_supported; break;
            case PAY_ERROR:
                res = R.string.payment_failed; break;
            case METHOD_ERROR:
                res = R.string.invalid_query_method; break;
            case IMAGE_ERROR:
                res = R.string.invalid_picture_file; break;
            case BIG_FILE:
                res = R.string.file_too_large; break;
            case UPLOAD_ERROR:
                res = R.string.error_uploading_file; break;
            case SMALL_IMAGE:
                res = R.string.image_size_small; break;
            case BIG_IMAGE:
                res = R.string.image_size_large; break;
            case ORDER_RESTRICT:
                res = R.string.cant_create_new_order; break;
            case COMMAND_UNKNOWN:
                res = R.string.command_not_supported; break;
            case BANNED:
                res = R.string.client_permanently_blocked; break;
            case SMS_LIMIT:
                res = R.string.limit_of_sms_sending; break;
            case ORDER_LIMIT:
                res = R.string.limit_order_creation; break;
            case TEMPORARILY_BLOCKED:
                res = R.string.client_temporarily_blocked; break;
            case ZERO_RESULTS:
                res = R.string.nothing_found;
                break;
        }
        return res;
    }

}
