/*
 * Builds the list of setting entries for the selected device's model, shows a dialog for each
 * entry, and turns the confirmed choice into a text command sent to the server. getInstance keeps
 * one manager per device key. Its constructor finds the model, builds the menu and icon map, and
 * starts a GetDeviceSetInfo load whose values are copied into fields that later prefill the
 * dialogs. A confirmed dialog calls sendCommand; with token 1 the returned command id starts a
 * loading dialog, a 50-second timer and up to three GetResponse polls, and a device answer reloads
 * the settings. The Handlers belong to the thread that builds the manager, and the activity field
 * is swapped by each public entry point so dialogs, toasts and requests attach to the calling
 * screen.
 */
package com.fw.devicesettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.abl.activity.Application;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.ToastLooper;
import com.fw.gps.util.SymbolInputFilter;
import com.fw.gps.util.WebServiceClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsManager {
	/**
	 * Serialises creation in getInstance so that two callers missing the map at the same moment do
	 * not both run the constructor, which would start two settings loads for one device.
	 */
	static private Lock instanceLock = new ReentrantLock();
	/**
	 * Only this class can touch the private map, and no method here removes an entry, so each
	 * manager, its cached settings and the last Activity given to it stay reachable for the life
	 * of the process.
	 */
	static private final ConcurrentMap<Integer, DeviceSettingsManager> instances = new ConcurrentHashMap<Integer, DeviceSettingsManager>(); // 设备ID-->DeviceSettingsManager对象
	/**
	 * Ordered string resource ids of the entries for this model. buildMenuItems fills it once from
	 * the constructor and getMenuItemIds hands it out, so the order of the add calls is the order
	 * of the list the caller gets.
	 */
	private List<Integer> menuItemIds; // 菜单条目
	/**
	 * Menu string id to drawable id. Ids with no entry fall back to setting_default in
	 * getIconResId.
	 */
	private Map<Integer, Integer> iconResMap; // 图标id缓存
	/**
	 * Replaced by getInstance, setActivity, sendCommandOnActivity, showSettingDialog and
	 * reloadSettings. A cached manager therefore builds dialogs, toasts and request clients on
	 * whichever screen called it most recently.
	 */
	private Activity activity; // 当前所属的Activity
	/**
	 * Set from the numeric SendCommandByAPP reply for token-1 commands and read by pollResponse; a
	 * newer command overwrites it, so polling follows the latest one.
	 */
	private int commandId; // 命令ID,用于查询响应
	/**
	 * Non-null while a command wait is on screen. hideDialogHandler clears it, and the timeout
	 * task only toasts when it is still set.
	 */
	private Dialog progressDialog;
	/**
	 * Only the key under which getInstance caches this manager; every request in this class
	 * identifies the device through AppConfig's selected device instead.
	 */
	private int deviceKey; // 设备ID
	/**
	 * Shared by showLanguageDialog and showMessageDialog, each of which assigns a new builder
	 * before using it.
	 */
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Kept as fields so the language dialog's confirm listener can read the spinner and zone text
	 * of the dialog built last.
	 */
	private LinearLayout languageLayout;
	private Spinner languageSpinner;
	private EditText lzTextInput;
	/**
	 * Model code read in the constructor and tested by buildMenuItems, loadDeviceSettings and
	 * every branch of showSettingDialog; it stays 0 when no model is found.
	 */
	public int deviceModel; // 设备型号
	/**
	 * Only read in buildMenuItems, where model 160 with the name A18 loses the alarm vibration
	 * entry.
	 */
	private String modelName; // 机型名称
	/**
	 * Count of GetResponse polls for the current command: set to 1 when a command id arrives and
	 * raised before each further poll; polling stops once it reaches 3.
	 */
	private int retryCount; // 重试数

	/**
	 * Timeout guard for the current token-1 command. A new command, a poll result or resultHandler
	 * cancels it, and the task sets it to null after it fires.
	 */
	Timer timeoutTimer;

	/**
	 * Comma-separated numbers from the bmd key. The whitelist dialog splits it into fields and
	 * rebuilds it from them on confirm.
	 */
	private String whiteList; // 白名单
	/**
	 * Loaded from sos1, sos2 and sos3 and overwritten by the family-number and SOS dialogs, which
	 * send all three joined by commas.
	 */
	private String sos1, sos2, sos3; // SOS号码
	public String dhb;
	/**
	 * Four start-end ranges joined by commas, for example 08:00-12:00,-,-,- when only the first
	 * range is set; an unset range is a single dash.
	 */
	private String silenceTime; // 各时间段静音设置
	private String centerPhone; // 中心号码
	public String remind;
	public String drinkRemind; // 喝水提醒
	/**
	 * 0 means measuring is off. The dialog shows and accepts minutes and converts to and from
	 * these seconds.
	 */
	private int hrtStart; // 测心率间隔(秒)
	private String fallDown;
	/**
	 * Holds a language code, a comma, then the time zone text; showLanguageDialog splits it at the
	 * first comma.
	 */
	private String lzValue; // LZ命令参数
	/**
	 * Each Setting field holds the value loaded from the server and preselects the spinner; each
	 * Selection field holds the position last sent. Only loadDeviceSettings updates the Setting
	 * side, after a successful command reload.
	 */
	private int timeFormatSetting = 0;
	private int timeFormatSelection = 0;
	private int dateFormatSetting = 0;
	private int dateFormatSelection = 0;
	private int backlightSetting = 0;
	private int backlightSelection = 0;
	private int profileSetting = 0;
	private int profileSelection = 0;
	public String phbxUrl;
	/**
	 * Loaded from TAKEPILLS1..3 with every comma turned into a dash; empty until a non-empty value
	 * arrives.
	 */
	public String takePills1 = "";
	public String takePills2 = "";
	public String takePills3 = "";
	/**
	 * Rebuilt on every successful load as fifteen dash-prefixed slots from PHBX1..PHBX15.
	 */
	public String phbxAll = "";
	/**
	 * Shared by all eight time fields of the do-not-disturb dialog: a click loads that field's
	 * time into it, and the picker writes the chosen hour and minute back before formatting.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * 24-hour pattern, matching the 24-hour TimePickerDialog and the HH:mm text stored in
	 * silenceTime.
	 */
	SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");

	/**
	 * Switch value loaded from SOSSMS; as a spinner position 0 is the close entry and 1 the open
	 * entry, and the position is sent back unchanged.
	 */
	private int sosSms;

	/**
	 * Low battery switch from LOWBAT, read and sent the same way as sosSms.
	 */
	private int lowBat;

	/**
	 * SMSONOFF switch, position 0 close and 1 open.
	 */
	private int smsOnOff;

	/**
	 * Answer mode from ans: position 0 is press to answer and 1 hands-free automatic answering.
	 */
	private int answerMode;

	/**
	 * Fall alarm level 1 to 8 from LSSET; the spinner shows it at position level minus one.
	 */
	private int lsSetting;

	/**
	 * Read and sent only for model 174. Other models send CLOCK from the spinner and keep no
	 * stored value.
	 */
	private int autoHsw;

	public String phb2;
	public String phb3;

	/**
	 * Both start as empty strings so the equals checks in the energy-saving and vibration dialogs
	 * work before any load; a missing key keeps them empty, which selects position 0.
	 */
	String sleepMode = "";
	String senAlm = "";

	/**
	 * Switch positions from DEVMSGSWITCH and DEVREFUSEPHONESWITCH, 0 close and 1 open.
	 */
	private int devMsgSwitch;
	private int refusePhoneSwitch;

	/**
	 * 60 until the server sends uploadTime. In the dialogs 0, and 60000 for model 174, stand for
	 * the off entry.
	 */
	private int uploadTime = 60; // 定时上传间隔(秒)
	/**
	 * Parsed from workTime except for models 166 and 174, which keep the default 10.
	 */
	private int workTime = 10;
	/**
	 * The default 1 preselects the open entry of the removal alert dialog until the server sends
	 * remove.
	 */
	private int removeMode = 1;

	/**
	 * Inflates the loading layout, starts loading_animation on its image, sets the message text
	 * and wraps dialog_view in a Dialog with the loading_dialog style. The dialog is returned
	 * unshown; the caller shows it and later dismisses it.
	 */
	private static Dialog createLoadingDialog(Context context, String msg) {

		// 得到加载view
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		// 加载布局
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		// The back key cannot close it, so only hideDialogHandler takes it away, after a reply, a
		// poll failure or the timeout.
		loadingDialog.setCancelable(false);// 不可以用"返回键"取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;

	}

	/**
	 * The model lookup has to come first because buildMenuItems reads deviceModel and modelName.
	 * The icon map and the first settings load, started without a progress indicator, follow.
	 */
	public DeviceSettingsManager(Activity activity, final int deviceKey) {
		this.deviceKey = deviceKey;
		this.activity = activity;
		// 获取设备型号
		// With login type 0, the model comes from the cached device array entry whose id matches
		// the selected device. If no entry matches, deviceModel stays 0 and modelName stays null,
		// and buildMenuItems then adds no items.
		if (AppConfig.getInstance(activity).getLoginType() == 0) {
			JSONObject device = null;
			// Linear scan of the cached device array; an entry that fails to parse only logs, and
			// the scan moves on to the next entry.
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					device = Application.getArrayData().getJSONObject(
							i );

					if (AppConfig.getInstance(activity).getSelectedDevice() == device
							.getInt("id")) {
						this.deviceModel = device.getInt("model");
						this.modelName = device.getString("modelName");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Other login types take model code and name straight from the configuration, with no
			// array lookup.
			this.deviceModel = AppConfig.getInstance(activity).getSelectedDeviceModel();
			this.modelName = AppConfig.getInstance(activity).getSelectedDeviceModelName();
		}
		buildMenuItems(); // 初始化菜单
		initIconResMap(); // 初始化菜单图标
		// The load is asynchronous. Until it answers, the dialogs prefill from the field defaults,
		// such as uploadTime 60 and removeMode 1.
		loadDeviceSettings(false);
	}

	/**
	 * Posts SendCommandByAPP for the selected device. The request token comes back with the reply
	 * and picks the follow-up: 1 waits for the device with a loading dialog, a 50-second timer and
	 * GetResponse polling, and 10 only confirms the server took the command. For both tokens a
	 * reply of -1 to -5 maps to its own toast and nothing else happens.
	 */
	private void sendCommand(final String commandType, final String commandParm, int requestToken) {
		WebServiceClient client = new WebServiceClient(activity, requestToken, true, "SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		// SN is sent empty and Model as 0; only DeviceID names the target device.
		params.put("SN", "");
		params.put("DeviceID", AppConfig.getInstance(activity).getSelectedDevice());
		params.put("CommandType", commandType);
		params.put("Model", 0);
		params.put("Paramter", commandParm);
		client.addListener(new WebServiceClient.ResponseListener() {

			@Override
			public void onResponse(String method, int token, String response) {
				// For token 1, any reply outside -1..-5 is treated as the numeric command id of a
				// queued command.
				if (token == 1) {
					if (response.equals("-1"))
						Toast.makeText(activity, R.string.device_notexist,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-2"))
						Toast.makeText(activity, R.string.device_offline,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-3"))
						Toast.makeText(activity, R.string.command_send_failed,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-4"))
						Toast.makeText(activity, R.string.command_invalid,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-5"))
						Toast.makeText(activity, R.string.commandsave,
								Toast.LENGTH_LONG).show();
					else {
						// The loading dialog is created through the handler, on the thread the
						// Handler belongs to, and its reference lands in progressDialog.
						showDialogHandler.sendEmptyMessage(0);

						// A guard left over from an earlier command is cancelled first, so only
						// one timeout task is pending for the current wait.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						// Fires 50 s after the command id arrives. It warns and closes the dialog
						// only if progressDialog is still set, that is, no result path has
						// dismissed it yet.
						timeoutTimer = new Timer();
						timeoutTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								// TimerTask runs on a background thread, and Toast needs a Looper
								// on the calling thread. Looper.loop() keeps that timer thread
								// alive until the looper quits, once the toast has had its time.
								Looper.prepare();

								if (progressDialog != null) {
									Toast.makeText(activity,
											R.string.commandsendtimeout,
											Toast.LENGTH_LONG).show();
									hideDialogHandler.sendEmptyMessage(0);
								}

								// Marks the guard as spent so later cancel calls skip it.
								timeoutTimer = null;
								ToastLooper.loopWhileToastShows();
							}
						}, 50000L);

						// retryCount and commandId are set before the first poll message, because
						// pollResponse reads both when the message runs.
						retryCount = 1;
						commandId = Integer.parseInt(response);
						queryResponseHandler.sendEmptyMessage(0);
					}
				} else if (token == 10) {
					if (response.equals("-1"))
						Toast.makeText(activity, R.string.device_notexist,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-2"))
						Toast.makeText(activity, R.string.device_offline,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-3"))
						Toast.makeText(activity, R.string.command_send_failed,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-4"))
						Toast.makeText(activity, R.string.command_invalid,
								Toast.LENGTH_LONG).show();
					else if (response.equals("-5"))
						Toast.makeText(activity, R.string.commandsave,
								Toast.LENGTH_LONG).show();
					else {
						Toast.makeText(activity, R.string.commandsending,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		client.requestAsync(params);
	}

	/**
	 * Several ids share one drawable; for example find_watch, find_the_locator,
	 * calling_cattle_remotely and locating_by_sounds all map to setting_find, and the center and
	 * family variants share their icons.
	 */
	private void initIconResMap() {
		iconResMap = new HashMap<Integer, Integer>();
		iconResMap.put(R.string.centernumber, R.drawable.setting_centernumber);
		iconResMap.put(R.string.center_number, R.drawable.setting_center_number);
		iconResMap.put(R.string.family_number, R.drawable.setting_family_number);
		iconResMap.put(R.string.center_number2, R.drawable.setting_center_number);
		iconResMap.put(R.string.family_number2, R.drawable.setting_family_number);
		iconResMap.put(R.string.work_pattern, R.drawable.setting_work_mode);
		iconResMap.put(R.string.trajectory_tracking_model, R.drawable.setting_work_mode);
		iconResMap.put(R.string.callcenternumber, R.drawable.setting_call);
		iconResMap.put(R.string.shutdown, R.drawable.setting_shutdown);
		iconResMap.put(R.string.deviceinfo, R.drawable.setting_device_info);
		iconResMap.put(R.string.change_password, R.drawable.setting_change_password);
		iconResMap.put(R.string.whitelist, R.drawable.setting_whitelist);
		iconResMap.put(R.string.removeAlert, R.drawable.setting_removal_alarm);
		iconResMap.put(R.string.languageAndTimeZone, R.drawable.setting_language);
		iconResMap.put(R.string.boot_time, R.drawable.setting_boot_time);
		iconResMap.put(R.string.voice_monitoring, R.drawable.setting_monitor);
		iconResMap.put(R.string.phonebook, R.drawable.setting_call);
		iconResMap.put(R.string.Do_Not_Disturb, R.drawable.setting_do_not_disturb);
		iconResMap.put(R.string.clock_remind, R.drawable.setting_clock);
		iconResMap.put(R.string.heart_demand, R.drawable.setting_heart_rate);
		iconResMap.put(R.string.find_watch, R.drawable.setting_find);
		iconResMap.put(R.string.find_the_locator, R.drawable.setting_find);
		iconResMap.put(R.string.medicine_remind, R.drawable.setting_medicine);
		iconResMap.put(R.string.voice_timekeeping_switch, R.drawable.setting_voice_time);
		iconResMap.put(R.string.photo, R.drawable.setting_photo);
		iconResMap.put(R.string.profiles, R.drawable.setting_profiles);
		iconResMap.put(R.string.fall_down_alarm, R.drawable.setting_fall_alarm);
		iconResMap.put(R.string.SOS_number, R.drawable.setting_sos);
		iconResMap.put(R.string.time_format_setting, R.drawable.setting_time_format);
		iconResMap.put(R.string.date_format, R.drawable.setting_date_format);
		iconResMap.put(R.string.brightness, R.drawable.setting_brightness);
		iconResMap.put(R.string.maximum_power_saving, R.drawable.setting_power_saving);
		iconResMap.put(R.string.Restore_factory_settings, R.drawable.setting_factory_reset);
		iconResMap.put(R.string.devicerestart, R.drawable.setting_restart);
		iconResMap.put(R.string.calling_cattle_remotely, R.drawable.setting_find);
		iconResMap.put(R.string.locating_by_sounds, R.drawable.setting_find);
		iconResMap.put(R.string.energy_Saving_Mode, R.drawable.setting_energy_saving);
		iconResMap.put(R.string.alarmVibration, R.drawable.setting_alarm_level);
		iconResMap.put(R.string.sms_alarm_switch_sos, R.drawable.setting_removal_alarm);
		iconResMap.put(R.string.sms_alarm_switch_lp, R.drawable.setting_energy_saving);
		iconResMap.put(R.string.answer_mode, R.drawable.setting_call);
		iconResMap.put(R.string.fall_alarm_switch, R.drawable.setting_fall_alarm);
		iconResMap.put(R.string.fall_alarm_level, R.drawable.setting_alarm_level);
		iconResMap.put(R.string.health_reminder, R.drawable.setting_medicine);
		iconResMap.put(R.string.reject_strange_calls, R.drawable.setting_monitor);
	}

	// 显示进度对话框
	private Handler showDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Each message builds a fresh loading dialog and overwrites progressDialog; that
				// field is what hideDialogHandler dismisses and what the timeout task tests.
				progressDialog = createLoadingDialog(activity, activity
						.getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 关闭进度对话框
	private Handler hideDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// The null check makes repeated hide messages harmless; the timeout task,
				// resultHandler and both failure paths of pollResponse each send one.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each message runs one GetResponse poll. pollResponse posts here again to chain the next try,
	 * so the polls run on this Handler's thread.
	 */
	private Handler queryResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				pollResponse();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// what为1表示命令已响应，否则为超时
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// The wait dialog is closed for both outcomes before the result toast.
				hideDialogHandler.sendEmptyMessage(0);

				// The timer is cancelled after a device reply so its own timeout toast cannot
				// follow the success toast.
				if (msg.what == 1) {
					Toast.makeText(activity, R.string.commandsendsuccess,
							Toast.LENGTH_LONG).show();

					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}

					// Reloads without a progress indicator so the fields that prefill the dialogs
					// reflect what the device accepted.
					loadDeviceSettings(false);

				} else {
					Toast.makeText(activity, R.string.commandsendtimeout,
							Toast.LENGTH_LONG).show();

					// The guard is cancelled here too, because this path has already shown the
					// timeout toast.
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
	 * Double-checked lookup. The lock-free get serves the common case, and the second get under
	 * instanceLock keeps concurrent first calls from building two managers. A caller that passes
	 * the first get, or creates the manager, rebinds it to the given activity; a caller that finds
	 * it only on the locked second get returns at once without rebinding.
	 */
	static public DeviceSettingsManager getInstance(Activity activity,
			final Integer deviceKey) {
		DeviceSettingsManager mgr = instances.get(deviceKey);
		if (mgr == null) {
			instanceLock.lock();
			try {
				mgr = instances.get(deviceKey);
				if (mgr != null) {
					return mgr;
				} else {
					// The new manager is built, and its settings load started, while the lock is
					// held.
					instances.putIfAbsent(deviceKey, new DeviceSettingsManager(activity,
							deviceKey));
					mgr = instances.get(deviceKey);
				}
			} finally {
				instanceLock.unlock();
			}
		}
		if (mgr != null)
			mgr.setActivity(activity);
		return mgr;
	}

	/**
	 * Fetches GetDeviceSetInfo for the selected device and, when state is 0, copies each key that
	 * is present into its field. Absent keys keep the old value, and numeric keys are parsed only
	 * when their text is non-empty, so an empty value keeps the previous number. A JSONException
	 * stops the copy at that key and leaves the fields already set.
	 */
	private void loadDeviceSettings(boolean showProgress) {
		// Token 0 and the caller's flag go to the client; this listener ignores the token, so any
		// reply on this client is treated as settings data.
		WebServiceClient client = new WebServiceClient(activity, 0, showProgress,
				"GetDeviceSetInfo");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppConfig.getInstance(activity).getSelectedDevice());
		client.addListener(new WebServiceClient.ResponseListener() {

			@Override
			public void onResponse(String method, int token, String response) {
				try {
					JSONObject respObj = new JSONObject(response);
					if (respObj.getInt("state") == 0) { // 查询成功
						if (respObj.has("bmd"))
							whiteList = respObj.getString("bmd");
						if (respObj.has("sos1"))
							sos1 = respObj.getString("sos1");
						if (respObj.has("sos2"))
							sos2 = respObj.getString("sos2");
						if (respObj.has("sos3"))
							sos3 = respObj.getString("sos3");
						if (respObj.has("dhb"))
							dhb = respObj.getString("dhb");
						if (respObj.has("silencetime"))
							silenceTime = respObj.getString("silencetime");
						if (respObj.has("centerPhone"))
							centerPhone = respObj.getString("centerPhone");
						if (respObj.has("remind"))
							remind = respObj.getString("remind");
						if (respObj.has("drinkremind"))
							drinkRemind = respObj.getString("drinkremind");
						if (respObj.has("hrtstart")
								&& respObj.getString("hrtstart").length() > 0)
							hrtStart = Integer.parseInt(respObj
									.getString("hrtstart"));
						if (respObj.has("uploadTime")
								&& respObj.getString("uploadTime").length() > 0)
							uploadTime = Integer.parseInt(respObj
									.getString("uploadTime"));
						// Models 166 and 174 never take workTime from the server.
						if (deviceModel != 166 && deviceModel != 174) {
							if (respObj.has("workTime")
									&& respObj.getString("workTime").length() > 0)
								workTime = Integer.parseInt(respObj
										.getString("workTime"));

						}
						if (respObj.has("remove")
								&& respObj.getString("remove").length() > 0)
							removeMode = Integer.parseInt(respObj
									.getString("remove"));
						if (respObj.has("falldown"))
							fallDown = respObj.getString("falldown");
						// A stored value such as A,B becomes A-B.
						if (respObj.has("TAKEPILLS1") && respObj.getString("TAKEPILLS1").length() > 0)
							takePills1 = respObj.getString("TAKEPILLS1").replace(',', '-');
						if (respObj.has("TAKEPILLS2") && respObj.getString("TAKEPILLS2").length() > 0)
							takePills2 = respObj.getString("TAKEPILLS2").replace(',', '-');
						if (respObj.has("TAKEPILLS3") && respObj.getString("TAKEPILLS3").length() > 0)
							takePills3 = respObj.getString("TAKEPILLS3").replace(',', '-');
						if (respObj.has("timeformat") && respObj.getString("timeformat").length() > 0)
							timeFormatSetting = respObj.getInt("timeformat");
						if (respObj.has("dateformat") && respObj.getString("dateformat").length() > 0)
							dateFormatSetting = respObj.getInt("dateformat");
						if (respObj.has("bl") && respObj.getString("bl").length() > 0)
							backlightSetting = respObj.getInt("bl");
						if (respObj.has("profile") && respObj.getString("profile").length() > 0)
							profileSetting = respObj.getInt("profile");
						if (respObj.has("PHBXURL"))
							phbxUrl = respObj.getString("PHBXURL");
						// Reset before the loop so values do not pile up across loads. Fifteen
						// slots are written, each a dash plus the value or a bare dash, so with
						// only PHBX1 set to x the result is -x followed by fourteen dashes.
						phbxAll = "";
						for (int i = 1; i < 16; i++) {
							if (respObj.has("PHBX"+i) && respObj.getString("PHBX"+i).length() > 0)
								phbxAll+= "-"+respObj.getString("PHBX"+i);
							else
								phbxAll+= "-";
						}
						// LZ命令参数
						if (respObj.has("lz"))
							lzValue = respObj.getString("lz");
						if (respObj.has("SLEEPMODE"))
							sleepMode = respObj.getString("SLEEPMODE");
						if (respObj.has("SENALM"))
							senAlm = respObj.getString("SENALM");
						if (respObj.has("SMSONOFF")
								&& respObj.getString("SMSONOFF").length() > 0)
							smsOnOff = respObj.getInt("SMSONOFF");
						if (respObj.has("SOSSMS")
								&& respObj.getString("SOSSMS").length() > 0)
							sosSms = respObj.getInt("SOSSMS");
						if (respObj.has("LOWBAT")
								&& respObj.getString("LOWBAT").length() > 0)
							lowBat = respObj.getInt("LOWBAT");
						if (respObj.has("ans")
								&& respObj.getString("ans").length() > 0)
							answerMode = respObj.getInt("ans");
						if (respObj.has("LSSET") && respObj.getString("LSSET").length() > 0)
							lsSetting = respObj.getInt("LSSET");
						if (respObj.has("AUTOHSW") && respObj.getString("AUTOHSW").length() > 0)
							autoHsw = respObj.getInt("AUTOHSW");
						if (respObj.has("DEVREFUSEPHONESWITCH")  && respObj.getString("DEVREFUSEPHONESWITCH").length() > 0)
							refusePhoneSwitch = respObj.getInt("DEVREFUSEPHONESWITCH");
						if (respObj.has("DEVMSGSWITCH")  && respObj.getString("DEVMSGSWITCH").length() > 0)
							devMsgSwitch = respObj.getInt("DEVMSGSWITCH");
						if (respObj.has("PHB2")) phb2 = respObj.getString("PHB2");
						if (respObj.has("PHB3")) phb3 = respObj.getString("PHB3");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		client.requestAsync(params);
	}

	/**
	 * Asks GetResponse whether the device has answered commandId, passing the configured time
	 * zone. State 0 with isResponse 0 means not yet. While retryCount is below 3 the listener
	 * waits 5 s and queues another poll, so a silent device gets three polls (counts 1, 2, 3)
	 * before resultHandler reports a timeout. State 2002 and every other state end the wait at
	 * once with their own toast.
	 */
	private void pollResponse() {
		WebServiceClient client = new WebServiceClient(activity, 2, false,
				"GetResponse");
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("CommandID", commandId);
		args.put("TimeZones", AppConfig.getInstance(activity).getTimeZone());
		client.addListener(new WebServiceClient.ResponseListener() {

			@Override
			public void onResponse(String method, int token, String response) {
				try {
					JSONObject respObj = new JSONObject(response);
					int state = respObj.getInt("state");

					if (state == 0) { // 查询成功
						if (respObj.getInt("isResponse") == 0) { // 命令未完成
							// Trace: the first poll runs with count 1, so 1 → 2 and 2 → 3 requeue,
							// and a third miss at 3 goes to the timeout branch.
							if (retryCount < 3) {
								retryCount++;
								try {
									// Blocks whichever thread delivers this listener for 5 s
									// before the next poll is queued.
									Thread.sleep(5000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								queryResponseHandler.sendEmptyMessage(0);
							} else
								resultHandler.sendEmptyMessage(0);
						} else {
							resultHandler.sendEmptyMessage(1);
						}
					} else if (state == 2002) {
						// State 2002 ends the wait: the guard is cancelled so no timeout toast
						// follows, and the dialog is closed before the no-result toast.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						hideDialogHandler.sendEmptyMessage(0);
						// runOnUiThread puts the toast on the UI thread, whatever thread delivers
						// this listener.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, R.string.no_result,
										Toast.LENGTH_LONG).show();
							}
						});
					} else {
						// Any other state is a query failure, handled like 2002 but with the
						// data-error toast.
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}

						hideDialogHandler.sendEmptyMessage(0);
						activity.runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(activity, R.string.getdataerror,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		client.requestAndNotify(args);
	}

	/**
	 * 根据设备型号建立菜单选项
	 */
	private void buildMenuItems() {
		// A new list on every call. A model that matches no branch gets an empty list, and the
		// icon map is not involved here.
		menuItemIds = new LinkedList<Integer>();

		// Model 71 has its own entry set and command names, handled in the separate model 71 group
		// of showSettingDialog.
		if (this.deviceModel == 71) {
			menuItemIds.add(R.string.centernumber);
			menuItemIds.add(R.string.family_number);
			menuItemIds.add(R.string.work_pattern);
			menuItemIds.add(R.string.callcenternumber);
			menuItemIds.add(R.string.shutdown);
			menuItemIds.add(R.string.deviceinfo);
			menuItemIds.add(R.string.change_password);
		} else if (this.deviceModel == 151 || this.deviceModel == 154) {
			menuItemIds.add(R.string.work_pattern);
			menuItemIds.add(R.string.center_number);
			menuItemIds.add(R.string.deviceinfo);
			menuItemIds.add(R.string.change_password);
		} else if (this.deviceModel == 170) {
			menuItemIds.add(R.string.work_pattern);
			menuItemIds.add(R.string.center_number);
			menuItemIds.add(R.string.devicerestart);
			menuItemIds.add(R.string.voice_monitoring);
			menuItemIds.add(R.string.calling_cattle_remotely);
			menuItemIds.add(R.string.Restore_factory_settings);
			menuItemIds.add(R.string.deviceinfo);
			menuItemIds.add(R.string.change_password);

		} else if (this.deviceModel == 160 || this.deviceModel == 167 || this.deviceModel == 174
				|| this.deviceModel == 161 || this.deviceModel == 168 || this.deviceModel == 171) {
			// Trace for model 174: center_number2, family_number2, whitelist, Do_Not_Disturb,
			// languageAndTimeZone, voice_timekeeping_switch, the nine 174-only entries, then
			// shutdown, deviceinfo and change_password, eighteen in all with no tracking or find
			// entry.
			if (deviceModel != 174) {
				menuItemIds.add(R.string.trajectory_tracking_model);
			}
			menuItemIds.add(R.string.center_number2);
			menuItemIds.add(R.string.family_number2);
			menuItemIds.add(R.string.whitelist);
			// isVoiceMonitor is read only here, when the menu is built from the constructor, so a
			// cached manager keeps the monitoring entry as it was decided then.
			if (this.deviceModel != 174 && (!AppConfig.getInstance(activity).isVoiceMonitor())) {
				menuItemIds.add(R.string.voice_monitoring);
			}
			if (this.deviceModel == 171) {
				menuItemIds.add(R.string.energy_Saving_Mode);
				menuItemIds.add(R.string.removeAlert);
				menuItemIds.add(R.string.alarmVibration);
			} else if (this.deviceModel == 160 && !this.modelName.equals("A18")) {
				menuItemIds.add(R.string.alarmVibration);
			}
			menuItemIds.add(R.string.Do_Not_Disturb);
			menuItemIds.add(R.string.languageAndTimeZone);
			if (this.deviceModel != 174 && this.deviceModel != 171 ) {
				menuItemIds.add(R.string.find_the_locator);
			}
			// Models 160, 168 and 171 have no voice time switch; 167, 174 and 161 do.
			if (this.deviceModel != 168 && this.deviceModel != 160
					&& this.deviceModel != 171 ) {
				menuItemIds.add(R.string.voice_timekeeping_switch);
			}
			if (this.deviceModel == 174 ){
				menuItemIds.add(R.string.sms_alarm_switch_sos);
				menuItemIds.add(R.string.sms_alarm_switch_lp);
				menuItemIds.add(R.string.answer_mode);
				menuItemIds.add(R.string.profiles);
				menuItemIds.add(R.string.fall_alarm_switch);
				menuItemIds.add(R.string.fall_alarm_level);
				menuItemIds.add(R.string.reject_strange_calls);
				menuItemIds.add(R.string.devicerestart);
				menuItemIds.add(R.string.Restore_factory_settings);

			}
			menuItemIds.add(R.string.shutdown);
			menuItemIds.add(R.string.deviceinfo);
			menuItemIds.add(R.string.change_password);

		} else if (this.deviceModel == 150 || this.deviceModel == 152
				|| this.deviceModel == 155 || this.deviceModel == 156
				|| this.deviceModel == 157 || this.deviceModel == 158
				|| this.deviceModel == 164 || this.deviceModel == 162
				|| this.deviceModel == 163 || this.deviceModel == 165
				|| this.deviceModel == 166 || this.deviceModel == 169) {
			// Trace for model 150: work_pattern, center_number, family_number, whitelist,
			// voice_monitoring if the config flag is off, removeAlert, languageAndTimeZone,
			// shutdown, deviceinfo and change_password; 150 has no phonebook and no
			// Do_Not_Disturb.
			menuItemIds.add(R.string.work_pattern);
			// Model 152 uses the second center and family labels; 155, 157 and 162 get no family
			// entry, and 155 gets SOS_number instead.
			if (deviceModel == 152) {
				menuItemIds.add(R.string.center_number2);
			} else {
				menuItemIds.add(R.string.center_number);
			}
			if (deviceModel == 155) {
				menuItemIds.add(R.string.SOS_number);
			}
			if (deviceModel == 152) {
				menuItemIds.add(R.string.family_number2);
			} else if(deviceModel != 155 && deviceModel != 157 && deviceModel != 162) {
				menuItemIds.add(R.string.family_number);
			}
			if (deviceModel != 157 && deviceModel != 169 && deviceModel != 163) {
				menuItemIds.add(R.string.whitelist);
			}
			if (deviceModel != 150 && deviceModel != 152 && deviceModel != 157) {
				menuItemIds.add(R.string.phonebook);
			}
			if (deviceModel == 158 || deviceModel == 163
					|| deviceModel == 164 || deviceModel == 165
					|| deviceModel == 166 || deviceModel == 169) {
				menuItemIds.add(R.string.clock_remind);
			}
			if (deviceModel == 166) {
				menuItemIds.add(R.string.fall_down_alarm);
			}
			if (deviceModel == 158 || deviceModel == 164
					|| deviceModel == 166) {
				menuItemIds.add(R.string.medicine_remind);
			}
			if (!AppConfig.getInstance(activity).isVoiceMonitor()) {
				menuItemIds.add(R.string.voice_monitoring);
			}
			if (deviceModel == 157) {
				menuItemIds.add(R.string.locating_by_sounds);
			}
			if (deviceModel == 162 || deviceModel == 163) {
				menuItemIds.add(R.string.photo);
			}
			if (deviceModel != 150) {
				menuItemIds.add(R.string.Do_Not_Disturb);
			}
			// Removal alert appears only for 150, 156 and 157 in this group.
			if (deviceModel != 155
					&& deviceModel != 152 && deviceModel != 158
					&& deviceModel != 162 && deviceModel != 163
					&& deviceModel != 164 && deviceModel != 165
					&& deviceModel != 166 && deviceModel != 169) {
				menuItemIds.add(R.string.removeAlert);
			}
			menuItemIds.add(R.string.languageAndTimeZone);
			if (deviceModel == 158 || deviceModel == 164 || deviceModel == 165
					|| deviceModel == 166 || deviceModel == 169) {
				menuItemIds.add(R.string.find_watch);
			}
			
			menuItemIds.add(R.string.shutdown);
			// profiles for 163, 165, 166 and 169; model 169 also gets time format, date format,
			// brightness and maximum power saving.
			if (deviceModel == 165 || deviceModel == 166 || deviceModel == 163|| deviceModel == 169) {
				menuItemIds.add(R.string.profiles);
			}

            if (deviceModel == 169) {
                menuItemIds.add(R.string.time_format_setting);
                menuItemIds.add(R.string.date_format);
                menuItemIds.add(R.string.brightness);
                menuItemIds.add(R.string.maximum_power_saving);
            }
			
			menuItemIds.add(R.string.deviceinfo);
			menuItemIds.add(R.string.change_password);

			// Only model 157 in this group ends with a factory reset entry.
			if (deviceModel == 157) {
				menuItemIds.add(R.string.Restore_factory_settings);
			}
		}
	}

	/**
	 * 设置语言(LZ)对话框
	 */
	private void showLanguageDialog() {
		// Builds a language spinner whose list depends on the model and a zone text field, both
		// prefilled from lzValue, and sends LZ as code,zone. Spinner positions and device language
		// codes differ, so two switches translate between them: a stored code 9 preselects
		// position 2, and position 2 sends 9 back.
		languageLayout = new LinearLayout(activity);
		languageLayout.setOrientation(LinearLayout.VERTICAL);
		// Two entries by default. Each listed model gets a longer array, and the array length
		// decides which of the positions used by the switches can be shown.
		String[] languages = {"English","\u4e2d\u6587"};
		if( this.deviceModel == 165 || this.deviceModel == 166 || this.deviceModel == 155 ||this.deviceModel == 156 
				|| this.deviceModel == 169 || this.deviceModel == 158){
			languages = new String[] {"English","\u4e2d\u6587","P\u0443\u0441\u0441\u043a\u0438\u0439"};
		    if (this.deviceModel == 169) {
		        languages = new String[] {"English","\u4e2d\u6587","P\u0443\u0441\u0441\u043a\u0438\u0439","Espa\u00f1ol","Deutsch","Fran\u00e7ais","Portugu\u00eas","Swedish"};
            }else if(this.deviceModel == 158){
                languages = new String[] {"English","\u4e2d\u6587","P\u0443\u0441\u0441\u043a\u0438\u0439","Espa\u00f1ol","Deutsch"};
            }else if(this.deviceModel == 155){
		    	languages = new String[] {"English","\u4e2d\u6587","P\u0443\u0441\u0441\u043a\u0438\u0439","Espa\u00f1ol","Deutsch", "Fran\u00e7ais","Portugu\u00eas", "Ti\u1EBFng Vi\u1EC7t", "T\u00FCrk dili"};
		    }else if(this.deviceModel == 165 || this.deviceModel == 166) {
		    	languages = new String[] {"English","\u4e2d\u6587","P\u0443\u0441\u0441\u043a\u0438\u0439","Norsk"};
		    }
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.item_spinner, languages);
		languageSpinner = new Spinner(activity);
		languageSpinner.setAdapter(adapter);
		languageLayout.addView(languageSpinner);

		lzTextInput = new EditText(activity);
		lzTextInput.setHint(activity.getResources().getString(
				R.string.timeZone));
		lzTextInput.setFocusable(true);
		lzTextInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		languageLayout.addView(lzTextInput);

		// Prefill needs a comma. Splitting with limit 2 keeps any further commas inside the zone
		// text.
		if (!TextUtils.isEmpty(lzValue) && lzValue.contains(",")) {
			String[] lzValues = lzValue.split(",", 2);
			int language = Integer.valueOf(lzValues[0]);
			// 设备语言代码 --> 下拉框位置
			switch (language) {
			case 0:
				languageSpinner.setSelection(0);
				break;
			case 1:
				languageSpinner.setSelection(1);
				break;
			case 3:
				languageSpinner.setSelection(6);
				break;
			case 4:
			case 32:
				languageSpinner.setSelection(3);
				break;
			case 5:
				languageSpinner.setSelection(4);
				break;
			case 7:
				languageSpinner.setSelection(8);
				break;
			case 8:
			case 13:
				languageSpinner.setSelection(7);
				break;
			case 9:
				languageSpinner.setSelection(2);
				break;
			case 10:
				languageSpinner.setSelection(5);
				break;
			default:
				break;
			}

			// The zone part after the first comma goes into the text field unchanged.
			lzTextInput.setText(lzValues[1]);
		}
		dialogBuilder = new AlertDialog.Builder(activity,
				AlertDialog.THEME_HOLO_LIGHT);
		dialogBuilder
				.setTitle(activity.getResources().getString(
						R.string.languageAndTimeZone))
				.setView(languageLayout)
				.setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 下拉框位置 --> 设备语言代码
								int selectedLanguage = 0;
								// Position 0 and any unlisted position send code 0.
								switch (languageSpinner
										.getSelectedItemPosition()) {
								case 1:
									selectedLanguage = 1;
									break;
								case 2:
									selectedLanguage = 9;
									break;
								case 3:
									// Position 3 sends 4 for models 169, 155 and 158 and 32 for
									// the rest.
									if ( deviceModel == 169 || deviceModel == 155 || deviceModel == 158) {
										selectedLanguage = 4;
									} else {
										selectedLanguage = 32;
									}
									
									break;
								case 4:
									selectedLanguage = 5;
									break;
								case 5:
									selectedLanguage = 10;
									break;
								case 6:
									selectedLanguage = 3;
									break;
								case 7:
									// Position 7 sends 13 only for model 169 and 8 for the others.
									if ( deviceModel == 169) {
										selectedLanguage = 13;
									} else {
										selectedLanguage = 8;
									}
									break;
								case 8:
									selectedLanguage = 7;
									break;

								default:
									break;
								}

								String lzText = lzTextInput.getText()
										.toString();
								// An empty zone reopens a fresh dialog and sends nothing. The new
								// dialog preselects from the stored lzValue, not from the position
								// just chosen.
								if (lzText.length() == 0) {
									showLanguageDialog();
									return;
								}

								// Example: position 4 with zone text entered sends LZ with 5, a
								// comma and that text, using token 1 so the device reply is
								// awaited.
								sendCommand("LZ", selectedLanguage + ","
										+ lzText, 1);

							}
						});

		dialogBuilder.create();
		dialogBuilder.show();

	}

	/**
	 * 显示提示消息对话框，只有确定按钮
	 */
	void showMessageDialog(int titleId, int messageId) {

		// Used by the whitelist confirm to show a notice. The confirm button has no listener and
		// simply closes the dialog.
		dialogBuilder = new AlertDialog.Builder(activity,
				AlertDialog.THEME_HOLO_LIGHT);
		dialogBuilder.setTitle(titleId).setMessage(messageId)
				.setPositiveButton(
						activity.getResources().getString(R.string.confirm), null);

		dialogBuilder.create();
		dialogBuilder.show();
	}

	/**
	 * 发送命令
	 * 
	 * @param activity
	 * @param commandType
	 * @param commandParm
	 * @param requestToken
	 */
	public void sendCommandOnActivity(Activity activity, String commandType,
			String commandParm, int requestToken) {
		// Lets another screen send a command through this device's manager; the activity is
		// swapped first because the request client, toasts and loading dialog all use it.
		this.activity = activity;
		sendCommand(commandType, commandParm, requestToken);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 显示设置对话框
	 * 
	 * @param itemId
	 */
	public void showSettingDialog(Activity activity, final Integer itemId) {
		// Dispatches first on the model group and then on the menu string id. Each branch builds
		// its views, prefills them from fields set by loadDeviceSettings, and on confirm stores
		// the choice in its field before calling sendCommand, so reopening shows the new value
		// even before the reload. An id with no branch in its group, such as deviceinfo or
		// change_password, opens nothing here.
		this.activity = activity;
		// This list holds every model of the two larger groups in buildMenuItems; 71 and the 170,
		// 151, 154 set have their own branches below.
		if (this.deviceModel == 150 || this.deviceModel == 152
				|| this.deviceModel == 155 || this.deviceModel == 156
				|| this.deviceModel == 157 || this.deviceModel == 158
				|| this.deviceModel == 164 || this.deviceModel == 160
				|| this.deviceModel == 167 || this.deviceModel == 174
				|| this.deviceModel == 161 || this.deviceModel == 162
				|| this.deviceModel == 163 || this.deviceModel == 165
				|| this.deviceModel == 166 || this.deviceModel == 168
				|| this.deviceModel == 169 || this.deviceModel == 171) {
			// Two-entry switch; the spinner position, 0 close or 1 open, is itself the SMSONOFF
			// parameter.
			if (itemId.equals(R.string.sms_alarm_switch)) { // SMSONOFF
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(smsOnOff);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										smsOnOff = spinner
												.getSelectedItemPosition();
										sendCommand("SMSONOFF", String
												.valueOf(smsOnOff), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.collect_SMS_switch)) { // DEVMSGSWITCH
				// Same switch pattern for DEVMSGSWITCH, preselected from devMsgSwitch.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(devMsgSwitch);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										devMsgSwitch = spinner
												.getSelectedItemPosition();
										sendCommand("DEVMSGSWITCH", String
												.valueOf(devMsgSwitch), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.sms_alarm_switch_sos)) { // SOSSMS
				// SOSSMS switch with the sms_alarm_switch_alert note below the spinner. Its 10 dp
				// margins go through dpToPx so they scale with screen density.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(sosSms);
				layout.addView(spinner);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(dpToPx(10), dpToPx(10), dpToPx(10),
						dpToPx(10));
				TextView view = new TextView(activity);
				view.setText(R.string.sms_alarm_switch_alert);
				view.setLayoutParams(params);
				layout.addView(view);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sosSms = spinner
												.getSelectedItemPosition();
										sendCommand("SOSSMS", String
												.valueOf(sosSms), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.sms_alarm_switch_lp)) { // LOWBAT
				// LOWBAT switch, built like the SOS SMS dialog with the same note.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(lowBat);
				layout.addView(spinner);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				params.setMargins(dpToPx(10), dpToPx(10), dpToPx(10),
						dpToPx(10));
				TextView view = new TextView(activity);
				view.setText(R.string.sms_alarm_switch_alert);
				view.setLayoutParams(params);
				layout.addView(view);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										lowBat = spinner
												.getSelectedItemPosition();
										sendCommand("LOWBAT", String
												.valueOf(lowBat), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.reject_strange_calls)) { // DEVREFUSEPHONESWITCH
				// Reject-unknown-calls switch; the position is sent as DEVREFUSEPHONESWITCH and
				// kept in refusePhoneSwitch.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(refusePhoneSwitch);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										refusePhoneSwitch = spinner
												.getSelectedItemPosition();
										sendCommand("DEVREFUSEPHONESWITCH", String
												.valueOf(refusePhoneSwitch), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.fall_alarm_level)) { // LSSET
				// Eight levels shown at positions 0 to 7 for levels 1 to 8.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.fall_alarm_level_1),
						activity.getResources().getString(R.string.fall_alarm_level_2),
						activity.getResources().getString(R.string.fall_alarm_level_3),
						activity.getResources().getString(R.string.fall_alarm_level_4),
						activity.getResources().getString(R.string.fall_alarm_level_5),
						activity.getResources().getString(R.string.fall_alarm_level_6),
						activity.getResources().getString(R.string.fall_alarm_level_7),
						activity.getResources().getString(R.string.fall_alarm_level_8) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				try {
					// Only levels 2 to 8 need a selection call; level 1 and values out of range
					// leave position 0.
					if (lsSetting > 1 && lsSetting <= 8)
						spinner.setSelection(lsSetting - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Position plus one is the level, so position 4 sends
										// LSSET 5.
										lsSetting = spinner
												.getSelectedItemPosition() + 1;
										sendCommand("LSSET", String
												.valueOf(lsSetting), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.answer_mode)) { // ANS
				// Position 0 is press to answer and 1 hands-free automatic answering; the position
				// is sent as ANS.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] answerModes = new String[] {
						activity.getResources().getString(R.string.press_to_answer),
						activity.getResources().getString(R.string.hands_free_automatic_answering) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, answerModes);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(answerMode);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										answerMode = spinner
												.getSelectedItemPosition();
										sendCommand("ANS", String
												.valueOf(answerMode), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.work_pattern)) { // 上传数据时间间隔(UPLOAD)
				// Each option array pairs a label id with an interval in seconds at the same
				// index. -1 marks the custom entry that reveals the seconds field; 0, or 60000 on
				// model 174, marks the off entry.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);

				// 选项文字资源ID与对应的上传间隔(秒)，-1为自定义
				final int[] menuIds;
				final int[] times;
				if (deviceModel == 151) {
					menuIds = new int[] { R.string.gps_location_60, R.string.gps_location_3600, R.string.other };
					times = new int[] { 60, 3600, -1 };
				} else if (deviceModel == 160 || deviceModel == 161 || deviceModel == 171) {
					menuIds = new int[] { R.string.moon_location_60, R.string.moon_location_600, R.string.moon_location_3600, R.string.close_moon_location };
					times = new int[] { 60, 600, 3600, 0 };
				} else if (deviceModel == 174) {
					menuIds = new int[] { R.string.moon_location_60, R.string.moon_location_180, R.string.moon_location_600, R.string.moon_location_3600, R.string.close_moon_location };
					times = new int[] { 60, 180, 600, 3600, 60000 };
				} else {
					menuIds = new int[] { R.string.gps_location_60, R.string.gps_location_600, R.string.gps_location_3600 };
					times = new int[] { 60, 600, 3600 };
				}

				String[] menus = new String[menuIds.length];
				for (int i = 0; i < menuIds.length; i++) {
					menus[i] = activity.getResources().getString(menuIds[i]);
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, menus);
				final Spinner spinner = new Spinner(activity);

				final EditText input = new EditText(activity);
				input.setHint(activity.getResources().getString(R.string.second));
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setVisibility(View.GONE);

				spinner.setAdapter(adapter);

				boolean selectLast = true;
				if (uploadTime != 0) {
					// A standard interval selects the entry with the same seconds. If this model's
					// list lacks it, for example 180 anywhere but model 174, no entry matches and
					// the spinner stays at position 0.
					if (uploadTime == 60 || uploadTime == 180 || uploadTime == 600 || uploadTime == 3600) {
						for (int i = 0; i < times.length; i++) {
							if (times[i] == uploadTime) {
								spinner.setSelection(i);
							}
						}
						selectLast = false;
					} else if (uploadTime != 60000) {
						if (this.deviceModel == 151) {
							spinner.setSelection(2);
							input.setVisibility(View.VISIBLE);
							input.setText("" + uploadTime);
						}
						selectLast = false;
					}
				}
				// 0 or 60000 select the last entry, the off entry for models 160, 161, 171 and
				// 174; other models stay at position 0.
				if (selectLast) {
					if (deviceModel == 160 || deviceModel == 161 || deviceModel == 171 || deviceModel == 174) {
						spinner.setSelection(times.length - 1);
					}
				}

				// The seconds field is visible only while the custom entry is selected.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (menuIds[position] == R.string.other)
							input.setVisibility(View.VISIBLE);
						else
							input.setVisibility(View.GONE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				layout.addView(spinner);
				layout.addView(input);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				// Models 160, 161, 167, 168, 171 and 174 use the tracking-mode title for the same
				// dialog.
				if ( deviceModel != 160 && deviceModel != 161 && deviceModel != 167 && deviceModel != 174 &&
						deviceModel != 168 && deviceModel != 171) {
					builder.setTitle(R.string.work_pattern);
				} else {
					builder.setTitle(R.string.trajectory_tracking_model);
				}
				builder.setView(layout)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The label is mapped back to seconds; for example
										// moon_location_180 gives 180, and the off entry gives
										// 60000 on model 174 and 0 elsewhere. An empty custom
										// field only toasts and sends nothing.
										int menuId = menuIds[spinner.getSelectedItemPosition()];
										if (menuId == R.string.gps_location_60 || menuId == R.string.moon_location_60) {
											uploadTime = 60;
										} else if (menuId == R.string.moon_location_180) {
											uploadTime = 180;
										} else if (menuId == R.string.gps_location_600 || menuId == R.string.moon_location_600) {
											uploadTime = 600;
										} else if (menuId == R.string.gps_location_3600 || menuId == R.string.moon_location_3600) {
											uploadTime = 3600;
										} else if (menuId == R.string.close_moon_location) {
											if (deviceModel == 174) {
												uploadTime = 60000;
											} else {
												uploadTime = 0;
											}
										} else if (menuId == R.string.other) {
											String seconds = input.getText()
													.toString().trim();

											if (TextUtils.isEmpty(seconds)) {
												Toast.makeText(activity,
														R.string.no_empty,
														Toast.LENGTH_SHORT)
														.show();

												return;
											}
											uploadTime = Integer
													.parseInt(seconds);
										}

										sendCommand("UPLOAD", String
												.valueOf(uploadTime), 1);
										dialog.dismiss();
									}
								}).create().show();
			} else if (itemId.equals(R.string.fall_down_alarm)
					|| itemId.equals(R.string.fall_alarm_switch)) { // FALLDOWN
				// Two labelled switch rows, each 40 dp high with the label on the left and a
				// switch-styled checkbox on the right; the first is the fall alarm, the second the
				// phone alarm on a fall.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);

				final RelativeLayout layout1 = new RelativeLayout(activity);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				params.setMargins(0, 5, 0, 0);
				layout.addView(layout1, params);

				final CheckBox checkbox1 = new CheckBox(activity);
				checkbox1.setBackgroundResource(R.drawable.switch_checkbox_selector);
				checkbox1.setButtonDrawable(null);
				TextView textview1 = new TextView(activity);

				textview1.setText(R.string.fall_down_alarm);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				params1.setMargins(20, 0, 0, 0);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
						dpToPx(80), dpToPx(30));
				params2.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params2.setMargins(0, 0, 20, 0);

				layout1.addView(textview1, params1);
				layout1.addView(checkbox1, params2);

				RelativeLayout layout2 = new RelativeLayout(activity);
				LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(40), 1);
				params3.setMargins(0, 5, 0, 0);
				layout.addView(layout2, params3);

				final CheckBox checkbox2 = new CheckBox(activity);
				checkbox2.setBackgroundResource(R.drawable.switch_checkbox_selector);
				checkbox2.setButtonDrawable(null);
				TextView textview2 = new TextView(activity);
				textview2.setText(R.string.fall_phone_alarm);
				RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				params4.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				params4.setMargins(20, 0, 0, 0);
				RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
						dpToPx(80), dpToPx(30));
				params5.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				params5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				params5.setMargins(0, 0, 20, 0);

				layout2.addView(textview2, params4);
				layout2.addView(checkbox2, params5);

				// The length 3 check accepts only the x,y shape, such as 1,0; in it, 1 in the
				// first slot checks the first switch and 1 in the second slot checks the second.
				if (fallDown != null && fallDown.length() == 3) {
					String[] s = fallDown.split(",");
					if (s.length > 0 && s[0].equals("1"))
						checkbox1.setChecked(true);
					if (s.length > 1 && s[1].equals("1"))
						checkbox2.setChecked(true);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Builds the same x,y shape from the checkboxes, for
										// example 1,0 when only the fall alarm is on.
										fallDown = (checkbox1.isChecked() ? "1"
												: "0")
												+ ","
												+ (checkbox2.isChecked() ? "1"
														: "0");
										sendCommand("FALLDOWN", fallDown,
												1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.trajectory_tracking_model)) { // UPLOAD
				// Models 167, 168 and 174 have no off entry, so their list starts at 60 s.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] menus;
				if (deviceModel != 167 && deviceModel != 174 && deviceModel != 168) {
					menus = new String[] {
							activity.getResources().getString(R.string.close_moon_location),
							activity.getResources().getString(R.string.moon_location_60),
							activity.getResources().getString(R.string.moon_location_600),
							activity.getResources().getString(R.string.moon_location_3600) };
				} else {
					menus = new String[] {
							activity.getResources().getString(R.string.moon_location_60),
							activity.getResources().getString(R.string.moon_location_600),
							activity.getResources().getString(R.string.moon_location_3600) };
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, menus);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				// Prefill maps 0, 60, 600 and 3600 to positions; any other value, including 0 on
				// the lists without off, leaves position 0.
				if (deviceModel != 167 && deviceModel != 174 && deviceModel != 168) {
					if (uploadTime == 0)
						spinner.setSelection(0);
					else if (uploadTime == 60)
						spinner.setSelection(1);
					else if (uploadTime == 600)
						spinner.setSelection(2);
					else if (uploadTime == 3600)
						spinner.setSelection(3);
				} else {
					if (uploadTime == 60)
						spinner.setSelection(0);
					else if (uploadTime == 600)
						spinner.setSelection(1);
					else if (uploadTime == 3600)
						spinner.setSelection(2);
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Models without the off entry add one so every model
										// shares the switch below. Example: model 174 at position
										// 1 becomes 2, which sends UPLOAD 600; model 160 at
										// position 0 sends 0.
										uploadTime = spinner.getSelectedItemPosition();
										// 这些型号没有第一个选项，位置需后移一位
										if (deviceModel == 167 || deviceModel == 174 || deviceModel == 168) {
											uploadTime = uploadTime + 1;
										}
										switch (uploadTime) {
										case 0:
											uploadTime = 0;
											break;
										case 1:
											uploadTime = 60;
											break;
										case 2:
											uploadTime = 600;
											break;
										case 3:
											uploadTime = 3600;
											break;
										default:
											break;
										}
										sendCommand("UPLOAD", String
												.valueOf(uploadTime), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.heart_demand)) { // 设置测量间隔时间
				// Close or custom interval, with a minute field that is enabled only for the
				// custom entry.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close_upload),
						activity.getResources().getString(R.string.custom_upload) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);

				final EditText input = new EditText(activity);
				input.setHint(R.string.notice_heart);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				layout.addView(spinner);
				layout.addView(input);

				// Stored seconds show as whole minutes, so 1800 shows 30; 0 selects close and
				// disables the field.
				if (hrtStart != 0) {
					spinner.setSelection(1);
					input.setEnabled(true);
					input.setText(String.valueOf(hrtStart / 60));
				} else {
					spinner.setSelection(0);
					input.setEnabled(false);
				}

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						switch( position ){
						case 0:
							input.setEnabled(false);
							break;
						case 1:
							input.setEnabled(true);
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
					
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									// The empty listener still closes the dialog, since the button
									// dismisses it on its own.
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Close sends 0, the spinner position. Custom multiplies
										// the minutes by 60 and accepts 300 to 43200 seconds: 30
										// sends 1800, while 2 (120 s) or an empty field reopens
										// the dialog without sending.
										if (spinner.getSelectedItemPosition() == 0) {
											hrtStart = spinner
													.getSelectedItemPosition();
										} else {
											if ( input.getText().toString().length() > 0 ) {
												hrtStart = Integer
														.parseInt(input
																.getText().toString()) * 60 ;
												if ( hrtStart < 5*60 || hrtStart > 720*60 ) { // 限制在5分钟到12小时之间
													showSettingDialog( activity, itemId);
													return;
												}
												
											} else {
												showSettingDialog( activity, itemId);
												return;
											}
										}
										
										sendCommand("HRTSTART", String
												.valueOf(hrtStart), 1);

									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.Do_Not_Disturb)) { // 各时间段静音设置
				// Stored ranges are split only when the text has at least 4 characters; shorter
				// text leaves every row empty.
				String[] times = null;
				if (silenceTime != null) {
					if (silenceTime.length() >= 4)
						times = silenceTime.split(",");
				}

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1);

				LinearLayout row1 = new LinearLayout(activity);
				row1.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout row2 = new LinearLayout(activity);
				row2.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout row3 = new LinearLayout(activity);
				row3.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout row4 = new LinearLayout(activity);
				row4.setOrientation(LinearLayout.HORIZONTAL);

				layout.addView(row1);
				layout.addView(row2);
				layout.addView(row3);
				layout.addView(row4);

				// One listener serves all eight fields; it uses the clicked view as the field to
				// read from and write back to.
				View.OnClickListener timePickerClick = new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final EditText editText = (EditText) v;
						try {
							calendar.setTime(timeFormatter.parse(editText
									.getText().toString()));
						} catch (ParseException e1) {
							e1.printStackTrace();

							// If the field is empty or not HH:mm, the picker starts at midnight of
							// the current day.
							Date d = new Date();
							d.setHours(0);
							d.setMinutes(0);
							d.setSeconds(0);
							calendar.setTime(d);
						}

						new TimePickerDialog(activity,
								new TimePickerDialog.OnTimeSetListener() {

									@Override
									public void onTimeSet(TimePicker view,
											int hourOfDay, int minute) {
										calendar.set(Calendar.HOUR_OF_DAY,
												hourOfDay);
										calendar.set(Calendar.MINUTE, minute);

										editText.setText(timeFormatter
												.format(calendar.getTime()));
									}
								}, calendar.get(Calendar.HOUR_OF_DAY), calendar
										.get(Calendar.MINUTE), true).show();
					}
				};

				final EditText start1 = new EditText(activity);
				start1.setHint(activity.getResources().getString(R.string.startTime));
				start1.setCursorVisible(false);
				// With focus off, a tap reaches the click listener and opens the time picker
				// instead of a keyboard.
				start1.setFocusable(false);
				start1.setFocusableInTouchMode(false);

				final EditText end1 = new EditText(activity);
				end1.setHint(activity.getResources().getString(R.string.endTime));
				end1.setCursorVisible(false);
				end1.setFocusable(false);
				end1.setFocusableInTouchMode(false);
				row1.addView(start1, params);
				row1.addView(end1, params);
				// The length check skips an unset slot, which is a single dash; 08:00-12:00 splits
				// into 08:00 and 12:00.
				if (times != null && times.length >= 1 && times[0].length() > 1) {
					String[] s = times[0].split("-");
					start1.setText(s[0]);
					end1.setText(s[1]);
				}

				final EditText start2 = new EditText(activity);
				start2.setHint(activity.getResources().getString(R.string.startTime));
				start2.setCursorVisible(false);
				start2.setFocusable(false);
				start2.setFocusableInTouchMode(false);
				final EditText end2 = new EditText(activity);
				end2.setHint(activity.getResources().getString(R.string.endTime));
				end2.setCursorVisible(false);
				end2.setFocusable(false);
				end2.setFocusableInTouchMode(false);
				row2.addView(start2, params);
				row2.addView(end2, params);
				if (times != null && times.length >= 2 && times[1].length() > 1) {
					String[] s = times[1].split("-");
					start2.setText(s[0]);
					end2.setText(s[1]);
				}

				final EditText start3 = new EditText(activity);
				start3.setHint(activity.getResources().getString(R.string.startTime));
				start3.setCursorVisible(false);
				start3.setFocusable(false);
				start3.setFocusableInTouchMode(false);
				final EditText end3 = new EditText(activity);
				end3.setHint(activity.getResources().getString(R.string.endTime));
				end3.setCursorVisible(false);
				end3.setFocusable(false);
				end3.setFocusableInTouchMode(false);
				row3.addView(start3, params);
				row3.addView(end3, params);
				if (times != null && times.length >= 3 && times[2].length() > 1) {
					String[] s = times[2].split("-");
					start3.setText(s[0]);
					end3.setText(s[1]);
				}

				final EditText start4 = new EditText(activity);
				start4.setHint(activity.getResources().getString(R.string.startTime));
				start4.setCursorVisible(false);
				start4.setFocusable(false);
				start4.setFocusableInTouchMode(false);
				final EditText end4 = new EditText(activity);
				end4.setHint(activity.getResources().getString(R.string.endTime));
				end4.setCursorVisible(false);
				end4.setFocusable(false);
				end4.setFocusableInTouchMode(false);
				row4.addView(start4, params);
				row4.addView(end4, params);
				if (times != null && times.length >= 4 && times[3].length() > 1) {
					String[] s = times[3].split("-");
					start4.setText(s[0]);
					end4.setText(s[1]);
				}

				start1.setOnClickListener(timePickerClick);
				end1.setOnClickListener(timePickerClick);
				start2.setOnClickListener(timePickerClick);
				end2.setOnClickListener(timePickerClick);
				start3.setOnClickListener(timePickerClick);
				end3.setOnClickListener(timePickerClick);
				start4.setOnClickListener(timePickerClick);
				end4.setOnClickListener(timePickerClick);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// 只填了一半的时间段清空
										if (start1.getText().toString()
												.length() == 0
												|| end1.getText().toString()
														.length() == 0) {
											start1.setText("");
											end1.setText("");
										}

										if (start2.getText().toString()
												.length() == 0
												|| end2.getText().toString()
														.length() == 0) {
											start2.setText("");
											end2.setText("");
										}

										if (start3.getText().toString()
												.length() == 0
												|| end3.getText().toString()
														.length() == 0) {
											start3.setText("");
											end3.setText("");
										}

										if (start4.getText().toString()
												.length() == 0
												|| end4.getText().toString()
														.length() == 0) {
											start4.setText("");
											end4.setText("");
										}

										// All four slots are always written; only the first row at
										// 08:00 and 12:00 gives 08:00-12:00,-,-,-.
										silenceTime = start1.getText()
												.toString()
												+ "-"
												+ end1.getText().toString()
												+ ","
												+ start2.getText().toString()
												+ "-"
												+ end2.getText().toString()
												+ ","
												+ start3.getText().toString()
												+ "-"
												+ end3.getText().toString()
												+ ","
												+ start4.getText().toString()
												+ "-"
												+ end4.getText().toString();

										sendCommand("SILENCETIME", silenceTime,
												1);

									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.center_number)
					|| itemId.equals(R.string.center_number2)) { // 中心号码
				// Single phone field, passed through SymbolInputFilter and prefilled from
				// centerPhone; the text is stored, then sent as CENTER.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText inputEdit = new EditText(activity);
				inputEdit.setHint(activity.getResources().getString(
						R.string.center_number));
				inputEdit.setFocusable(true);
				inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				inputEdit.setText(centerPhone);
				SymbolInputFilter.setFilter(inputEdit);
				layout.addView(inputEdit);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										centerPhone = inputEdit.getText()
												.toString();
										sendCommand("CENTER", centerPhone, 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.family_number)
					|| itemId.equals(R.string.family_number2)) { // SOS号码
				// Two phone fields, plus a third for model 174. The SOS parameter always has three
				// comma-separated slots, so 111 and 222 on another model send 111,222, with an
				// empty third slot.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1 = new EditText(activity);
				input1.setHint(activity.getResources().getString(R.string.phoneNumber) + "1");
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				input1.setText(sos1);
				layout.addView(input1);
				SymbolInputFilter.setFilter(input1);

				final EditText input2 = new EditText(activity);
				input2.setHint(activity.getResources().getString(R.string.phoneNumber) + "2");
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				input2.setText(sos2);
				SymbolInputFilter.setFilter(input2);
				layout.addView(input2);

				EditText input3 = null;
				if (this.deviceModel == 174) {
					input3 = new EditText(activity);
					input3.setHint(activity.getResources().getString(R.string.phoneNumber) + "3");
					input3.setFocusable(true);
					input3.setInputType(InputType.TYPE_CLASS_PHONE);
					input3.setText(sos3);
					layout.addView(input3);
				}
				// A final copy lets the confirm listener reach the third field; it is null unless
				// the model is 174, the only case in which the listener reads it.
				final EditText thirdInput = input3;

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sos1 = input1.getText().toString();
										sos2 = input2.getText().toString();
										if (deviceModel == 174) {
											sos3 = thirdInput.getText().toString();
										} else {
											sos3 = "";
										}
										sendCommand("SOS", sos1 + ","
												+ sos2 + "," + sos3, 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.whitelist)) { // 白名单
				String[] whites = null;
				if (whiteList != null) {
					// The text must be longer than 4 characters to be split. Five empty slots are
					// stored as ,,,, which is only 4 characters, so every field stays blank.
					if (whiteList.length() > 4)
						whites = whiteList.split(",");
				}

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText[] inputEdits;
				// Model 174 gets fifteen number fields and the others five.
				if (this.deviceModel == 174) {
					inputEdits= new EditText[15];
				} else {
					inputEdits = new EditText[5];
				}
				for (int i = 0; i < inputEdits.length; i++) {
					inputEdits[i] = new EditText(activity);
					inputEdits[i].setHint(activity.getResources().getString(
							R.string.phoneNumber)
							+ String.valueOf(i + 1));
					inputEdits[i].setFocusable(true);
					inputEdits[i].setInputType(InputType.TYPE_CLASS_PHONE);
					if (whites != null) {
						// Fields beyond the number of stored entries stay empty.
						if (whites.length >= i + 1) {
							inputEdits[i].setText(whites[i]);
						}
					}

					SymbolInputFilter.setFilter(inputEdits[i]);

					layout.addView(inputEdits[i]);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				// Fifteen fields go inside a ScrollView; five fit without one.
				if (inputEdits.length <= 5)
					builder.setView(layout);
				else {
					ScrollView sc = new ScrollView(activity);
					sc.addView(layout);
					builder.setView(sc);
				}

				builder.setTitle(itemId)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// The notice opens next to the command being sent; it does
										// not wait for the user before the send.
										if (deviceModel == 160
												&& Locale.getDefault().toString().contains("it")) {
											showMessageDialog(R.string.notice, R.string.whitelist_note);
										}
										if (deviceModel == 171
												&& (Locale.getDefault().toString().contains("it")
														|| Locale.getDefault().toString().contains("en"))) {
											showMessageDialog(R.string.notice, R.string.whitelist_note);
										}
										// Every field keeps its slot, empty or not, so five fields
										// give exactly four commas.
										for (int i = 0; i < inputEdits.length; i++) {
											if (i == 0) {
												whiteList = inputEdits[i]
														.getText().toString();
											} else {
												whiteList += ","
														+ inputEdits[i]
																.getText()
																.toString();
											}
										}

										sendCommand("WHITELIST1", whiteList, 1);

									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.voice_monitoring)) { // 监听号码
				// Prefilled from the monitor number in the app configuration, not from a device
				// setting.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText inputEdit = new EditText(activity);
				inputEdit.setHint(activity.getResources().getString(
						R.string.monitor_number));
				inputEdit.setFocusable(true);
				inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				inputEdit.setText(AppConfig.getInstance(activity).getMonitorPhone());
				SymbolInputFilter.setFilter(inputEdit);
				layout.addView(inputEdit);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The number is saved locally even when empty, but MONITOR
										// is sent only for a non-empty number.
										AppConfig.getInstance(activity).setMonitorPhone(
												inputEdit.getText().toString());
										if ( inputEdit.getText().toString().length() > 0 ) {
											sendCommand("MONITOR", inputEdit
													.getText().toString(), 1);
										}
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.removeAlert)) { // REMOVE
				// Position 0 close and 1 open, preselected from removeMode and sent as REMOVE.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(removeMode);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										removeMode = spinner
												.getSelectedItemPosition();
										sendCommand("REMOVE", String
												.valueOf(removeMode), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.find_watch)
					|| itemId.equals(R.string.find_the_locator)
					|| itemId.equals(R.string.locating_by_sounds)) { // FIND
				// Confirmation only; the three find entries all send FIND with an empty parameter
				// and wait for the reply.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("FIND", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.shutdown)) { // 关机
				// POWEROFF uses token 10, so the user sees only that it is being sent, with no
				// waiting or polling.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("POWEROFF", "", 10);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.photo)) { // rcapture
				// Confirmation only; sends rcapture with an empty parameter and token 1.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("rcapture", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.languageAndTimeZone)) { // 设置语言(LZ)
				showLanguageDialog();
			} else if (itemId.equals(R.string.voice_timekeeping_switch)) { // CLOCK / AUTOHSW
				// Model 174 preselects autoHsw and sends AUTOHSW. Other models start at position 0
				// and send CLOCK with the position, keeping no stored value.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				if (this.deviceModel == 174) {
					try {
						spinner.setSelection(autoHsw);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (deviceModel == 174) {
											autoHsw = spinner
													.getSelectedItemPosition();
											sendCommand("AUTOHSW", String
													.valueOf(autoHsw), 1);
										} else {
											sendCommand("CLOCK", String
													.valueOf(spinner
															.getSelectedItemPosition()),
													1);
										}
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.profiles)) { // PROFILE
				// Models 163, 165, 166 and 174 get four profiles and model 169 two; the menu
				// offers this entry only to those models.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				ArrayAdapter<String> adapter = null;
				if (this.deviceModel == 165
						|| this.deviceModel == 166
						|| this.deviceModel == 163
						|| this.deviceModel == 174) {
					String[] profileModes = new String[] {
							activity.getResources().getString(R.string.vibrate_and_ring),
							activity.getResources().getString(R.string.ring_down),
							activity.getResources().getString(R.string.alertVibration),
							activity.getResources().getString(R.string.silent_mode) };
					adapter = new ArrayAdapter<String>(
							activity, R.layout.item_spinner, profileModes);
				} else if (this.deviceModel == 169){
					String[] profileModes = new String[] {activity.getResources().getString(R.string.ring_down), activity.getResources().getString(R.string.silent_mode)};
					adapter = new ArrayAdapter<String>(activity, R.layout.item_spinner, profileModes);
				}

				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);

				if (this.deviceModel == 165 || this.deviceModel == 166 || this.deviceModel == 163
						|| this.deviceModel == 174) {
					// Device values 1 to 4 appear at positions 0 to 3.
					spinner.setSelection(profileSetting - 1);
				} else if (this.deviceModel == 169) {
					// Model 169 shows device value 2 at position 0 and 4 at position 1; any other
					// value leaves position 0.
					if(profileSetting == 2) {
                        spinner.setSelection(0);
                    }else if(profileSetting == 4) {
                        spinner.setSelection(1);
                    }
				}

				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Model 169 sends 2 or 4, with 2 for any unexpected
										// position; the others send position plus one, 1 to 4.
										if (deviceModel == 169) {
											switch (spinner.getSelectedItemPosition()) {
												case 0:
													profileSelection = 2;
													break;
												case 1:
													profileSelection = 4;
													break;
												default:
													profileSelection = 2;
													break;
											}
										} else {
											profileSelection = spinner
													.getSelectedItemPosition() + 1;
										}

										sendCommand("PROFILE", String
												.valueOf(profileSelection), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.SOS_number)) { // SOS号码(3个)
				// Three SOS fields, offered in the menu only to model 155; all three are sent as
				// one comma-joined SOS parameter.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1 = new EditText(activity);
				input1.setHint(activity.getResources().getString(R.string.SOS_number1));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				input1.setText(sos1);
				layout.addView(input1);
				final EditText input2 = new EditText(activity);
				input2.setHint(activity.getResources().getString(R.string.SOS_number2));
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				input2.setText(sos2);
				layout.addView(input2);
				final EditText input3 = new EditText(activity);
				input3.setHint(activity.getResources().getString(R.string.SOS_number3));
				input3.setFocusable(true);
				input3.setInputType(InputType.TYPE_CLASS_PHONE);
				input3.setText(sos3);
				layout.addView(input3);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sos1 = input1.getText().toString();
										sos2 = input2.getText().toString();
										sos3 = input3.getText().toString();
										sendCommand("SOS", sos1 + ","
												+ sos2 + "," + sos3, 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.time_format_setting)) { // timeformat
				// Position 0 is the 12-hour entry and 1 the 24-hour entry; the position is sent as
				// timeformat.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.hour_12),
						activity.getResources().getString(R.string.hour_24) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(timeFormatSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										timeFormatSelection = spinner
												.getSelectedItemPosition();
										sendCommand("timeformat", String
												.valueOf(timeFormatSelection), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.date_format)) { // dateformat
				// Three date formats; the position 0 to 2 is sent as dateformat and prefilled from
				// dateFormatSetting.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.date_format_1),
						activity.getResources().getString(R.string.date_format_2),
						activity.getResources().getString(R.string.date_format_3) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(dateFormatSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dateFormatSelection = spinner
												.getSelectedItemPosition();
										sendCommand("dateformat", String
												.valueOf(dateFormatSelection), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.brightness)) { // bl
				// Three brightness entries; the position 0 to 2 is sent as bl.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.brightness_1),
						activity.getResources().getString(R.string.brightness_3),
						activity.getResources().getString(R.string.brightness_5) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				spinner.setSelection(backlightSetting);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										backlightSelection = spinner
												.getSelectedItemPosition();
										sendCommand("bl", String
												.valueOf(backlightSelection), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.maximum_power_saving)) { // UPLOAD5
				// Confirmation only; UPLOAD5 goes out with token 10, so no reply is awaited.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("UPLOAD5", "", 10);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.devicerestart)) { // RESET
				// In this group RESET uses token 10; the 170, 151, 154 group sends RESET with
				// token 1 and waits.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(R.string.sure_send_command)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("RESET", "", 10);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.Restore_factory_settings)) { // 恢复出厂(FACTORY)
				// Here FACTORY waits for the reply with token 1; the 170, 151, 154 group uses
				// token 10.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(R.string.sure_send_command)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("FACTORY", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.energy_Saving_Mode)) { // SLEEPMODE
				// Stored 1 and 2 select their positions and anything else, including the initial
				// empty string, selects disabled; the position is sent as SLEEPMODE.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.disabled),
						activity.getResources().getString(R.string.reactivate_online_by_SMS),
						activity.getResources().getString(R.string.reactivate_online_if_vibrates) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				if (sleepMode.equals("1")) {
					spinner.setSelection(1);
				} else if (sleepMode.equals("2")) {
					spinner.setSelection(2);
				} else {
					spinner.setSelection(0);
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("SLEEPMODE", String
												.valueOf(spinner.getSelectedItemPosition()), 1);
									}
								});

				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.alarmVibration)) { // SENALM
				// Stored 1 selects open and anything else close; the position is sent as SENALM.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] choices = new String[] {
						activity.getResources().getString(R.string.close),
						activity.getResources().getString(R.string.open) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, choices);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				if (senAlm.equals("1")) {
					spinner.setSelection(1);
				} else {
					spinner.setSelection(0);
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("SENALM", String
												.valueOf(spinner.getSelectedItemPosition()), 1);
									}
								});

				builder.create();
				builder.show();
			}
		} else if (this.deviceModel == 71) {
			// Dials the entered number with ACTION_CALL, which needs the call permission, after
			// saving it as the phone number in the configuration; an empty field reopens the
			// dialog.
			if (itemId.equals(R.string.callcenternumber)) { // 本机号码
				LinearLayout l = new LinearLayout(activity);
				l.setOrientation(LinearLayout.VERTICAL);
				final EditText phoneInput = new EditText(activity);
				phoneInput.setHint(activity.getResources().getString(R.string.callcenternumber));
				phoneInput.setFocusable(true);
				phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
				phoneInput.setText(AppConfig.getInstance(activity).getPhoneNumber());
				l.addView(phoneInput);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(l).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.call),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String selfPhone = phoneInput.getText().toString();
								if(selfPhone.length()==0)
								{
									showSettingDialog(activity, itemId);
									return;
								}
								
								AppConfig.getInstance(activity).setPhoneNumber(selfPhone);
								Intent intent = new Intent(Intent.ACTION_CALL,  
										Uri.parse("tel:" + selfPhone));
								activity.startActivity(intent); 
							}
						});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.centernumber)) { // 中心号码(S2)
				// Same as the center number elsewhere but sent as S2, without the input filter.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText inputEdit = new EditText(activity);
				inputEdit.setHint(activity.getResources().getString(R.string.centernumber));
				inputEdit.setFocusable(true);
				inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				inputEdit.setText(centerPhone);
				layout.addView(inputEdit);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								centerPhone = inputEdit.getText().toString();
								sendCommand("S2", centerPhone, 1);
							}
						});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.family_number)) { // SOS号码(S8)
				// Two numbers sent as S8 with an empty third slot, for example 111,222, and sos3
				// reset to empty.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText input1 = new EditText(activity);
				input1.setHint(activity.getResources().getString(R.string.father));
				input1.setFocusable(true);
				input1.setInputType(InputType.TYPE_CLASS_PHONE);
				input1.setText(sos1);
				layout.addView(input1);
				final EditText input2 = new EditText(activity);
				input2.setHint(activity.getResources().getString(R.string.mother));
				input2.setFocusable(true);
				input2.setInputType(InputType.TYPE_CLASS_PHONE);
				input2.setText(sos2);
				layout.addView(input2);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sos1 = input1.getText().toString();
								sos2 = input2.getText().toString();
								sos3 = "";
								sendCommand("S8", sos1 + "," + sos2 + "," + sos3, 1);
							}
						});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.shutdown)) { // 关机(S81)
				// Model 71's shutdown is S81 with token 10, so no reply is awaited.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("S81", "", 10);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.work_pattern)) { // 定时上传(D1)
				// Positions 0, 1 and 2 map to 60, 600 and 3600 seconds and go out as D1; other
				// stored values leave position 0 selected.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				String[] menus = new String[] {
						activity.getResources().getString(R.string.gps_location_60),
						activity.getResources().getString(R.string.gps_location_600),
						activity.getResources().getString(R.string.gps_location_3600) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, menus);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);
				if (uploadTime == 60)
					spinner.setSelection(0);
				else if (uploadTime == 600)
					spinner.setSelection(1);
				else if (uploadTime == 3600)
					spinner.setSelection(2);
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								uploadTime = spinner.getSelectedItemPosition();
								if (uploadTime == 0)
									uploadTime = 60;
								else if (uploadTime == 1)
									uploadTime = 600;
								else if (uploadTime == 2)
									uploadTime = 3600;
								sendCommand("D1", String.valueOf(uploadTime), 1);
							}
						});
				builder.create();
				builder.show();
			}
		} else if (this.deviceModel == 170 || this.deviceModel == 151
				|| this.deviceModel == 154) {
			// Factory reset with token 10 and no reply wait; the dialog body is an empty layout
			// under the title.
			if (itemId.equals(R.string.Restore_factory_settings)) { // 恢复出厂(FACTORY)
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendCommand("FACTORY", "", 10);
							}
						});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.calling_cattle_remotely)) { // 搜索设备(FIND)
				// Confirmation only, sending FIND and waiting for the reply.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("FIND", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.center_number)) { // 中心号码
				// Center number sent as CENTER, without the symbol filter used in the first group.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText inputEdit = new EditText(activity);
				inputEdit.setHint(activity.getResources().getString(
						R.string.center_number));
				inputEdit.setFocusable(true);
				inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				inputEdit.setText(centerPhone);
				layout.addView(inputEdit);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								centerPhone = inputEdit.getText().toString();
								sendCommand("CENTER", centerPhone, 1);
							}
						});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.devicerestart)) { // RESET
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId)
						.setMessage(activity.getResources().getString(R.string.sure_send_command))
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand("RESET", "", 1);
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.voice_monitoring)) { // 监听号码
				// Same local save and non-empty send rule as the monitoring dialog of the first
				// group.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				final EditText phoneInput = new EditText(activity);
				phoneInput.setHint(activity.getResources().getString(R.string.monitor_number));
				phoneInput.setFocusable(true);
				phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
				phoneInput.setText(AppConfig.getInstance(activity)
						.getMonitorPhone());
				layout.addView(phoneInput);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder
						.setTitle(itemId)
						.setView(layout)
						.setNegativeButton(
								activity.getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(
								activity.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AppConfig.getInstance(activity).setMonitorPhone(
												phoneInput.getText().toString());
										if (phoneInput.getText().toString().length() > 0) {
											sendCommand("MONITOR", phoneInput
													.getText().toString(), 1);
										}
									}
								});
				builder.create();
				builder.show();
			} else if (itemId.equals(R.string.work_pattern)) { // 定时上传
				// Offers 60 s, 3600 s or a custom number of seconds. A stored value other than 60
				// or 3600, including 600 or 0, prefills the custom field.
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);

				String[] menus = new String[] {
						activity.getResources().getString(R.string.gps_location_60),
						activity.getResources().getString(R.string.gps_location_3600),
						activity.getResources().getString(R.string.other) };

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						activity, R.layout.item_spinner, menus);
				final Spinner spinner = new Spinner(activity);
				spinner.setAdapter(adapter);

				final EditText input = new EditText(activity);
				input.setHint(activity.getResources().getString(R.string.second));
				input.setFocusable(true);
				input.setInputType(InputType.TYPE_CLASS_PHONE);
				input.setVisibility(View.GONE);

				if (uploadTime == 60) {
					spinner.setSelection(0);
				} else if (uploadTime == 3600) {
					spinner.setSelection(1);
				} else {
					input.setText(String.valueOf(uploadTime));
					input.setVisibility(View.VISIBLE);
					spinner.setSelection(2);
				}

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Other entries hide the field as INVISIBLE, so it keeps its space, unlike
						// the initial GONE.
						if (spinner.getSelectedItemPosition() == 2)
							input.setVisibility(View.VISIBLE);
						else
							input.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				layout.addView(spinner);
				layout.addView(input);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity,
						AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(itemId).setView(layout).setNegativeButton(
						activity.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(
						activity.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Positions 0 and 1 give 60 and 3600. The custom entry needs
								// non-blank text and sends the trimmed number, so an entry of 120
								// sends UPLOAD 120.
								uploadTime = spinner.getSelectedItemPosition();
								if (uploadTime == 0) {
									uploadTime = 60;
								} else if (uploadTime == 1) {
									uploadTime = 3600;
								} else if (uploadTime == 2) {
									if (TextUtils.isEmpty(input.getText().toString().trim())) {
										Toast.makeText(activity,
												R.string.no_empty,
												Toast.LENGTH_SHORT).show();
										return;
									}
									uploadTime = Integer.valueOf(input.getText().toString().trim());
								}
								sendCommand("UPLOAD", String.valueOf(uploadTime), 1);
							}
						});
				builder.create();
				builder.show();
			}
		}
	}

	/**
	 * Adds 0.5 before truncating, so the result is rounded to the nearest pixel: 10 dp at density
	 * 2.625 gives 26.75, which becomes 26 px.
	 */
	public int dpToPx(float dpValue) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Public way for a screen to refresh the cached settings, for example after returning to it;
	 * the activity is swapped first because the request client is built from it.
	 */
	public void reloadSettings(Activity activity, boolean showProgress) {
		this.activity = activity;
		loadDeviceSettings(showProgress);
	}

	/**
	 * Menu ids without an icon entry get setting_default.
	 */
	public int getIconResId(int itemId) {
		if (iconResMap.containsKey(itemId)) {
			return iconResMap.get(itemId);
		} 

		return R.drawable.setting_default;
	}

	/**
	 * Returns the field itself, so a caller that changes the list changes this manager's menu.
	 */
	public List<Integer> getMenuItemIds() {
		return menuItemIds;
	}
}
