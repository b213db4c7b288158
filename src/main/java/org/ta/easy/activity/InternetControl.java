/*
 * Holds the user on a screen while no network is connected, with buttons to open Wi-Fi settings,
 * open roaming settings, or quit the app. A background thread asks the main thread to check
 * connectivity every half second and stores the answer in statusConn. Once the answer is true, the
 * thread sets RESULT_OK and finishes the activity.
 */
package org.ta.easy.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import org.ta.easy.R;

public class InternetControl extends BaseActivity {
    public static final int REQUEST_CODE_OK = 111;
    /**
     * Written on the main thread by each posted check, and read by the polling thread as its loop
     * condition.
     */
    private boolean statusConn = false;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_internet_contoll;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.cancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes every activity of this task and then ends the process.
                        ActivityCompat.finishAffinity(InternetControl.this);
                        System.exit(0);
                    }
                });


        findViewById(R.id.wifi)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                });

        findViewById(R.id.network)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent roamingIntent = new Intent(
                                Settings.ACTION_DATA_ROAMING_SETTINGS);
                        startActivity(roamingIntent);
                    }
                });

        new Thread() {
            @Override
            public void run() {
                // The loop sees a true value only after a check posted earlier has run, so it may
                // go round once more after the network returns.
                while (!statusConn) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusConn = checkInternet();
                        }
                    });
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        }.start();
    }

    private boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connection that is connected or still connecting counts as online; a missing manager
        // or no active network counts as offline.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }
}
