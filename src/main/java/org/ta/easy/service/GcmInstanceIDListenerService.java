package org.ta.easy.service;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.UpdatePushToken;
import org.ta.easy.queries.api.utils.Options;

/**
 * Keeps a refreshed Firebase token under "messages" in the "settingService" preferences, as the
 * next login sends it, and passes it on to the server through UpdatePushToken.
 */
public class GcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            // getToken can return null when no token has been generated yet; the value is passed
            // on unchanged.
            final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            getSharedPreferences("settingService", MODE_PRIVATE).edit().putString("messages", refreshedToken).apply();
            // The request is built on the main looper rather than on the thread onTokenRefresh is
            // called on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new UpdatePushToken(new Options(TaxiService.getInstance(), ClientModel.getInstance()), refreshedToken);
                }
            });
        } catch (Throwable e){
            e.fillInStackTrace();
        }
    }
}
