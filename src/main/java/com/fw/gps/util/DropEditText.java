package com.fw.gps.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * An EditText with a drop-down list under it, opened and closed by a tap on its right-hand
 * drawable. The list's rows come from setAdapter.
 */
public class DropEditText extends EditText {

	private ListView listView;
	private PopupWindow popup;

	public DropEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		popup = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// a background lets a touch outside the list close it
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.setOutsideTouchable(true);
	}

	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void dismissPopup() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		Drawable right = getCompoundDrawables()[2];
		if (right != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
			if (popup.isShowing()) {
				popup.dismiss();
			} else if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
				popup.setWidth(getWidth());
				popup.showAsDropDown(this);
			}
		}
		return handled;
	}
}
