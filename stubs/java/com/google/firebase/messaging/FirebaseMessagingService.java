// Stand-in for Firebase's FirebaseMessagingService (a push service's base service): the app's
// subclass hears onNewToken and onMessageReceived; a run hands it a RemoteMessage as the push
// service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
