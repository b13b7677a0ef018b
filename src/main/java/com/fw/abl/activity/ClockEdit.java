package com.fw.abl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.devicesettings.R;

import java.util.Locale;

/**
 * Edits one of Clock's clocks: time, on/off, and once (type 1), daily (2) or weekly (3) with
 * seven Sunday-first weekday flags. Returns type, time, week, alert and enable as Clock reads them.
 */
public class ClockEdit extends Activity implements View.OnClickListener {
	/**
	 * Only the first colon-separated fields are read. A string with no colon, or with one as its
	 * first character, leaves the picker on its own time.
	 */
	private TimePicker timePicker;
	private ToggleButton enableToggle;
	private RadioGroup typeGroup;
	private CheckBox[] dayBoxes = new CheckBox[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_edit);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.clockEditTitle)).setText(getString(
				R.string.clock_edit_title, intent.getIntExtra("index", 1)));

		timePicker = (TimePicker) findViewById(R.id.clockTime);
		timePicker.setIs24HourView(true);
		String time = intent.getStringExtra("time");
		if (time != null && time.indexOf(":") > 0) {
			String[] hm = time.split(":");
			timePicker.setCurrentHour(Integer.parseInt(hm[0]));
			timePicker.setCurrentMinute(Integer.parseInt(hm[1]));
		}

		enableToggle = (ToggleButton) findViewById(R.id.clockEnable);
		// Only the string "1" turns the clock on. A missing extra leaves it off.
		enableToggle.setChecked("1".equals(intent.getStringExtra("enable")));

		typeGroup = (RadioGroup) findViewById(R.id.clockType);
		String type = intent.getStringExtra("type");
		// Any type other than "2" or "3", including none, opens as once.
		if ("3".equals(type)) {
			typeGroup.check(R.id.clockWeekly);
		} else if ("2".equals(type)) {
			typeGroup.check(R.id.clockDaily);
		} else {
			typeGroup.check(R.id.clockOnce);
		}

		String week = intent.getStringExtra("week");
		int[] dayIds = { R.id.clockDay0, R.id.clockDay1, R.id.clockDay2,
				R.id.clockDay3, R.id.clockDay4, R.id.clockDay5, R.id.clockDay6 };
		for (int i = 0; i < 7; i++) {
			dayBoxes[i] = (CheckBox) findViewById(dayIds[i]);
			// The week string must be exactly seven characters, Sunday first. Any other length
			// leaves every day unchecked.
			dayBoxes[i].setChecked(week != null && week.length() == 7
					&& week.charAt(i) == '1');
		}

		findViewById(R.id.clockEditBack).setOnClickListener(this);
		findViewById(R.id.clockEditSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clockEditBack) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Sunday first, as onCreate reads it; for example, Monday and Friday only give "0100010".
		String week = "";
		for (int i = 0; i < 7; i++) {
			week += dayBoxes[i].isChecked() ? "1" : "0";
		}
		int checked = typeGroup.getCheckedRadioButtonId();
		Intent data = new Intent();
		data.putExtra("type", checked == R.id.clockWeekly ? "3"
				: checked == R.id.clockDaily ? "2" : "1");
		// Locale.US keeps ASCII digits, so 7:05 is always "07:05", in the form onCreate splits.
		data.putExtra("time", String.format(Locale.US, "%02d:%02d",
				timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
		data.putExtra("week", week);
		// alert is passed back unchanged, because this screen does not edit it.
		data.putExtra("alert", getIntent().getStringExtra("alert"));
		data.putExtra("enable", enableToggle.isChecked() ? "1" : "0");
		setResult(RESULT_OK, data);
		finish();
	}
}
