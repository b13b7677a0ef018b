/*
 * Writes the picked time to the button in the activity's HH:mm format, e.g. hour 7, minute 5
 * becomes "07:05". The calendar's date part is not used.
 */
package com.fw.abl.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

	final TimeButtonListener buttonListener;

	TimeSetListener(final TimeButtonListener buttonListener) {
		super();
		this.buttonListener = buttonListener;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		buttonListener.button.setText(buttonListener.activity.timeFormat
				.format(c.getTime()));
	}
};
