package com.fw.gps.util;

import android.graphics.Bitmap;

public class ImageUtils {

	/** The size the chat picture crop asks for. */
	private static final int MAX_WIDTH = 380;
	private static final int MAX_HEIGHT = 640;

	/**
	 * Shrinks a chat picture to fit 380 by 640 pixels, keeping its proportions; a smaller one is
	 * returned as it is.
	 */
	public static Bitmap scale(Bitmap image) {
		float ratio = Math.min((float) MAX_WIDTH / image.getWidth(),
				(float) MAX_HEIGHT / image.getHeight());
		if (ratio >= 1) {
			return image;
		}
		return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * ratio)),
				Math.max(1, Math.round(image.getHeight() * ratio)), true);
	}
}
