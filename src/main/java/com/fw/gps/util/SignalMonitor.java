package com.fw.gps.util;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The Application's file cache: the images universal-image-loader keeps in memory and on disk
 * for the account that is logged in.
 */
public class SignalMonitor {

	/**
	 * Empties both caches, so that the next account loads its own images.
	 */
	public void refresh() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}
}
