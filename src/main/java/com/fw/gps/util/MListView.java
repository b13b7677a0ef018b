package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.devicesettings.R;

/**
 * A ListView with pull-to-refresh: pulled down from its top far enough and released, it shows
 * its loading header and calls the OnRefreshListener, until onRefreshComplete hides the header.
 */
public class MListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private LinearLayout header;
	private TextView headerText;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = (int) (48 * getResources().getDisplayMetrics().density);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		header = new LinearLayout(context);
		header.addView(headerText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, headerHeight));
		// a negative top padding shows only the lower part of the header, or none of it
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void onRefreshComplete() {
		showHeader(0, DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && state != REFRESHING) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// the pull starts where the finger is when the list is at its top
				if (startY < 0 && getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					int pull = (int) (ev.getY() - startY) / 2;
					showHeader(Math.max(pull, 0), pull >= headerHeight ? RELEASE
							: (pull > 0 ? PULL : DONE));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (state == RELEASE) {
					showHeader(headerHeight, REFRESHING);
					refreshListener.onRefresh();
				} else {
					showHeader(0, DONE);
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void showHeader(int height, int newState) {
		state = newState;
		if (state == PULL) {
			headerText.setText(R.string.list_pull_to_refresh);
		} else if (state == RELEASE) {
			headerText.setText(R.string.list_release_to_refresh);
		} else if (state == REFRESHING) {
			headerText.setText(R.string.loading);
		}
		header.setPadding(0, height - headerHeight, 0, 0);
	}
}
