package com.fw.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A line chart of several int series that share one row of bottom labels: point i of every
 * series sits above label i. Grid lines carry their values on the left.
 */
public class MoreLineView extends View {

	private static final int[] COLORS = { Color.rgb(0x4C, 0xAF, 0x50),
			Color.rgb(0xF4, 0x43, 0x36), Color.rgb(0x21, 0x96, 0xF3) };
	private static final int GRID_LINES = 5;

	private ArrayList<ArrayList<Integer>> dataList = new ArrayList<ArrayList<Integer>>();
	private ArrayList<String> bottomTextList = new ArrayList<String>();
	private int showPopup;
	private float density;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MoreLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(11 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setStrokeWidth(2 * density);
	}

	/** 1 writes each point's value above it; any other value writes none. */
	public void setShowPopup(int showPopup) {
		this.showPopup = showPopup;
		invalidate();
	}

	public void setBottomTextList(ArrayList<String> bottomTextList) {
		this.bottomTextList = bottomTextList;
		requestLayout();
		invalidate();
	}

	public void setDataList(ArrayList<ArrayList<Integer>> dataList) {
		this.dataList = dataList;
		requestLayout();
		invalidate();
	}

	/**
	 * Columns cover the longest series or label list, so no point falls outside the chart.
	 */
	private int columns() {
		int n = bottomTextList.size();
		for (ArrayList<Integer> series : dataList) {
			n = Math.max(n, series.size());
		}
		return n;
	}

	private float labelWidth() {
		float w = 40 * density;
		for (String text : bottomTextList) {
			w = Math.max(w, textPaint.measureText(text) + 8 * density);
		}
		return w;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 40 dp for the grid values plus one label width per column. For example, 7 columns of 40
		// dp give 320 dp.
		int width = (int) (40 * density + columns() * labelWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize((int) (220 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = columns();
		float left = 40 * density;
		float top = 20 * density;
		float bottom = getHeight() - 24 * density;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (ArrayList<Integer> series : dataList) {
			for (Integer value : series) {
				min = Math.min(min, value);
				max = Math.max(max, value);
			}
		}
		// With no values at all, an empty grid from 0 to 5 is drawn.
		if (min > max) {
			min = 0;
			max = GRID_LINES;
		}
		// whole steps, one spare below the lowest value, so the grid values are whole numbers
		int step = Math.max(1, (max - min + GRID_LINES - 2) / (GRID_LINES - 1));
		min = Math.max(0, min - step);
		float scale = (bottom - top) / (step * GRID_LINES);

		linePaint.setColor(Color.LTGRAY);
		textPaint.setColor(Color.DKGRAY);
		for (int i = 0; i <= GRID_LINES; i++) {
			float y = bottom - i * step * scale;
			canvas.drawLine(left, y, getWidth(), y, linePaint);
			canvas.drawText(String.valueOf(min + i * step), left / 2, y + 4 * density, textPaint);
		}
		if (n == 0) {
			return;
		}
		// Columns split the actual width, so each point and its label share one centre.
		float columnWidth = (getWidth() - left) / n;
		for (int i = 0; i < bottomTextList.size(); i++) {
			canvas.drawText(bottomTextList.get(i), left + columnWidth * (i + 0.5f),
					getHeight() - 8 * density, textPaint);
		}
		for (int s = 0; s < dataList.size(); s++) {
			ArrayList<Integer> series = dataList.get(s);
			// Colours repeat after three series.
			linePaint.setColor(COLORS[s % COLORS.length]);
			textPaint.setColor(COLORS[s % COLORS.length]);
			float lastX = 0;
			float lastY = 0;
			for (int i = 0; i < series.size(); i++) {
				float x = left + columnWidth * (i + 0.5f);
				float y = bottom - (series.get(i) - min) * scale;
				// Lines join consecutive points only. The first point gets just a dot.
				if (i > 0) {
					canvas.drawLine(lastX, lastY, x, y, linePaint);
				}
				canvas.drawCircle(x, y, 3 * density, linePaint);
				if (showPopup == 1) {
					canvas.drawText(String.valueOf(series.get(i)), x, y - 6 * density, textPaint);
				}
				lastX = x;
				lastY = y;
			}
		}
	}
}
