package com.fw.gps.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows remote images in ImageViews through universal-image-loader, which the Application
 * configures. The default image shows while loading and when the load fails; 0 shows none.
 */
public class ImageLoader {
	private static ImageLoader instance;

	public static ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void loadImage(ImageView imageView, String url, int defaultImage) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url,
				imageView, options(defaultImage));
	}

	/**
	 * Decodes the image down to about width x height pixels.
	 */
	public void loadThumbnail(ImageView imageView, String url, int defaultImage, int width,
			int height) {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url,
				new ImageViewAware(imageView), options(defaultImage), new ImageSize(width, height),
				null, null);
	}

	private static DisplayImageOptions options(int defaultImage) {
		return new DisplayImageOptions.Builder().showImageOnLoading(defaultImage)
				.showImageForEmptyUri(defaultImage).showImageOnFail(defaultImage)
				.cacheInMemory(true).cacheOnDisk(true).build();
	}
}
