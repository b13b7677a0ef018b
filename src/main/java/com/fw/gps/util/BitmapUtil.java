package com.fw.gps.util;

import android.graphics.Bitmap;

public class BitmapUtil {

	/** The side, in pixels, of the avatar the phone book crop asks for. */
	private static final int AVATAR_SIZE = 132;

	/**
	 * Makes the phone book avatar: the middle square of the picture at 132 by 132 pixels, as the
	 * crop asked for, whatever size the crop app wrote.
	 */
	public static Bitmap process(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
	}
}
