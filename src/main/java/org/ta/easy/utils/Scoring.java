/*
 * Plays short raw sound resources for order and car events. Each call starts a new thread that
 * creates a MediaPlayer, polls every 100 ms until playback ends, and then releases the player.
 * Callers are never blocked, and overlapping calls play at the same time.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;
import android.util.Log;

import org.ta.easy.R;

public final class Scoring extends ContextWrapper {

	public Scoring(Context base) {
		super(base);
	}

	public void orderOk() {
		sound(R.raw.order_ok);
	}

	public void orderCancel() {
		sound(R.raw.order_cancel);
	}
	
	public void carOnPos() {
		sound(R.raw.car_onpos);
	}

	public void carOk() {
		sound(R.raw.car_ok);
	}
	
	private void sound(final @RawRes int sound) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// create returns null when the resource can't be prepared, and then nothing plays.
				MediaPlayer mp = MediaPlayer.create(getApplicationContext(), sound);
				if (mp != null) {
					try {
						if (mp.isPlaying()) {
							mp.stop();
							mp.release();
						}
						mp.start();
						while (mp.isPlaying())
							Thread.sleep(100);
					} catch (Exception e) {
						Log.i("AudioManagers","Ups we have exception");
					}
					mp.release();
				}
			}
		}).start();
	}
	
}
