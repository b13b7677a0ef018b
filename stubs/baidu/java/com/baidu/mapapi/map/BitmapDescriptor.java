// Stand-in for the Baidu map SDK: an icon, from a bitmap or decoded on first use from a resource or asset.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;
	private final String assetName;

	BitmapDescriptor(Bitmap bitmap, int resourceId, String assetName) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.assetName = assetName;
	}

	Bitmap getBitmap(Context context) {
		if (bitmap == null && resourceId != 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
		} else if (bitmap == null && assetName != null) {
			try {
				InputStream in = context.getAssets().open(assetName);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				return null;
			}
		}
		return bitmap;
	}

	public void recycle() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}
}
