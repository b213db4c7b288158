/*
 * Wraps bindService and unbindService for one service class, with this object as the connection,
 * and tracks the bound state between the two calls.
 */
package org.ta.easy.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a context to one service class. It remembers whether it is bound, so unbinding twice
 * does nothing the second time.
 */
public class ServiceConnectionManager implements ServiceConnection {

    private Context mContext;
    private Class<? extends Service> mServiceClass;
    private boolean mBound = false;

    public ServiceConnectionManager(Context context, Class<? extends Service> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public ServiceConnectionManager bindToService() {
        // bindService returns false when the service can't be bound, and unbindFromService then
        // does nothing.
        mBound = mContext.bindService(new Intent(mContext, mServiceClass), this, Context.BIND_AUTO_CREATE);
        return this;
    }

    public void unbindFromService() {
        if (mBound) {
            // The flag is cleared before unbinding, so a repeated call returns at once.
            mBound = false;
            mContext.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
