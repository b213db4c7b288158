/*
 * Runs a repeating task on its own thread. While checkThis returns true, the loop calls doThis
 * with the handler and then sleeps mWait milliseconds (20 by default). onPause, onResume and
 * onStop change volatile flags under mLock, and the loop checks them after each step. A paused
 * loop waits on the lock until onResume or onStop notifies it.
 */
package org.ta.easy.utils;

import android.os.Handler;
import android.os.Looper;

public abstract class ManageTimer implements Runnable {

	private volatile boolean mPause;
	private volatile boolean mFinish;
	private volatile boolean mStop;

	private final Object mLock = new Object();

	private Thread mThread;

	private Handler mHandler;

	private long mWait = 20;

	protected ManageTimer(Handler handler) {
		mHandler = handler;
		init();
	}

	protected ManageTimer(Handler handler, long waitMillis) {
		mHandler = handler;
		mWait = waitMillis;
		init();
	}

	private void init() {
		mPause = false;
		mFinish = false;
		mStop = false;
		mThread = new Thread(this);
	}

	@Override
	public void run() {
			Looper.prepare();
			while (!mFinish) {
				while (checkThis()) {
					try {
						doThis(mHandler);
						Thread.sleep(mWait);
					} catch (InterruptedException e) {
						mThread.interrupt();
						return;
					}

					synchronized (mLock) {
						while (mPause) {
							try {
								mLock.wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						if (mStop) break;
					}

				}
				// The handler gets one empty message when the loop ends through checkThis or
				// onStop, but not when the thread is interrupted.
				mHandler.sendMessage(mHandler.obtainMessage());
				mFinish = true;
			}

			threadStop();

			Looper.myLooper().quit();
			Looper.loop();
	}

	public void onStart() {
		if (!isActive()) {
			// A Thread can be started only once, so a thread that has already run is replaced, and
			// init also clears all flags.
			if (mThread.getState() != Thread.State.NEW) init();
			mThread.start();
		}
	}

	public abstract boolean checkThis();
	public abstract void doThis(Handler handler);

	public boolean isPause() {
		return mPause && !mStop && !mFinish;
	}
	
	/**
	 * The pause takes effect only after the current doThis and sleep finish.
	 */
	public void onPause() {
		synchronized (mLock) {
			mPause = true;
			mStop = false;
		}
	}

	/**
	 * notifyAll wakes a paused loop so it sees mStop and leaves the loop.
	 */
	public void onStop() {
		synchronized (mLock) {
			mPause = false;
			mStop = true;
			mLock.notifyAll();
		}
	}
	
	public void onResume() {
		synchronized (mLock) {
			mPause = false;
			mStop = false;
			mFinish = false;
			mLock.notifyAll();
		}
	}

	public boolean isActive() {
		return !mThread.isInterrupted() && mThread.isAlive();
	}

	private void threadStop() {
		if (!mThread.isInterrupted() && mThread.isAlive())
			mThread.interrupt();
	}

}
