package org.ta.easy.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.UpdatePushToken;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.Notify;

public class GcmInstanceMessageService extends FirebaseMessagingService {

    /**
     * Keeps the new token under "messages" in the "settingService" preferences, then reports it to
     * the server.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        getSharedPreferences("settingService", MODE_PRIVATE).edit().putString("messages", token).apply();
        new UpdatePushToken(new Options(TaxiService.getInstance(), ClientModel.getInstance()), token);
    }

    /**
     * Every push starts NotificationsService where the system allows it; its data is stored and,
     * unless it is a status push, notified.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            startService(new Intent(getApplicationContext(), NotificationsService.class));
        } catch (IllegalStateException e) {
            // From API 26 a background app may not start it; the push is still kept below.
        }
        workWithMessage(message);
    }

    private void workWithMessage(RemoteMessage remoteMessage) {

        Message message = new Message(remoteMessage.getData(), getString(R.string.app_name));
        long messageId = Main.get(getApplication()).getDBInstance().addMessage(message.getContentValues());
        if (messageId > 0) {
            getSharedPreferences("settingService", MODE_PRIVATE).edit().putLong("pushid", messageId).apply();
            if (message.getType() != 1) {
                new Notify(getBaseContext()).addContent(message).addNotifyId(8888).show();
            }
        }
    }
}
