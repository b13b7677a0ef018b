/*
 * Shows and edits a device's step settings. On create it calls GetDeviceSetInfo to fill the Buju
 * and Tizhong fields, the three walk-time slots and the pedo checkbox, and on leaving it calls
 * UpdateStep if either field changed. Toggling the checkbox or confirming the walk-time dialog
 * sends a command through SendCommandByAPP. A returned command id starts a loading dialog, a
 * 50-second timeout timer and up to three GetResponse polls. Every request reports back to
 * onResponse keyed by typeId, UI work goes through Handler fields, and deviceModel decides which
 * command and which views apply.
 */
package com.fw.abl.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StepNewSetting extends Activity implements WebServiceClient.ResponseListener,
		android.view.View.OnClickListener {

	/**
	 * Shows only the first walk-time slot, as start-end.
	 */
	private TextView timeView;// 活动时段
	/**
	 * Loaded from and sent as Buju.
	 */
	private EditText strideEdit;// 步数
	private EditText weightEdit;// 体重
	private CheckBox pedoCheck;// 运动、锻炼
	/**
	 * Set in onCreate. 169 switches the pedo and WALKTIME logic, 163 hides the walk-time row, and
	 * 0 is left when no cached device matched.
	 */
	private int deviceModel;// 设备型号
	/**
	 * Raw pedo value from the last GetDeviceSetInfo. "1" checks the box on models other than 169.
	 */
	String pedoValue;
	Dialog walkDialog;
	SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm");
	private Dialog loadingDialog;
	/**
	 * Counts GetResponse polls for the current command. It is reset to 1 when a command id
	 * arrives, and the third unanswered poll ends polling.
	 */
	private int requestCount;// 指令请求次数
	/**
	 * Id returned by SendCommandByAPP, sent as CommandID when polling.
	 */
	private int commandId;// 指令id
	/**
	 * These four constants are passed to WebServiceClient and come back as typeId, which
	 * onResponse routes on.
	 */
	private final int getDeviceSetInfoType = 0;// 获取设备设置信息
	private final int updateStepType = 1;// 更新多功能表设置
	private final int sendCommandType = 2;// 发送指令
	private final int getResponseType = 3;// 查询指令响应
	/**
	 * Fires the 50 s timeout for a sent command. It is cancelled when a result arrives, replaced
	 * when a new command is sent, and nulled by its own task.
	 */
	Timer timeoutTimer;
	/**
	 * Lets only the first successful GetDeviceSetInfo fill the two fields, so the re-fetch after a
	 * command succeeds does not overwrite what the user typed.
	 */
	boolean firstLoad = true;
	/**
	 * Values as loaded. On exit they are compared with the fields to decide whether to call
	 * UpdateStep.
	 */
	String weight = "";
	String stride = "";
	/**
	 * Walk-time slots as "HH:mm-HH:mm". On model 169 all three at zero is also how the pedo switch
	 * reads as off.
	 */
	String slot1 = "00:00-00:00";
	String slot2 = "00:00-00:00";
	String slot3 = "00:00-00:00";

	/**
	 * 获取设备设置信息
	 */
	private void requestDeviceSetInfo() {

		WebServiceClient ws = new WebServiceClient(this,
				getDeviceSetInfoType, true, "GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",
				AppConfig.getInstance(StepNewSetting.this).getSelectedDevice());
		ws.addListener(StepNewSetting.this);
		// Async. The reply comes back to onResponse as getDeviceSetInfoType.
		ws.requestAsync(params);
	}

	/**
	 * 保存多功能表设置
	 */
	private void saveStep() {
		WebServiceClient ws = new WebServiceClient(this, updateStepType, true,
				"UpdateStep");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",
				AppConfig.getInstance(StepNewSetting.this).getSelectedDevice());
		// Field text is sent as typed, so an empty field goes as an empty string.
		params.put("Tizhong", weightEdit.getText().toString());
		params.put("Buju", strideEdit.getText().toString());
		ws.addListener(StepNewSetting.this);
		ws.requestAsync(params);
	}

	/**
	 * Routes each reply by typeId. A JSONException is printed and ends that branch, so views set
	 * before the failing key keep their new text and later ones are untouched.
	 */
	@Override
	public void onResponse(String type, int typeId, String content) {
		try {
			if (typeId == getDeviceSetInfoType) {
				JSONObject json = new JSONObject(content);
				// Only state 0 updates anything. Other states are ignored.
				int state = json.getInt("state");
				if (state == 0) {
					if (firstLoad) {
						stride = json.getString("buju");
						weight = json.getString("tizhong");
						strideEdit.setText(stride);// 步数
						weightEdit.setText(weight);// 体重
						firstLoad = false;
					}
					pedoValue = json.getString("pedo");
					String walkTime = json.getString("jbqTime");
					// Expects exactly three comma-separated slots, e.g.
					// "08:00-09:00,12:00-13:00,18:00-19:00" makes slot1 "08:00-09:00". Any other
					// count keeps the old slots and label.
					String[] walkRanges = walkTime.split(",");
					if (walkRanges.length == 3) {
						slot1 = walkRanges[0];
						slot2 = walkRanges[1];
						slot3 = walkRanges[2];
						timeView.setText(walkRanges[0]);
					}
					// For model 169 the pedo flag is not read. The box is checked when the slot
					// string differs from all zeros.
					if (deviceModel != 169) {
						pedoCheck.setChecked(pedoValue.equals("1"));
					} else {
						pedoCheck.setChecked(!json.getString("jbqTime").equals(
								"00:00-00:00,00:00-00:00,00:00-00:00"));
					}
				}
			} else if (typeId == updateStepType) {
				if (content.equals("1")) {

				}
			} else if (typeId == sendCommandType) {
				// Codes -1 to -5 are refusals, each shown with its own message. Any other content
				// is taken as the new command id.
				if (content.equals("-1")) {
					Toast.makeText(this, R.string.gps_device_not_exist, 3000)
							.show();
				} else if (content.equals("-2")) {
					Toast.makeText(this, R.string.device_offline,
							3000).show();
				} else if (content.equals("-3")) {
					Toast.makeText(this, R.string.sensor_data_prompt, 3000)
							.show();
				} else if (content.equals("-4")) {
					Toast.makeText(this, R.string.sensor_not_open_prompt, 3000)
							.show();
				} else if (content.equals("-5")) {
					Toast.makeText(this, R.string.offline_setting, 3000).show();
				} else {
					Toast.makeText(this, R.string.gps_command_already_send,
							3000).show();
					// Shown through the UI-thread handler. The timeout task and resultHandler hide
					// it through hideLoadingHandler.
					showLoadingHandler.sendEmptyMessage(0);
					// Drops the timer of an earlier command, so only the newest command can time
					// out.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					timeoutTimer = new Timer();
					timeoutTimer.schedule(new TimerTask() {
						public void run() {
							// The timer thread has no Looper, and Toast needs one. Looper.loop
							// returns when the looper quits, once the toast has had its time.
							Looper.prepare();
							// A null dialog means a result already hid it, so the timeout toast is
							// skipped.
							if (loadingDialog != null) {
								Toast.makeText(StepNewSetting.this,
										R.string.sensor_timeout_prompt, 3000)
										.show();
								hideLoadingHandler.sendEmptyMessage(0);
							}
							// Clearing the field makes later cancel steps skip this finished
							// timer.
							timeoutTimer = null;
							ToastLooper.loopWhileToastShows();
						}
					}, 50000);
					// Polling starts at count 1 and makes at most three GetResponse calls before
					// reporting a timeout.
					requestCount = 1;
					commandId = Integer.parseInt(content);
					queryResponseHandler.sendEmptyMessage(0);
				}
			} else if (typeId == getResponseType) {
				JSONObject json = new JSONObject(content);
				int state = json.getInt("state");
				if (state == 0) {
					int status = json.getInt("isResponse");
					// isResponse 0 means the device has not answered yet.
					if (status == 0) {
						if (requestCount < 3) {
							try {
								// Waits 5 s between polls, so three polls spend about 10 s
								// waiting, well inside the 50 s timer.
								Thread.sleep(5000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestCount++;
							queryResponseHandler.sendEmptyMessage(0);
						} else {
							// what 0 reports a timeout and what 1 reports success.
							resultHandler.sendEmptyMessage(0);
						}
					} else {
						resultHandler.sendEmptyMessage(1);
					}
				} else if (state == 2002) {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideLoadingHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.please_send_command, 3000)
							.show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					hideLoadingHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.operation_failed, 3000)
							.show();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Handlers are created with the activity, so they run on its main thread. Replies and the
	 * timer task post here for dialog work.
	 */
	private Handler showLoadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Sets the field that hideLoadingHandler and the timeout task test for null.
				loadingDialog = createLoadingDialog(StepNewSetting.this,
						getResources().getString(R.string.loading));
				loadingDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler hideLoadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					// Null marks that no command wait is in progress.
					loadingDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each message sends one GetResponse for commandId with the user's time zone, and the reply
	 * returns as getResponseType.
	 */
	private Handler queryResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebServiceClient ws = new WebServiceClient(StepNewSetting.this,
						getResponseType, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones",
						AppConfig.getInstance(StepNewSetting.this)
								.getTimeZone());
				ws.addListener(StepNewSetting.this);
				ws.requestAndNotify(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Ends a command wait: it hides the dialog and cancels the timer. what 1 shows success and
	 * re-fetches the settings so the checkbox and slots show the device's values, and any other
	 * what shows the timeout message.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				hideLoadingHandler.sendEmptyMessage(0);
				if (msg.what == 1) {
					Toast.makeText(StepNewSetting.this,
							R.string.gps_sensor_sucess, 3000).show();
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					requestDeviceSetInfo();
				} else {
					Toast.makeText(StepNewSetting.this,
							R.string.sensor_timeout_prompt, 3000).show();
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

	/**
	 * button_right leaves the screen, walk_time opens the slot dialog, and pedo_check sends the
	 * new switch state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_right:
			if (stride == null) {
				stride = "";
			}
			if (weight == null) {
				weight = "";
			}
			// UpdateStep runs only when a field differs from its loaded value. The activity
			// finishes either way, without waiting for the reply.
			if (!stride.equals(strideEdit.getText().toString())
					|| !weight.equals(weightEdit.getText().toString())) {
				saveStep();
			}
			finish();
			break;
		case R.id.walk_time:
			showWalkTimeDialog();
			break;
		case R.id.pedo_check:
			// Model 169 switches walking by sending the slots, or all zeros, as WALKTIME. With no
			// slot set nothing is sent and only the box changes. Other models send PEDO 1 or 0.
			if (deviceModel == 169) {
				String command = slot1 + "," + slot2 + "," + slot3;
				if (!command.equals("00:00-00:00,00:00-00:00,00:00-00:00")) {
					sendCommand(
							"WALKTIME",
							pedoCheck.isChecked() ? command
									: "00:00-00:00,00:00-00:00,00:00-00:00");
				}
			} else {
				sendCommand("PEDO", pedoCheck.isChecked() ? "1" : "0");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.step_setting);
		// Login type 0 finds the model by matching the selected device id in the cached device
		// list. If there is no list or no entry matches, deviceModel stays 0.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				JSONObject device;
				try {
					device = Application.getArrayData().getJSONObject(i);
					if (AppConfig.getInstance(this).getSelectedDevice() == device
							.getInt("id")) {
						deviceModel = device.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = AppConfig.getInstance(this).getSelectedDeviceModel();
		}
		findViewById(R.id.button_right).setOnClickListener(this);
		findViewById(R.id.walk_time).setOnClickListener(this);
		findViewById(R.id.pedo_check).setOnClickListener(this);
		// Views are found before requestDeviceSetInfo so its reply has fields to fill.
		timeView = (TextView) findViewById(R.id.time);
		strideEdit = (EditText) findViewById(R.id.step);
		weightEdit = (EditText) findViewById(R.id.weight);
		pedoCheck = (CheckBox) findViewById(R.id.pedo_check);
		requestDeviceSetInfo();
		// The settings request is still made for model 163. Only the walk-time row is hidden.
		if (deviceModel == 163) {
			findViewById(R.id.walk_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds but does not show a dialog with the loading animation and msg. The caller shows it
	 * and dismisses it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v
				.findViewById(R.id.img);
		TextView tipTextView = (TextView) v
				.findViewById(R.id.tipTextView);

		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);

		tipTextView.setText(msg);

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		// Not cancelable, so the back key cannot close it. Only hideLoadingHandler dismisses it
		// here.
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		return loadingDialog;

	}

	/**
	 * Edits the three slots in a dialog. A dialog from an earlier call is cancelled first, so one
	 * is shown at a time.
	 */
	private void showWalkTimeDialog() {
		if (walkDialog != null) {
			walkDialog.cancel();
		}
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_three_item, null);
		walkDialog = new Dialog(this, R.style.dialog);
		walkDialog.setContentView(dialogView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Window dialogWindow = walkDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = ViewGroup.LayoutParams.FILL_PARENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView start1TV = (TextView) dialogView.findViewById(R.id.start1);
		TextView start2TV = (TextView) dialogView.findViewById(R.id.start2);
		TextView start3TV = (TextView) dialogView.findViewById(R.id.start3);
		start1TV.setText(getString(R.string.gps_walk_time) + "1");
		start2TV.setText(getString(R.string.gps_walk_time) + "2");
		start3TV.setText(getString(R.string.gps_walk_time) + "3");
		final Button startButton1 = (Button) dialogView
				.findViewById(R.id.start_button1);
		final Button endButton1 = (Button) dialogView
				.findViewById(R.id.end_button1);
		final Button startButton2 = (Button) dialogView
				.findViewById(R.id.start_button2);
		final Button endButton2 = (Button) dialogView
				.findViewById(R.id.end_button2);
		final Button startButton3 = (Button) dialogView
				.findViewById(R.id.start_button3);
		final Button endButton3 = (Button) dialogView
				.findViewById(R.id.end_button3);

		// Each slot is split on "-", e.g. "08:00-09:00" gives start 08:00 and end 09:00.
		if (!TextUtils.isEmpty(slot1)) {
			startButton1.setText(slot1.split("-")[0]);
			endButton1.setText(slot1.split("-")[1]);
		}
		if (!TextUtils.isEmpty(slot2)) {
			startButton2.setText(slot2.split("-")[0]);
			endButton2.setText(slot2.split("-")[1]);
		}
		if (!TextUtils.isEmpty(slot3)) {
			startButton3.setText(slot3.split("-")[0]);
			endButton3.setText(slot3.split("-")[1]);
		}
		// Binding reads each button's text, so it must follow the setText calls above.
		bindTimeButton(startButton1);
		bindTimeButton(endButton1);
		bindTimeButton(startButton2);
		bindTimeButton(endButton2);
		bindTimeButton(startButton3);
		bindTimeButton(endButton3);

		Button buttonOK = (Button) dialogView.findViewById(R.id.button_ok);
		Button buttonCancel = (Button) dialogView.findViewById(R.id.button_no);
		// Checks the slots in order and stops at the first whose start is after its end. Equal
		// times pass: 09:00-08:00 is rejected, 08:00-08:00 accepted.
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Calendar calendarStart = Calendar.getInstance();
					calendarStart.setTime(timeFormat.parse(startButton1
							.getText().toString()));
					Calendar calendarEnd = Calendar.getInstance();
					calendarEnd.setTime(timeFormat.parse(endButton1.getText()
							.toString()));
					// Calendar.compareTo returns 1 only when the start is later than the end.
					if (calendarStart.compareTo(calendarEnd) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.preference_alert_end_time0, Toast.LENGTH_SHORT).show();
						return;
					}
					calendarStart.setTime(timeFormat.parse(startButton2
							.getText().toString()));
					calendarEnd.setTime(timeFormat.parse(endButton2.getText()
							.toString()));
					if (calendarStart.compareTo(calendarEnd) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.preference_alert_end_time0, Toast.LENGTH_SHORT).show();
						return;
					}
					calendarStart.setTime(timeFormat.parse(startButton3
							.getText().toString()));
					calendarEnd.setTime(timeFormat.parse(endButton3.getText()
							.toString()));
					if (calendarStart.compareTo(calendarEnd) == 1) {
						Toast.makeText(StepNewSetting.this,
								R.string.preference_alert_end_time0, Toast.LENGTH_SHORT).show();
						return;
					}
					timeView.setText(startButton1.getText().toString() + "-"
							+ endButton1.getText().toString());
					// Other models send all three slots at once. Model 169 only stores them, and
					// sends them while walking is switched on.
					if (deviceModel != 169) {
						String command = startButton1.getText().toString() + "-"
								+ endButton1.getText().toString() + ","
								+ startButton2.getText().toString() + "-"
								+ endButton2.getText().toString() + ","
								+ startButton3.getText().toString() + "-"
								+ endButton3.getText().toString();
						sendCommand("WALKTIME", command);
					} else {
						slot1 = startButton1.getText().toString() + "-"
								+ endButton1.getText().toString();
						slot2 = startButton2.getText().toString() + "-"
								+ endButton2.getText().toString();
						slot3 = startButton3.getText().toString() + "-"
								+ endButton3.getText().toString();
						if (pedoCheck.isChecked()) {
							String command = slot1 + "," + slot2 + "," + slot3;
							sendCommand("WALKTIME", command);
						}
					}
					// Reached only when all three slots pass. A ParseException leaves the dialog
					// open.
					walkDialog.cancel();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				walkDialog.cancel();
			}
		});
		// Applies the full-width params set on lp above.
		walkDialog.onWindowAttributesChanged(lp);
		walkDialog.setCanceledOnTouchOutside(true);
		walkDialog.show();
	}

	/**
	 * 发送指令
	 */
	private void sendCommand(String command, String parameter) {
		// The reply arrives as sendCommandType, either a negative code or a command id. SN is
		// empty and Model is 0 for every command.
		WebServiceClient ws = new WebServiceClient(StepNewSetting.this,
				sendCommandType, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID",
				AppConfig.getInstance(StepNewSetting.this).getSelectedDevice());
		params.put("CommandType", command);
		params.put("Model", 0);
		params.put("Paramter", parameter);
		ws.addListener(StepNewSetting.this);
		ws.requestAsync(params);
	}

	/**
	 * A button whose text is not HH:mm gets no listener, so its time cannot be picked.
	 */
	private void bindTimeButton(Button button) {
		try {
			Date date = timeFormat.parse(button.getText().toString());
			button.setOnClickListener(new TimeButtonListener(this, date, button));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 监听返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same save-if-changed rule as the right-hand button. Unlike
		// onClick, there is no null guard here, so stride or weight must not be null.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!stride.equals(strideEdit.getText().toString())
					|| !weight.equals(weightEdit.getText().toString())) {
				saveStep();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
