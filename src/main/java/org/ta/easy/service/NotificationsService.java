/*
 * Sticky service that runs the application's post-initialisation when created and broadcasts
 * org.ta.easy.start when destroyed. Binding is not offered, since onBind returns null.
 */
package org.ta.easy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.ta.easy.Main;

public class NotificationsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Main.get(getApplication()).postInitApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("TEST", "NotificationsService -> Start");
        // If the system kills the service it may recreate it, which runs onCreate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sendBroadcast(new Intent("org.ta.easy.start"));
    }
}
