package com.fw.gps.util;

import android.content.Context;

/**
 * Holds the application context, given once when the Application starts.
 */
public class AppManager {
	private static AppManager instance = new AppManager();
	private Context context;

	public static AppManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
	}
}
