/*
 * Shows a one-week calendar strip for the selected device, loads that day's health records from a
 * web service into a chart fragment, and sends a heart-rate sampling interval command. The
 * constructor works out which week of the month holds today. normalizeWeek then moves displayYear,
 * displayMonth and currentWeek across month edges whenever paging leaves a month, and each page
 * builds a fresh GridView and CalendarAdapter inside the ViewFlipper. Every web request reports to
 * onResponse, which branches on the action code: 0 for health data, 1 for sending the command, 2
 * for polling its result and 100 for device settings. The command path runs through sendCommand,
 * requestHandler, resultHandler and a 50-second timer, which share commandId, requestCount,
 * progressDialog and timeoutTimer.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fw.devicesettings.R;
import com.fw.calendar.CalendarAdapter;
import com.fw.calendar.CalendarHelper;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.WebServiceClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for its own WebServiceClient requests and for the quit and paging
 * buttons, so all server results arrive in the one onResponse below.
 */
public class DataSheet extends FragmentActivity implements WebServiceClient.ResponseListener, View.OnClickListener {

	String selectedDate = null;
	private TextView selectedDayView;// 选中的天
	private ViewFlipper calendarFlipper = null;
	private GridView calendarGrid=null;// 日历面板
	private TextView monthText;// 月
	private GestureDetector gestureDetector = null;
	/**
	 * year, month and day hold today's date as parsed in the constructor.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * initialWeek is today's 1-based week row within its own month.
	 */
	private int initialWeek = 0;
	private int monthWeekCount = 0;
	private String dateString = "";// 当前日期
	private int daysInMonth = 0;
	/**
	 * Weekday of the 1st as returned by getWeekdayOfMonth; a value of 7 is treated as zero blanks
	 * wherever it is read.
	 */
	private int leadingBlanks = 0;
	/**
	 * Number of week rows in displayMonth. normalizeWeek compares currentWeek against it and
	 * recomputes it whenever the month changes.
	 */
	private int totalWeeks = 0;
	/**
	 * Written as a side effect by both computeWeekCount and getWeekCount.
	 */
	private int weekNumber = 0;
	private int displayYear;
	private int displayMonth;
	private int displayDay;
	/**
	 * 1-based week row within displayMonth, moved by paging and corrected by normalizeWeek.
	 */
	private int currentWeek;
	private static String TAG = "ZzL";
	private CalendarAdapter calendarAdapter;// 适配器
	private CalendarHelper calendarHelper = null;
	private boolean leapYear = false;
	/**
	 * Grid position of the selected day. It is passed to each new adapter, so paging keeps the
	 * same column selected.
	 */
	private int selectedIndex = 0;
	/**
	 * "DAY" after tapping a cell and "WEEK" after paging; it is handed to the chart fragment as
	 * DateIndex.
	 */
	private String viewMode;
	private String[] dayLabels = new String[7];// 天的标签
	private static int lastPauseFlag;
	/**
	 * Interval to send with HRTSTART, in seconds; 0 when the spinner is set to its first entry.
	 */
	private int heartRateInterval;
	/**
	 * Number of GetResponse polls made for the current command, starting at 1.
	 */
	private int requestCount;
	/**
	 * Command id parsed from the SendCommandByAPP reply and sent back as CommandID while polling.
	 */
	private int commandId;
	/**
	 * Non-null only while the loading dialog is up; the timeout task reads it to decide whether to
	 * report failure.
	 */
	private Dialog progressDialog;
	Timer timeoutTimer;
	/**
	 * Device's current interval in seconds, read from hrtstart in the settings reply.
	 */
	private int heartRateStart;
	/**
	 * Never reassigned in this class, so each new week grid is inserted at flipper position 1.
	 */
	private int flipIndex = 0;

	/**
	 * 获取当前日期设置为默认显示日期
	 */
	public DataSheet() {
		Date date = new Date();
		// The single-letter pattern gives unpadded parts, so splitting on "-" yields the year,
		// month and day to parse.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		dateString = sdf.format(date);
		year = Integer.parseInt(dateString.split("-")[0]);
		month = Integer.parseInt(dateString.split("-")[1]);
		day = Integer.parseInt(dateString.split("-")[2]);
		displayYear = year;
		displayMonth = month;
		displayDay = day;
		calendarHelper = new CalendarHelper();
		// Must run before computeWeekCount, which reads the daysInMonth and leadingBlanks fields
		// set here.
		loadMonthInfo(year, month);
		monthWeekCount = computeWeekCount();
		totalWeeks = monthWeekCount;
		// A value of 7 from getWeekdayOfMonth counts as no leading blanks, matching the rule in
		// computeWeekCount and getWeekCount. In that case the week is (day - 1) / 7 + 1, so day 7
		// gives week 1 and day 8 week 2.
		if (leadingBlanks == 7) {
			initialWeek = ((day - 1) / 7) + 1;
		} else {
			// With leadingBlanks 3, the first row holds days 1 to 4. Day 11 gives 11 - 4 = 7,
			// which divides evenly, so 7 / 7 + 1 = week 2. Day 12 gives 8 / 7 + 2 = week 3.
			if (day <= 7 - leadingBlanks) {
				initialWeek = 1;
			} else {
				if ((day - (7 - leadingBlanks)) % 7 == 0) {
					initialWeek = (day - (7 - leadingBlanks)) / 7 + 1;
				} else {
					initialWeek = (day - (7 - leadingBlanks)) / 7 + 2;
				}
			}
		}
		currentWeek = initialWeek;
		// If today lies in a last row that does not end on weekday 6, this moves the display to
		// week 1 of the next month, where that row is shown.
		normalizeWeek();
	}

	/**
	 * Builds a new seven-column grid on every call. Touches go to gestureDetector, so it must
	 * exist before the grid receives events; onCreate creates it first.
	 */
	private void createCalendarGrid() {
		LinearLayout.LayoutParams calendarGridParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		calendarGrid=new GridView(this);
		calendarGrid.setNumColumns(7);
		calendarGrid.setGravity(Gravity.CENTER_VERTICAL);
		// A transparent selector leaves all highlighting of the selected day to the adapter.
		calendarGrid.setSelector(new ColorDrawable(0));
		calendarGrid.setVerticalSpacing(1);
		calendarGrid.setHorizontalSpacing(1);
		calendarGrid.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int selectedDay, long id) {
				Log.i(TAG, "day:" + dayLabels[selectedDay]);
				selectedIndex = selectedDay;
				calendarAdapter.setSelectedPosition(selectedIndex);
				calendarAdapter.notifyDataSetChanged();
				viewMode = "DAY";
				// The label pads month and day to two digits, so month 3 and day 5 show as 03 and
				// 05.
				selectedDayView.setText(calendarAdapter.getYearAt(selectedIndex)
						+ "/"
						+ padTwoDigits(calendarAdapter.getMonthAt(selectedIndex))
						+ "/"
						+ padTwoDigits(Integer.valueOf(dayLabels[selectedIndex])));
				// Unlike the label, the date sent to the server is unpadded, in year/month/day
				// form.
				String selectedDate= calendarAdapter.getYearAt(selectedIndex)+"/"+calendarAdapter.getMonthAt(selectedIndex)+"/"+dayLabels[selectedIndex];
				requestHealthData(selectedDate);
			}
		});
		calendarGrid.setLayoutParams(calendarGridParams);
	}

	/**
	 * Builds a non-cancelable dialog holding an animated image and the given message; the caller
	 * must show it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		// 加载布局文件
		View v = LayoutInflater.from(context).inflate(
				R.layout.loading_dailog, null);
		// 获取控件
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView imageView = (ImageView) v.findViewById(R.id.img);
		TextView textView = (TextView) v.findViewById(R.id.tipTextView);
		// 加载动画
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.anim_loading_dialog_progress);
		// 给ImageView设置动画效果
		imageView.startAnimation(animation);
		// 加载提示文字(可在程序中传入参数进行设置)
		textView.setText(msg);
		// 创建自定义样式的Dialog
		Dialog loadingDialog = new Dialog(context,
				R.style.loading_dialog_style);
		// 对话框默认为true(可取消的)按返回键可以取消对话框
		loadingDialog.setCancelable(false);
		// 设置布局
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// 返回创建的Dialog
		return loadingDialog;
	}

	/**
	 * Created with the default constructor while the activity is being built, so it posts to the
	 * main thread. Response callbacks and the timer thread show the dialog through it.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Stores the dialog in the shared field that the timeout task and the dismiss
				// handler check.
				progressDialog = createLoadingDialog(DataSheet.this,
						getResources().getString(R.string.dialog_loading));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					// Clearing the field after dismissing tells the timeout task that the
					// operation has already finished.
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 查询所选日期的健康数据
	private void requestHealthData(String selectedDate) {
		// Action code 0 routes the reply to the health-data branch of onResponse.
		WebServiceClient wsc = new WebServiceClient(this,
				0, true, "GetJiankang");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",
				AppConfig.getInstance(this).getSelectedDevice());
		// The date must be a bare year/month/day string; the time bounds widen it to cover the
		// whole day.
		params.put("StartTime", selectedDate + " 00:00:00");
		params.put("EndTime", selectedDate + " 23:59:59");
		params.put("TimeZones",
				AppConfig.getInstance(this).getTimeZone());
		
		wsc.addListener(this);
		wsc.requestAsync(params);
	}

	private void showPreviousWeek(int flipIndex) {
		// Step order matters. The new grid is built, the week moves back and is normalized, the
		// adapter is rebuilt for the resulting month, and the grid is added after the current
		// child. With two children, showPrevious wraps from index 0 to the new grid at index 1,
		// and removing index 0 leaves a single grid.
		createCalendarGrid();
		// 上一周
		currentWeek--;
		normalizeWeek();
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, currentWeek, totalWeeks,
				selectedIndex, currentWeek == 1);
		dayLabels = calendarAdapter.getDayNumbers();
		calendarGrid.setAdapter(calendarAdapter);
		calendarFlipper.addView(calendarGrid, flipIndex + 1);
		calendarAdapter.setSelectedPosition(selectedIndex);
		calendarFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.previous_week_in));
		calendarFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.previous_week_out));
		calendarFlipper.showPrevious();
		calendarFlipper.removeViewAt(0);
		refreshDateLabels();
		// Requests data for the same column in the newly shown week.
		String selectedDate= calendarAdapter.getYearAt(selectedIndex)+"/"+calendarAdapter.getMonthAt(selectedIndex)+"/"+dayLabels[selectedIndex];
		requestHealthData(selectedDate);
	}

	private void showNextWeek(int flipIndex) {
		// Mirrors showPreviousWeek, but increments the week and uses showNext, which moves from
		// index 0 to the new grid at index 1.
		createCalendarGrid();
		// 后一周
		currentWeek++;
		normalizeWeek();
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, currentWeek, totalWeeks,
				selectedIndex, currentWeek == 1);
		dayLabels = calendarAdapter.getDayNumbers();
		calendarGrid.setAdapter(calendarAdapter);
		calendarFlipper.addView(calendarGrid, flipIndex + 1);
		calendarAdapter.setSelectedPosition(selectedIndex);
		calendarFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.next_week_in));
		calendarFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.next_week_out));
		calendarFlipper.showNext();
		calendarFlipper.removeViewAt(0);
		refreshDateLabels();
		String selectedDate= calendarAdapter.getYearAt(selectedIndex)+"/"+calendarAdapter.getMonthAt(selectedIndex)+"/"+dayLabels[selectedIndex];
		requestHealthData(selectedDate);
	}

	
	private void requestDeviceSettings() {
		// Action code 100 routes the reply to the branch that reads hrtstart into heartRateStart.
		WebServiceClient wsc = new WebServiceClient(this,
				100, (String) getResources().getText(
						R.string.msg_loading_device_settings),
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",
				AppConfig.getInstance(this).getSelectedDevice());
		wsc.addListener(this);
		wsc.requestAsync(params);
	}

	private Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Action code 2 sends the reply to the polling branch of onResponse, which may
				// post to this handler again to poll once more.
				WebServiceClient wsc = new WebServiceClient(
						DataSheet.this, 2, false,
						"GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones",
						AppConfig.getInstance(DataSheet.this).getTimeZone());

				wsc.addListener(DataSheet.this);
				wsc.requestAndNotify(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The requestMode becomes the action code, and the only caller passes 1, so the reply goes to
	 * the send branch of onResponse.
	 */
	private void sendCommand(String command, String extra, int requestMode) {
		WebServiceClient wsc = new WebServiceClient(this,
				requestMode, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID",
				AppConfig.getInstance(this).getSelectedDevice());
		params.put("CommandType", command);
		params.put("Model", 0);
		params.put("Paramter", extra);
		wsc.addListener(this);
		wsc.requestAsync(params);
	}

	/**
	 * A what of 1 means the device confirmed the command; any other value is reported as a
	 * failure. Both cases cancel the timeout timer so it cannot toast a second time.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Dismissal goes through the other handler so the shared progressDialog field is
				// cleared in one place.
				dismissProgressHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(DataSheet.this,
							R.string.msg_updated_heartrate_success, 3000)
							.show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					// Re-reads the device settings so heartRateStart reflects the new interval the
					// next time the dialog opens.
					requestDeviceSettings();
				} else {
					Toast.makeText(DataSheet.this,
							R.string.msg_updated_heartrate_failed, 3000)
							.show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void refreshDateLabels() {
		// Paging puts the view back in week mode, and the selected-day label follows the kept
		// column into the new week.
		viewMode = "WEEK";
		selectedDayView.setText(calendarAdapter.getYearAt(selectedIndex)
				+ "/"
				+ padTwoDigits(calendarAdapter.getMonthAt(selectedIndex))
				+ "/"
				+ padTwoDigits(Integer.valueOf(dayLabels[selectedIndex])));
		// The month label comes from position 3, the middle of the seven columns.
		monthText.setText(calendarAdapter.getYearAt(3) + "/"
				+ padTwoDigits(calendarAdapter.getMonthAt(3)));
	}

	/**
	 * Pads to two digits, so 5 gives "05" and 12 stays "12".
	 */
	private String padTwoDigits(int value) {
		if (value < 10) {
			return "0" + value;
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * daysInMonth holds the number of days in the month, and leadingBlanks holds the weekday of
	 * the 1st. Both feed computeWeekCount.
	 */
	public void loadMonthInfo(int year, int month) {
		// The leap-year flag is needed first, because the day count for February depends on it.
		leapYear = calendarHelper.isLeapYear(year);
		daysInMonth = calendarHelper.getDaysOfMonth(leapYear, month);
		leadingBlanks = calendarHelper.getWeekdayOfMonth(year, month);
	}

	/**
	 * Keeps currentWeek inside displayMonth. Past the last row, or on a last row that is shared
	 * with the next month, it moves to week 1 of the next month. Before week 1 it moves to the
	 * previous month. December wraps to January of the next year, and January wraps back to
	 * December.
	 */
	public void normalizeWeek() {
		if (currentWeek > totalWeeks) {
			if (displayMonth + 1 <= 12) {
				displayMonth++;
			} else {
				displayMonth = 1;
				displayYear++;
			}
			currentWeek = 1;
			// totalWeeks must be recomputed for the new month before the next bound check.
			totalWeeks = getWeekCount(displayYear, displayMonth);
		} else if (currentWeek == totalWeeks) {
			if (lastWeekday(displayYear, displayMonth) != 6) {
				if (displayMonth + 1 <= 12) {
					displayMonth++;
				} else {
					displayMonth = 1;
					displayYear++;
				}
				currentWeek = 1;
				totalWeeks = getWeekCount(displayYear, displayMonth);
			}
		} else if (currentWeek < 1) {
			if (displayMonth - 1 >= 1) {
				displayMonth--;
			} else {
				displayMonth = 12;
				displayYear--;
			}
			totalWeeks = getWeekCount(displayYear, displayMonth);
			// Going back lands on the second-to-last week when the last row is split (it is shown
			// as week 1 of the following month), otherwise on the last week.
			currentWeek = lastWeekday(displayYear, displayMonth) == 6 ? totalWeeks : totalWeeks - 1;
		}
	}

	/**
	 * Weekday of the month's last day. A result of 6 is the case normalizeWeek treats as a full
	 * last row.
	 */
	public int lastWeekday(int yr, int m) {
		return calendarHelper.getWeekdayOfLastDay(yr, m, calendarHelper.getDaysOfMonth(
				calendarHelper.isLeapYear(yr), m));
	}

	/**
	 * Rounds up (daysInMonth + blanks) / 7 using the fields set by loadMonthInfo. For example, 31
	 * days with 5 blanks gives 36, which is 5 full rows plus 1, so 6 rows.
	 */
	public int computeWeekCount() {
		int blanks = leadingBlanks;
		if (blanks == 7) {
			blanks = 0;
		}
		if ((daysInMonth + blanks) % 7 == 0) {
			weekNumber = (daysInMonth + blanks) / 7;
		} else {
			weekNumber = (daysInMonth + blanks) / 7 + 1;
		}
		return weekNumber;
	}

	/**
	 * Same calculation as computeWeekCount, but for any year and month, and without touching
	 * daysInMonth or leadingBlanks. A 28-day month with no blanks gives exactly 4 rows.
	 */
	public int getWeekCount(int year, int month) {
		int totalDays = 0;
		int blanks = getLeadingBlanks(year, month);
		if (blanks == 7) {
			blanks = 0;
		}
		totalDays = blanks
				+ calendarHelper.getDaysOfMonth(calendarHelper.isLeapYear(year), month);
		if (totalDays % 7 == 0) {
			weekNumber = totalDays / 7;
		} else {
			weekNumber = totalDays / 7 + 1;
		}
		return weekNumber;
	}

	public int getLeadingBlanks(int year, int month) {
		return calendarHelper.getWeekdayOfMonth(year, month);
	}
	@Override
	public void onResponse(String method, int action, String response) {
		try {

			// Action 0 is a health-data reply. State 0 with records shows the chart; an empty
			// array or state 2002 hides the chart container.
			if (action == 0) {
				JSONObject jsonObject = new JSONObject(response);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("arr");
					if (jsonArray.length() == 0) {
						findViewById(R.id.healthFragment)
								.setVisibility(View.INVISIBLE);
						Toast.makeText(this,
								R.string.msg_no_heartrate, 3000).show();
					} else {
						
						Fragment chartFragment = new RecordChartFragment();
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						Bundle bundle = new Bundle();
						// The whole raw reply goes to the fragment, which does its own parsing.
						bundle.putString("Result", response);
						bundle.putString("DateIndex", viewMode);
						chartFragment.setArguments(bundle);
						
						findViewById(R.id.healthFragment)
								.setVisibility(View.VISIBLE);
						transaction.replace(R.id.healthFragment,
								chartFragment);
						transaction.commit();
					}
				} else if (state == 2002) {
					findViewById(R.id.healthFragment)
							.setVisibility(View.INVISIBLE);
				}
			} else if (action == 1) {
				// Action 1 is the reply to sending the command. The codes -1 to -5 each map to an
				// error toast; any other reply is parsed as the command id to poll.
				if (response.equals("-1")) {
					Toast.makeText(this,
							R.string.msg_updated_failed, 3000).show();
				} else if (response.equals("-2")) {
					Toast.makeText(this,
							R.string.msg_updated_heartrate_failed_limit, 3000)
							.show();
				} else if (response.equals("-3")) {
					Toast.makeText(this,
							R.string.msg_time_out, 3000).show();
				} else if (response.equals("-4")) {
					Toast.makeText(this,
							R.string.msg_nonsupport_service, 3000).show();
				} else if(response.equals("-5")){
					Toast.makeText(this,
							R.string.msg_time_out_offline_device, 3000).show();
				}else {
					// Any earlier timer is cancelled before the new one is created, so only one
					// timeout is pending per command.
					showProgressHandler.sendEmptyMessage(0);
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					timeoutTimer = new Timer();
					// The 50-second limit covers the whole polling process. The task runs on the
					// Timer thread, which needs Looper.prepare before a Toast can be shown.
					// Looper.loop then keeps that thread open until it quits, once the toast
					// has had its time.
					timeoutTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							Looper.prepare();
							if (progressDialog != null) {
								Toast.makeText(
										DataSheet.this,
										R.string.msg_updated_heartrate_failed,
										3000).show();
								dismissProgressHandler.sendEmptyMessage(0);
							}
							timeoutTimer = null;
							ToastLooper.loopWhileToastShows();
						}
					}, 50 * 1000);
					// The first poll counts as 1, so the retry check below allows three
					// GetResponse requests in all.
					requestCount = 1;
					commandId = Integer.parseInt(response);
					requestHandler.sendEmptyMessage(0);
				}
			} else if (action == 2) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int state = jsonObject.getInt("state");
					if (state == 0) {
						// An isResponse of 0 means the device has not answered yet. The code waits
						// 5 seconds and polls again while requestCount is below 3; after the third
						// unanswered poll it reports failure through resultHandler.
						if (jsonObject.getInt("isResponse") == 0) {
							if (requestCount < 3) {
								requestCount++;
								try {
									Thread.sleep(5 * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								requestHandler.sendEmptyMessage(0);
							} else {
								resultHandler.sendEmptyMessage(0);
							}
						} else {
							resultHandler.sendEmptyMessage(1);
						}
					} else if(state == 2002){
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this,
								R.string.msg_no_heartrate, 3000).show();
					}else {
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						Toast.makeText(this,
								R.string.getdataerror, 3000).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (action == 100) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int state = jsonObject.getInt("state");
					if (state == 0) {
						String hrtStart = jsonObject.getString("hrtstart");
						// An empty hrtstart leaves the previous heartRateStart unchanged.
						if (hrtStart.length() > 0) {
							heartRateStart = Integer.parseInt(hrtStart);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.btnQuit:
			finish();
			break;
		
		// The prevMonth and nextMonth buttons page by one week, the same as a swipe.
		case R.id.prevMonth:
			showPreviousWeek(flipIndex);
			break;
		case R.id.nextMonth:
			showNextWeek(flipIndex);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_sheet);
		// Device model 166 relabels the four menu entries; every other model hides that row and
		// its divider.
		if (AppConfig.getInstance(this)
				.getSelectedDeviceModel() == 166){

			((TextView) findViewById(R.id.menuFall1)).setText(R.string.lowPowerAlarm);
			((TextView) findViewById(R.id.menuFall2)).setText(R.string.menuGPRS);
			((TextView) findViewById(R.id.menuFall3)).setText(R.string.menuServer);
			((TextView) findViewById(R.id.menuFall4)).setText(R.string.menuSOS);
		}else{
			findViewById(R.id.cmdFallLayout).setVisibility(View.GONE);
			findViewById(R.id.cmdFallDivideLine).setVisibility(View.GONE);
		}
		findViewById(R.id.btnQuit).setOnClickListener(this);
		findViewById(R.id.btnHeartSharing).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						LinearLayout inputLayout = new LinearLayout(
								DataSheet.this);
						inputLayout.setOrientation(LinearLayout.VERTICAL);
						String[] items = {
								getResources().getString(R.string.menuClose),
								getResources().getString(R.string.menuOpen) };
						final Spinner modeSpinner = new Spinner(DataSheet.this);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								DataSheet.this,
								R.layout.spinner_locate_interval_item, items);
						modeSpinner.setAdapter(adapter);

						// 定义文本框用于输入
						final EditText intervalEdit = new EditText(DataSheet.this);
						intervalEdit.setHint(R.string.remidnerSetInterval);
						intervalEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
						inputLayout.addView(modeSpinner);
						inputLayout.addView(intervalEdit);
						// heartRateStart is in seconds and the edit box takes minutes, so 600
						// pre-fills 10. A non-zero value preselects the second spinner entry.
						if(heartRateStart != 0){
							modeSpinner.setSelection(1);
							intervalEdit.setEnabled(true);
							intervalEdit.setText(String.valueOf(heartRateStart/60));
						}else{
							modeSpinner.setSelection(0);
							intervalEdit.setEnabled(false);
						}
						modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									public void onItemSelected(
											AdapterView<?> parent, View itemView,
											int position, long id) {
										// Position 0 disables the interval box and position 1
										// enables it, matching how the confirm button reads the
										// spinner.
										switch (position) {
										case 0:
											intervalEdit.setEnabled(false);
											break;
										case 1:
											intervalEdit.setEnabled(true);
											break;
										default:
											break;
										}
									}

									public void onNothingSelected(
											AdapterView<?> parent) {

									}
								});

						AlertDialog.Builder builder = new AlertDialog.Builder(
								DataSheet.this,
								AlertDialog.THEME_HOLO_LIGHT)
								.setTitle(R.string.menuHeartrateSharing)
								.setView(inputLayout)
								.setNegativeButton(
										getString(R.string.buttonCancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										})

								.setPositiveButton(
										getString(R.string.buttonConfirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												String period = "";
												if (modeSpinner
														.getSelectedItemPosition() == 0) {
													// Position 0 copies the spinner index, so the
													// interval sent is 0.
													heartRateInterval = modeSpinner
															.getSelectedItemPosition();
												} else {
													if (intervalEdit.getText()
															.toString()
															.length() <= 0) {
														// An empty entry reopens the dialog by clicking the
														// button again and returns without sending anything.
														findViewById(
																R.id.btnHeartSharing)
																.performClick();
														return;
													}
													period = intervalEdit.getText()
															.toString();
													// The input is in minutes and sent in seconds. The
													// allowed range is 5 minutes to 12 hours, 300 to
													// 43200 seconds, so an input of 10 sends 600. Values
													// that do not fit in an int count as out of range.
													try {
														heartRateInterval = Integer
																.parseInt(period) * 60;
													} catch (NumberFormatException e) {
														heartRateInterval = 0;
													}
													if (heartRateInterval < 5 * 60
															|| heartRateInterval > 12 * 60 * 60) {

														// An out-of-range value reopens the dialog the same
														// way and sends nothing.
														findViewById(
																R.id.btnHeartSharing)
																.performClick();
														return;
													}
												}
												// Action mode 1 sends the reply to the send branch
												// of onResponse, which starts the timeout and
												// polling.
												sendCommand("HRTSTART",
														String.valueOf(
																heartRateInterval), 1);
											}
										});
						builder.create();
						builder.show();
					}
				});
		
		monthText = (TextView) findViewById(R.id.txvMonth);
		selectedDayView = (TextView) findViewById(R.id.txvWeek);
		gestureDetector = new GestureDetector(
				new android.view.GestureDetector.OnGestureListener() {
					public boolean onDown(MotionEvent e) {
						return false;
					}

					public void onShowPress(MotionEvent e) {

					}

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					public void onLongPress(MotionEvent e) {

					}

					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A horizontal fling of more than 80 pixels pages the view: a swipe to the
						// left shows the next week, and a swipe to the right shows the previous
						// one.
						if (e1.getX() - e2.getX() > 80) {
							showNextWeek(flipIndex);
							return true;
						} else if (e1.getX() - e2.getX() < -80) {
							showPreviousWeek(flipIndex);
							return true;
						}
						return false;
					}
				});
		
		findViewById(R.id.prevMonth).setOnClickListener(this);
		findViewById(R.id.nextMonth).setOnClickListener(this);
		calendarFlipper = (ViewFlipper) findViewById(R.id.calendar_flipper);
		// The first adapter uses the week found by the constructor, with selectedIndex still 0.
		calendarAdapter = new CalendarAdapter(this, getResources(),
				displayYear, displayMonth, currentWeek, totalWeeks,
				selectedIndex, currentWeek == 1);
		createCalendarGrid();
		dayLabels = calendarAdapter.getDayNumbers();
		calendarGrid.setAdapter(calendarAdapter);
		// The selection moves to today's cell only after the adapter exists, and refreshDateLabels
		// below reads it.
		selectedIndex = calendarAdapter.getTodayPosition();
		calendarGrid.setSelection(selectedIndex);
		calendarFlipper.addView(calendarGrid, 0);
		refreshDateLabels();
		Date date = new Date();
		// The first request uses a zero-padded date, while later requests from taps and paging use
		// unpadded parts.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// Both requests are asynchronous. The settings reply fills heartRateStart, and the health
		// reply fills the chart.
		requestDeviceSettings();
		requestHealthData(sdf.format(date));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the grid also go to the gesture detector, so swipes anywhere on the
		// screen page the weeks.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		lastPauseFlag = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops a pending timeout task from running after the activity is
		// destroyed.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
}
