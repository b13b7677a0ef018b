package com.fw.gps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The geofence ring over the map: a shaded circle of radius pixels about the view's centre.
 * The owner sets radius and the view's size, then the next draw shows it.
 */
public class RingView extends View {

	public double radius;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RingView(Context context) {
		super(context);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0x40, 0x21, 0x96, 0xF3));
		canvas.drawCircle(cx, cy, (float) radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
		canvas.drawCircle(cx, cy, (float) radius - paint.getStrokeWidth() / 2, paint);
	}
}
