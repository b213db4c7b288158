/*
 * Listens for incoming SMS broadcasts, rebuilds the full message text from its PDUs and, when the
 * text is exactly "Code: " followed by three or four digits, hands the digits to a listener. The
 * listener lives in a static field set through setSmsReceiverListener, so every receiver instance
 * shares it, and it must be set before a matching message arrives.
 */
package org.ta.easy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class SMSReceiver extends BroadcastReceiver {

    private static SMSReceiverListener smsReceiverListener;

    private final static String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    public static void setSmsReceiverListener(SMSReceiverListener smsReceiverListener) {
        SMSReceiver.smsReceiverListener = smsReceiverListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // compareToIgnoreCase accepts the action string in any letter case.
        if (intent != null && intent.getAction() != null &&
                ACTION.compareToIgnoreCase(intent.getAction()) == 0) {
            Object[] pduArray = null;
            Bundle bundle = intent.getExtras();
            SmsMessage[] messages;
            String smsBody = "";

            if (bundle != null && bundle.containsKey("pdus")) {
                Object[] objects = (Object[]) bundle.get("pdus");
                if (objects != null) {
                    pduArray = objects;
                }

                int countSms = 0;
                if (pduArray != null) {
                    countSms = pduArray.length;
                }

                // A missing or empty pdus array leaves nothing to parse, so no callback is made.
                if (pduArray != null && pduArray.length > 0) {
                    messages = new SmsMessage[countSms];

                    for (int i = 0; i < pduArray.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                    }

                    // Multipart messages arrive as several PDUs; join their bodies
                    StringBuilder bodyText = new StringBuilder();
                    for (int i = 0; i < messages.length; i++) {
                        bodyText.append(messages[i].getMessageBody());
                    }
                    smsBody = bodyText.toString();

                    if (validateSMSBody(smsBody) && smsReceiverListener != null) {
                        // For the body "Code: 4821", splitting on a space gives ["Code:", "4821"],
                        // so index 1 holds the digits.
                        smsReceiverListener.getSmsCode(smsBody.split(" ")[1]);
                    }
                }
            }
        }
    }

    private boolean validateSMSBody(String value) {
        if (value != null && value.length() > 0) {
            // matches() needs the whole body to match, so "Your Code: 4821" or "Code: 48211" is
            // rejected; only "Code: " plus exactly three or four digits passes.
            Pattern patternFour = Pattern.compile("Code: \\d\\d\\d\\d");
            Matcher matcherFour = patternFour.matcher(value);
            boolean isCodeFourDigits = matcherFour.matches();

            Pattern patternThree = Pattern.compile("Code: \\d\\d\\d");
            Matcher matcherThree = patternThree.matcher(value);
            boolean isCodeThreeDigits = matcherThree.matches();

            return isCodeThreeDigits || isCodeFourDigits;
        } else {
            return false;
        }
    }

    public interface SMSReceiverListener {
        void getSmsCode(String verificationCode);
    }
}
