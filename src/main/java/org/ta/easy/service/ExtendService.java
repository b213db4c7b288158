/*
 * Base class for services whose clients bind through a Binder that each subclass supplies in
 * getBindClass, returned for every bind. loadService starts a service class, using
 * startForegroundService from Android O and startService before it, and swallows any failure.
 */
package org.ta.easy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public abstract class ExtendService extends Service {

    /**
     * Static, so every subclass shares one value, and each onCreate overwrites it with the class
     * name of the service created last.
     */
    protected static String TAG;

    public static void loadService(Context context, Class serviceClass){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, serviceClass));
            } else {
                context.startService(new Intent(context, serviceClass));
            }
        } catch (Throwable e){
            e.fillInStackTrace();
        }

    }

    public abstract Binder getBindClass();

    @Override
    public IBinder onBind(Intent intent) {
        return getBindClass();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TAG = this.getClass().getName();
    }
}
