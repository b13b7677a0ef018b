// Stand-in for the Baidu panorama SDK: the engine manager; the stand-in has no key server, so init succeeds.
package com.baidu.lbsapi;

import android.content.Context;

public class BMapManager {
	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		return context != null;
	}
}
