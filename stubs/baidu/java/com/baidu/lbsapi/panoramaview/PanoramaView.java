// Stand-in for the Baidu panorama SDK: a plain view that keeps the position and heading set and reports each load.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Locale;

public class PanoramaView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private PanoramaViewListener listener;
	private double longitude;
	private double latitude;
	private float heading;

	public enum ImageDefinition {
		ImageDefinitionMiddle
	}

	public PanoramaView(Context context) {
		this(context, null);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFF808890);
	}

	// the stand-in has no imagery: no links to draw and one image level
	public void setShowTopoLink(boolean show) {
	}

	public void setPanoramaImageLevel(ImageDefinition level) {
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
		invalidate();
		final String result = String.format(Locale.US, "{\"x\":%.6f,\"y\":%.6f}", longitude, latitude);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onLoadPanoramaBegin();
					listener.onLoadPanoramaEnd(result);
				}
			}
		});
	}

	public void setPanoramaHeading(float heading) {
		this.heading = heading;
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(28);
		canvas.drawText(String.format(Locale.US, "%.6f, %.6f  %.0f°", latitude, longitude, heading), 20, 48, paint);
	}
}
