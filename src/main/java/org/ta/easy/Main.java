/*
 * Process-wide application object that sets up crash reporting, removes the Firebase instance ID
 * and holds a BaseHelper database helper plus the current Order for screens to share. Activities
 * reach it through the static get methods, which cast the Application they are handed.
 */
package org.ta.easy;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

import org.ta.easy.instances.Order;
import org.ta.easy.utils.base.BaseHelper;

public class Main extends MultiDexApplication {

    private BaseHelper db;

    private static volatile boolean applicationInit = false;

    private volatile Order mOrder;

    @Override
    public void onCreate() {

        super.onCreate();

        MultiDex.install(this);

        Fabric.with(new Fabric.Builder(this)
                .kits(new Crashlytics())
                .debuggable(true)
                .build());

        try {
            // deleteInstanceId throws IOException when it fails; the failure is only printed, so
            // startup carries on and the helper below is still created.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        db = new BaseHelper(getApplicationContext());
    }

    /**
     * Rebuilds the helper lazily if db is still null, so callers always get a non-null helper
     * back.
     */
    public BaseHelper getDBInstance() {
        if (db == null) {
            db = new BaseHelper(getApplicationContext());
        }

        return db;
    }

    /**
     * The cast throws ClassCastException if the process's application object is not a Main.
     */
    public static Main get(@NonNull Activity activity) {
        return (Main) activity.getApplication();
    }

    public static Main get(@NonNull Application application) {
        return (Main) application;
    }

    /**
     * The flag is static, so the body runs once per process whichever instance calls it; that
     * single run replaces the helper made in onCreate with a new one.
     */
    public void postInitApplication() {
        if (applicationInit)
            return;
        applicationInit = true;
        db = new BaseHelper(getApplicationContext());
    }

    /**
     * mOrder is volatile, so an order set on one thread is seen by readers on other threads.
     */
    public void setOrder(Order inputOrder) {
        mOrder = inputOrder;
    }

    public Order getOrder() {
        return mOrder;
    }
}
