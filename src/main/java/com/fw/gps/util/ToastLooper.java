package com.fw.gps.util;

import android.os.Handler;
import android.os.Looper;

/**
 * For a worker thread that has called Looper.prepare and shown a toast: a toast shown from such a
 * thread lives on that thread's looper.
 */
public class ToastLooper {

	/**
	 * Runs this thread's looper while the toast shows (3.5 s, a long toast's time), then quits it,
	 * so the thread ends.
	 */
	public static void loopWhileToastShows() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Looper.myLooper().quit();
			}
		}, 3500);
		Looper.loop();
	}
}
