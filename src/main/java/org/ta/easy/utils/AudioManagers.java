/*
 * Plays one of four raw sounds for order events, each at most once per instance, because a counter
 * per event blocks every call after the first. Each sound plays on a new thread that creates a
 * MediaPlayer, checks every 100 ms until playback ends, then releases it; errors are only logged.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;
import android.util.Log;

import org.ta.easy.R;

@Deprecated
public class AudioManagers extends ContextWrapper {

    /**
     * The counters only ever hold 0 or 1, so replaying a sound needs a new instance.
     */
    private short orderOk = 0;
    private short orderCancel = 0;
    private short carOnPos = 0;
    private short carOk = 0;

    public AudioManagers(Context base) {
        super(base);
    }

    public void orderOk() {
        if (orderOk >= 1) return;
        orderOk++;
        doInitSound(R.raw.order_ok);
    }

    public void orderCancel() {
        if (orderCancel >= 1) return;
        orderCancel++;
        doInitSound(R.raw.order_cancel);
    }

    public void carOnPos() {
        if (carOnPos >= 1) return;
        carOnPos++;
        doInitSound(R.raw.car_onpos);
    }

    public void carOk() {
        if (carOk >= 1) return;
        carOk++;
        doInitSound(R.raw.car_ok);
    }

    private void doInitSound(final @RawRes int sound) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MediaPlayer mp = MediaPlayer.create(getApplicationContext(), sound);
                // create returns null when the resource can't be prepared, and then nothing plays.
                if (mp != null) {
                    try {
                        if (mp.isPlaying()) {
                            mp.stop();
                            mp.release();
                        }
                        mp.start();
                        while (mp.isPlaying()) Thread.sleep(100);
                    } catch (Exception e) {
                        Log.i("AudioManagers", "Ups we have exception");
                    }
                    mp.release();
                }
            }
        }).start();
    }
}
