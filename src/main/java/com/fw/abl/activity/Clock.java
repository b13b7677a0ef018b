/*
 * Edits three device clocks held in parallel arrays, where slot i of every array describes clock i
 * (0 to 2). The clocks arrive as one "clock" extra string, which loadClocks parses and shows
 * through refreshViews. Tapping a clock opens ClockEdit with that slot's values and request code
 * i, and onActivityResult copies the edited values back. Submit serialises the slots into the
 * "data" result extra. The device model and the "type" extra decide the title and whether setType
 * becomes 1, which hides submit and makes each toggle open the editor instead of flipping.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Clock extends Activity implements View.OnClickListener {
	private Button confirmButton;

	/**
	 * The view arrays are filled in onCreate. Each index matches the data arrays below.
	 */
	private TextView[] timeViews = new TextView[3];
	private TextView[] repeatLabels = new TextView[3];
	private ToggleButton[] enableToggles = new ToggleButton[3];
	private TextView[] alertOnViews = new TextView[3];
	private TextView[] alertOffViews = new TextView[3];

	/**
	 * Defaults that remain for any slot the incoming string leaves empty or does not reach.
	 */
	private String[] times = new String[] { "00:00", "00:00", "00:00" };

	private String[] types = new String[] { "1", "2", "3" };

	private String[] weekdays = new String[] { "0000000", "0000000",
			"0000000" };
	/**
	 * Alerts and paths are read from the input and handed to ClockEdit, but returnResult does not
	 * write them into the result string.
	 */
	private String[] alerts = new String[] { "", "", "" };
	private String[] enabledFlags = new String[] { "0", "0", "0" };
	private String paths[] = new String[] { "", "", "" };

	private int model;

	/**
	 * Set to 1 in onCreate only for type 2 with model 166 or 174, and also sent to ClockEdit.
	 */
	private int setType = 0;

	/**
	 * Builds "time-enable-type" for each clock with its own type, and adds "-weekdays" when that
	 * type is 3, e.g. "08:00-1-1,09:30-0-2,07:00-1-3-0111110". An empty time leaves an empty slot
	 * but keeps its comma.
	 */
	private void returnResult() {
		String clock1 = times[0] + "-" + enabledFlags[0] + "-" + types[0]
				+ ("3".equals(types[0]) ? "-" + weekdays[0] : "");
		String clock2 = times[1] + "-" + enabledFlags[1] + "-" + types[1]
				+ ("3".equals(types[1]) ? "-" + weekdays[1] : "");
		String clock3 = times[2] + "-" + enabledFlags[2] + "-" + types[2]
				+ ("3".equals(types[2]) ? "-" + weekdays[2] : "");
		String result = "";

		if (!TextUtils.isEmpty(times[0]))
			result += clock1 + ",";
		else
			result += ",";

		if (!TextUtils.isEmpty(times[1]))
			result += clock2 + ",";
		else
			result += ",";

		// The third slot never gets a trailing comma, so the result always has exactly two commas;
		// with all three times empty it is ",,".
		if (!TextUtils.isEmpty(times[2]))
			result += clock3;

		Intent intent = new Intent();

		intent.putExtra("data", result);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Each entry is "time-enable-type" followed by extra fields. For type 3 the fields are
	 * weekdays at [3], alert at [5] and path at [6]; otherwise alert is at [4] and path at [5].
	 * For example, "07:00-1-2-x-a-p" gives type "2", alert "a" and path "p", and "x" is ignored.
	 * Entries need at least three fields, four for type 3, or indexing throws.
	 */
	private void loadClocks() {
		// Load clock in parameter
		String clocks = getIntent().getStringExtra("clock");
		// Returning here skips refreshViews, so the views keep their layout text until an edit
		// result arrives.
		if (TextUtils.isEmpty(clocks))
			return;

		String entries[] = clocks.split(",");
		// Entries past the third are ignored.
		for (int i = 0; i < entries.length && i < 3; i++) {
			if (TextUtils.isEmpty(entries[i]))
				continue;
			String clock[] = entries[i].split("-");
			times[i] = clock[0];

			enabledFlags[i] = clock[1];

			types[i] = clock[2];
			if (types[i].equals("3")) {
				weekdays[i] = clock[3];
				if (clock.length > 5 && clock[5] != null)
					alerts[i] = clock[5];
				if (clock.length > 6 && clock[6] != null)
					paths[i] = clock[6];
			} else {
				if (clock.length > 4 && clock[4] != null)
					alerts[i] = clock[4];
				if (clock.length > 5 && clock[5] != null)
					paths[i] = clock[5];
			}
		}

		refreshViews();
	}

	private void bindToggle(final int index) {
		enableToggles[index]
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// refreshViews' setChecked also fires this listener when the state
						// changes, which keeps the on/off labels in step with loaded flags.
						if (isChecked == true) {
							alertOnViews[index].setVisibility(View.VISIBLE);
							alertOffViews[index].setVisibility(View.INVISIBLE);
							enabledFlags[index] = "1";
						} else {
							alertOnViews[index].setVisibility(View.INVISIBLE);
							alertOffViews[index].setVisibility(View.VISIBLE);
							enabledFlags[index] = "0";
						}
					}

				});
		if (setType == 1) {
			// Returning true consumes every touch, so the toggle cannot be flipped by hand; a
			// press instead opens the editor for this slot, as tapping its time would.
			enableToggles[index].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						onClick(timeViews[index]);
					}
					return true;
				}

			});
		}
	}

	/**
	 * week is seven '0'/'1' chars starting Sunday; any other length shows only the no-repeat text.
	 */
	private void showWeekdays(TextView repeatLabel, String week) {
		String result = "";

		if (week != null && week.length() == 7) {
			if (week.charAt(0) == '1')
				result += getResources().getString(R.string.sunday) + " ";
			if (week.charAt(1) == '1')
				result += getResources().getString(R.string.monday) + " ";
			if (week.charAt(2) == '1')
				result += getResources().getString(R.string.tuesday) + " ";
			if (week.charAt(3) == '1')
				result += getResources().getString(R.string.wednesday) + " ";
			if (week.charAt(4) == '1')
				result += getResources().getString(R.string.thursday) + " ";
			if (week.charAt(5) == '1')
				result += getResources().getString(R.string.friday) + " ";
			// Saturday gets no trailing space, while the other days do.
			if (week.charAt(6) == '1')
				result += getResources().getString(R.string.saturday);
		}

		repeatLabel.setText(result.length() > 0 ? result : getResources().getString(R.string.noRepeat));
	}

	private void refreshViews() {
		for (int i = 0; i < 3; i++) {
			timeViews[i].setText(times[i]);
			// The flag must be numeric or parseInt throws; any number other than 1 shows the
			// toggle off.
			enableToggles[i].setChecked(Integer.parseInt(enabledFlags[i]) == 1);
			// A type other than "1", "2" or "3" leaves the label's previous text in place.
			if (types[i].equals("3"))// By week
			{
				showWeekdays(repeatLabels[i], weekdays[i]);
			} else if (types[i].equals("2")) // by day
			{
				repeatLabels[i].setText(R.string.toModeClock);
			} else if (types[i].equals("1")) {
				repeatLabels[i].setText(R.string.oneTimeClock);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a press, hides the keyboard when an EditText has focus and the touch lands outside
		// it, then dispatches normally. Other actions go to the window first and fall back to
		// onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutside(v, event)) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (manager != null) {
					// v is non-null here, because isTouchOutside returns true only for an
					// EditText.
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(event);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	/**
	 * Compares the EditText's window position with the touch point using strict bounds, so a touch
	 * exactly on an edge counts as outside.
	 */
	public boolean isTouchOutside(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top
					&& event.getY() < bottom) {
				// 点击的是输入框区域，保留点击的监听事件
				return false;
			} else {
				// 只要点击到了EditText以外的区域都要返回true，以便于执行隐藏方法
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is the slot index 0 to 2 from onClick. A cancelled edit leaves the slot
		// unchanged, but the views are refreshed either way. Extras absent from the result become
		// null, and the path is never updated.
		if (resultCode == RESULT_OK) {
			this.types[requestCode] = data.getStringExtra("type");
			this.times[requestCode] = data.getStringExtra("time");
			this.weekdays[requestCode] = data.getStringExtra("week");
			this.alerts[requestCode] = data.getStringExtra("alert");
			this.enabledFlags[requestCode] = data.getStringExtra("enable");
		}

		refreshViews();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		if (id == R.id.btnReturn) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (id == R.id.btnSubmit) {
			returnResult();
		} else if (id == R.id.clock1) {
			intent = new Intent(this, ClockEdit.class);
			// The "index" extra is one-based (1 to 3), while the request code and array slot are
			// zero-based.
			intent.putExtra("index", 1);
			intent.putExtra("type", types[0]);
			intent.putExtra("time", times[0]);
			intent.putExtra("week", weekdays[0]);
			intent.putExtra("alert", alerts[0]);
			intent.putExtra("enable", enabledFlags[0]);
			intent.putExtra("path", paths[0]);
			intent.putExtra("setType", setType);
			startActivityForResult(intent, 0);
		} else if (id == R.id.clock2) {
			intent = new Intent(this, ClockEdit.class);
			intent.putExtra("index", 2);
			intent.putExtra("type", types[1]);
			intent.putExtra("time", times[1]);
			intent.putExtra("week", weekdays[1]);
			intent.putExtra("alert", alerts[1]);
			intent.putExtra("enable", enabledFlags[1]);
			intent.putExtra("path", paths[1]);
			intent.putExtra("setType", setType);
			startActivityForResult(intent, 1);
		} else if (id == R.id.clock3) {
			intent = new Intent(this, ClockEdit.class);
			intent.putExtra("index", 3);
			intent.putExtra("type", types[2]);
			intent.putExtra("time", times[2]);
			intent.putExtra("week", weekdays[2]);
			intent.putExtra("alert", alerts[2]);
			intent.putExtra("enable", enabledFlags[2]);
			intent.putExtra("path", paths[2]);
			intent.putExtra("setType", setType);
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_list);
		// Login type 0 looks up the model from the cached device list by the selected id. If there
		// is no list or no match, model stays 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {

			// Calls getArrayData on each pass. A device entry that fails to parse is skipped, and
			// the search goes on.
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					JSONObject device = Application.getArrayData()
							.getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						model = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppConfig.getInstance(this).getSelectedDeviceModel();
		}

		TextView modelView = (TextView) findViewById(R.id.textModel);
		// Without the extra, type is 1 and the S6 title is shown. With type 2, model 174 shows the
		// A8 title and any other model shows A5; models 166 and 174 also set setType to 1.
		int type = getIntent().getIntExtra("type", 1);
		if (type == 2) {
			if (model != 174) {
				modelView.setText(R.string.A5_set);
			} else {
				modelView.setText(R.string.A8_set);
			}
			if (model == 166 || model == 174) {
				setType = 1;
			}
		} else {
			modelView.setText(R.string.S6_clock_set);
		}

		confirmButton = (Button) findViewById(R.id.btnSubmit);

		timeViews[0] = (TextView) findViewById(R.id.clock1);
		timeViews[1] = (TextView) findViewById(R.id.clock2);
		timeViews[2] = (TextView) findViewById(R.id.clock3);

		alertOnViews[0] = (TextView) findViewById(R.id.alertOnLabel1);
		alertOffViews[0] = (TextView) findViewById(R.id.alertOffLabel1);

		alertOnViews[1] = (TextView) findViewById(R.id.alertOnLabel2);
		alertOffViews[1] = (TextView) findViewById(R.id.alertOffLabel2);

		alertOnViews[2] = (TextView) findViewById(R.id.alertOnLabel3);
		alertOffViews[2] = (TextView) findViewById(R.id.alertOffLabel3);

		repeatLabels[0] = (TextView) findViewById(R.id.repeatLabel1);
		repeatLabels[1] = (TextView) findViewById(R.id.repeatLabel2);
		repeatLabels[2] = (TextView) findViewById(R.id.repeatLabel3);

		enableToggles[0] = (ToggleButton) findViewById(R.id.clockToggle1);
		enableToggles[1] = (ToggleButton) findViewById(R.id.clockToggle2);
		enableToggles[2] = (ToggleButton) findViewById(R.id.clockToggle3);

		// Must run after setType is decided, since bindToggle checks it once when binding.
		bindToggle(0);
		bindToggle(1);
		bindToggle(2);

		this.findViewById(R.id.btnReturn).setOnClickListener(this);
		this.confirmButton.setOnClickListener(this);

		timeViews[0].setOnClickListener(this);
		timeViews[1].setOnClickListener(this);
		timeViews[2].setOnClickListener(this);
		if (setType == 1) {
			confirmButton.setVisibility(View.GONE);
		}
		// Runs last, because refreshViews needs the views found and the toggle listeners bound to
		// sync the on/off labels.
		loadClocks();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
