/*
 * Checks and requests a fixed set of runtime permissions for an activity and reports the outcome
 * through OnPermissionListener. getCheckPermission stores the activity and listener, then either
 * reports success at once or starts a system request. The activity must forward its
 * onRequestPermissionsResult to getRequestPermissionsResult, which uses the stored listener and
 * caches a full grant in mIsPermissionGranted. Once that flag is set, later checks return success
 * without asking the system.
 */
package org.ta.easy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Arrays;

public final class PermissionApplication {

    /**
     * Runtime permissions start at API 23; on older devices every permission counts as granted.
     */
    private final static int MIN_API = 23;

    /**
     * Only results carrying this code are handled by getRequestPermissionsResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 100;

    private String[] mPermission;

    private Activity mActivity;

    private OnPermissionListener mListener;

    private boolean mIsPermissionGranted = false;

    public PermissionApplication(String[] permissions) {
        this.mPermission = permissions;
    }

    public boolean isPermissionGranted() {
        return mIsPermissionGranted;
    }

    public void getCheckPermission(Activity activity, OnPermissionListener listener) {
        mListener = listener;
        mActivity = activity;

        if (mIsPermissionGranted) {
            if (mListener != null) {
                mListener.onPermissionGranted();
            }
            return;
        }

        // The system request is made unless every permission is already granted and a listener is
        // set.
        boolean isPermissionsEnabled = isPermissionsEnabled(mActivity, mPermission);

        if (isPermissionsEnabled && mListener != null) {
            mIsPermissionGranted = true;
            mListener.onPermissionGranted();
        } else {
            getRequestPermission(mActivity, mPermission);
        }
    }

    /**
     * Counts granted permissions and compares the count with the array length: with {CAMERA,
     * READ_SMS} and only CAMERA granted, c is 1, not 2, so the result is false. An empty array
     * gives true. Below API 23 it also sets the cached flag.
     */
    public boolean isPermissionsEnabled(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < MIN_API) {
            mIsPermissionGranted = true;
            return true;
        }

        int c = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(
                    context, permission) == PackageManager.PERMISSION_GRANTED) {
                c++;
            }
        }

        return c == permissions.length;
    }

    private void getApplicationRequestPermission(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Requests the given permissions unless they are already granted.
     * @param permission permissions to request
     */
    public void getApplicationRequestPermission(String[] permission) {
        // Relies on mActivity, so getCheckPermission must have run first.
        if (mIsPermissionGranted)
            return;

        getApplicationRequestPermission(mActivity, permission);
    }

    private void getRequestPermission(Activity activity, String[] permissions) {
        getApplicationRequestPermission(activity, permissions);
    }

    public void getRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted; no callback fires in
            // that case.
            if (grantResults.length > 0 && mListener != null) {
                String[] denied = new String[0];
                // Collects every denied name so the listener receives all of them, not just the
                // first.
                for (int i= 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        denied = addElement(denied, permissions[i]);
                    }
                }
                if (denied.length == 0) {
                    mIsPermissionGranted = true;
                    mListener.onPermissionGranted();
                } else {
                    mListener.onPermissionDenied(denied);
                }
            }
        }
    }

    /**
     * Returns a copy one element longer with e at the end.
     */
    private String[] addElement(String[] a, String e) {
        a = Arrays.copyOf(a, a.length + 1);
        a[a.length - 1] = e;
        return a;
    }

    public interface OnPermissionListener {
        void onPermissionGranted();
        void onPermissionDenied(String[] permission);
    }
}
