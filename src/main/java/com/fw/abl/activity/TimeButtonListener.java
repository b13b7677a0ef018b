/*
 * Opens a 24-hour TimePickerDialog for one slot button, preset from date, and lets TimeSetListener
 * write the pick back. date is fixed at binding, so each opening starts from the bound time.
 */
package com.fw.abl.activity;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;
import java.util.Date;

class TimeButtonListener implements View.OnClickListener {

	final Date date;
	final Button button;
	final StepNewSetting activity;

	TimeButtonListener(StepNewSetting activity, Date date, Button button) {
		super();
		this.activity = activity;
		this.date = date;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		TimePickerDialog dialog = new TimePickerDialog(activity,
				new TimeSetListener(this), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		dialog.show();
	}
}
