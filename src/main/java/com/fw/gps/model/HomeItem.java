package com.fw.gps.model;

import android.view.View;

/**
 * A cell of the Home grid; a title of 0 marks an empty cell.
 */
public class HomeItem {
	public int icon;
	public int title;
	public View.OnClickListener listener;
}
