/*
 * Runs the login screen, which has two tabs: a device or plate login at tab index 0 and a
 * user-account login at tab index 1. A click on the login button validates the fields and sends an
 * asynchronous "Login3" request with request code 0, and onResponse handles the reply. On success
 * the reply's nested userInfo or deviceInfo object is passed to applyLoginInfo, possibly after an
 * update prompt. A device login then goes straight on to the next screen, while an account login
 * first fetches the device list with request code 1, which arrives back in onResponse. Remembered
 * logins live in LoginDao, are split per tab, and are shown in the account field's drop-down
 * through AccountAdapter.
 */
package com.fw.abl.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.devicesettings.R;
import com.fw.abl.db.LoginDao;
import com.fw.gps.model.LoginInfo;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.DropEditText;
import com.fw.gps.util.NotificationHelper;
import com.fw.gps.util.WebServiceClient;
import com.fw.map.MapFragment2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends TabActivity implements View.OnClickListener,
		WebServiceClient.ResponseListener {

	/**
	 * Caches the two child views of one drop-down row so getView can reuse a recycled row without
	 * repeated findViewById calls.
	 */
	class ViewHolder {
		TextView nameView;
		ImageButton deleteButton;
	}

	/**
	 * Tab tags; onTabChanged compares the tag it receives against USERNAME_TAB_TAG to decide which
	 * way to swap the field contents.
	 */
	private static String USERNAME_TAB_TAG = "tab_username";
	private static String PLATE_TAB_TAG = "tab_plate";

	private TabHost tabHost;

	private Button loginButton;
	private CheckBox rememberCheck;
	private EditText passwordInput;
	private DropEditText accountInput;
	private Spinner languageSpinner;

	/**
	 * Every stored login from LoginDao, split in onCreate by loginType into deviceRecords (type
	 * "0", tab 0) and userRecords (any other type, tab 1).
	 */
	private List<LoginInfo> allRecords;
	private List<LoginInfo> userRecords;
	private List<LoginInfo> deviceRecords;

	LoginDao historyDb;
	AccountAdapter accountAdapter;

	private ProgressDialog progressDialog;
	/**
	 * Trimmed password from the last login click; applyLoginInfo and onResponse read it later, so
	 * they rely on onClick having run first.
	 */
	private String password;
	/**
	 * Field contents parked by onTabChanged when the user switches tabs, so each tab's text can be
	 * put back on return.
	 */
	private String savedUserName;
	private String savedUserPassword;
	private String savedPlateName;
	private String savedPlatePassword;

	/**
	 * Last parsed server reply; after a successful login it is replaced by the nested info object,
	 * which the update dialog's cancel button later passes to applyLoginInfo.
	 */
	JSONObject response;
	/**
	 * Time of the last accepted login click, used to ignore repeat clicks within one second.
	 */
	private long lastClickTime = 0;

	/**
	 * Builds and shows a new non-cancelable spinner dialog on each message, storing it in
	 * progressDialog so dismissProgressHandler can close it.
	 */
	private Handler showProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Login.this);
				progressDialog.setMessage(getResources().getString(
						R.string.waiting));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Handler dismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows the network-error toast on the handler's thread whatever message arrives.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				Toast.makeText(Login.this, R.string.waring_internet_error, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Copies settings from a successful login reply into AppConfig, then continues by tab: an
	 * account login requests the device list, and a device login opens the next screen. The two
	 * try blocks are separate, so a missing key in the first one skips only the rest of the alarm
	 * and mask settings, not the navigation.
	 */
	private void applyLoginInfo(JSONObject response) {
		try {
			String alarmSwitch = response.getString("warnStr");
			// An empty warnStr falls back to thirteen dash-separated flags, which is enough for
			// the reads of arr[0] through arr[12] below.
			if (alarmSwitch == null || alarmSwitch.length() == 0) {
				alarmSwitch = "0-0-0-1-1-1-1-1-1-1-1-1-1";
			}
			String arr[] = alarmSwitch.split("-");
			AppConfig.getInstance(Login.this).setAlarmAlert(
					Integer.parseInt(arr[0]) == 1);
			AppConfig.getInstance(Login.this).setAlertSound(
					Integer.parseInt(arr[1]) == 1);
			AppConfig.getInstance(Login.this).setAlertVibration(
					Integer.parseInt(arr[2]) == 1);
			// Builds a four-character string from fields 10, 4, 11 and 12, with each flag
			// inverted: 1 becomes "0" and anything else becomes "1". With the default string all
			// four fields are 1, so the result is "0000".
			AppConfig.getInstance(Login.this).setAlarmSet(
					(Integer.parseInt(arr[10]) == 1 ? "0" : "1")
							+ (Integer.parseInt(arr[4]) == 1 ? "0" : "1")
							+ (Integer.parseInt(arr[11]) == 1 ? "0" : "1")
							+ (Integer.parseInt(arr[12]) == 1 ? "0" : "1"));

			// The mask flags and expireState are read here only for a device login (tab 0); for an
			// account login they come per device from the device list in onResponse.
			if (tabHost.getCurrentTab() == 0) {
				String maskState = response.getString("pingbi");
				if (!TextUtils.isEmpty(maskState)) {
					String ms[] = maskState.split("-");
					AppConfig.getInstance(Login.this).setVoiceMonitor(
							Integer.parseInt(ms[0]) == 1);
					AppConfig.getInstance(Login.this).setVoiceScreen(
							Integer.parseInt(ms[1]) == 1);
					AppConfig.getInstance(Login.this).setTapeScreen(
							Integer.parseInt(ms[2]) == 1);
				}
				if (response.has("expireState")) {
					int expireState = response.getInt("expireState");
					AppConfig.getInstance(Login.this).setExpireState(
							expireState);
				}
			}

			// key2018 is reset to empty when absent, so a value from an earlier login does not
			// carry over.
			if (response.has("key2018")) {
				AppConfig.getInstance(Login.this).setKey2018(
						response.getString("key2018"));
			} else {
				AppConfig.getInstance(Login.this).setKey2018("");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			if (tabHost.getCurrentTab() == 1) {
				int userId = response.getInt("userID");
				// Clears the remembered device selection when a different user logs in, so
				// onResponse does not try to reselect another user's device.
				if (AppConfig.getInstance(this).getUserId() != userId) {
					AppConfig.getInstance(this).setSelectedDevice(0);
					AppConfig.getInstance(this).setSelectedDeviceName(null);
				}
				AppConfig.getInstance(this).setUserId(userId);
				AppConfig.getInstance(this).setTimeZone(
						response.getString("timeZone"));

				// Request code 1 sends the reply back to onResponse's device-list branch.
				// PageCount 10000 with PageNo 1 asks for the whole list in one page.
				WebServiceClient client = new WebServiceClient(Login.this,
						1,
						(String) getResources().getText(R.string.waiting),
						"GetDeviceList", true);
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("ID", AppConfig.getInstance(this).getUserId());
				properties.put("PageNo", 1);
				properties.put("PageCount", 10000);
				properties.put("TypeID", 0);
				properties.put("IsAll", true);
				properties.put("Language", Locale.getDefault().toString());
				client.addListener(Login.this);
				client.requestAsync(properties);
			} else {
				// A device login selects its own device directly and stores userId 0, so no
				// device-list request is needed.
				int deviceId = response.getInt("deviceID");
				AppConfig.getInstance(this).setSelectedDevice(deviceId);
				AppConfig.getInstance(this).setSelectedDeviceName(
						response.getString("deviceName"));
				AppConfig.getInstance(this).setSelectedDeviceModel(
						response.getInt("model"));
				AppConfig.getInstance(this).setSelectedDeviceModelName(
						response.getString("modelName"));

				if (response.has("sn")) {
					AppConfig.getInstance(this).setSelectedDeviceSN(
							response.getString("sn"));
				}

				AppConfig.getInstance(this).setUserId(0);
				AppConfig.getInstance(this).setTimeZone(
						response.getString("timeZone"));
				AppConfig.getInstance(this).setShowDw(
						response.getString("showDw"));

				// When the entered password equals the fixed string checked here, the Password
				// screen opens instead of the main screen. This activity is not finished in that
				// case, so back returns to the login screen.
				if (password.trim().equals("123456")) {
					Toast.makeText(Login.this,
							getResources().getString(R.string.passwordtips),
							Toast.LENGTH_SHORT).show();
					Login.this.startActivity(new Intent(Login.this,
							Password.class));
				} else {
					// expireState 0 goes straight to WMain; any other value shows the expired
					// dialog, which reads the stored state set above.
					if (response.getInt("expireState") == 0) {
						Login.this
								.startActivity(new Intent(Login.this,
										WMain.class));
						finish();
					} else {
						showExpiredDialog();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message chosen by the stored expire state (1 or 2; any other value gives an empty
	 * message), then applies the same password check and navigation as a normal login once
	 * confirmed.
	 */
	private void showExpiredDialog() {
		String msg = "";

		if (AppConfig.getInstance(this).getExpireState() == 1) {
			msg = getString(R.string.msg_normal_expired);
		} else if (AppConfig.getInstance(this).getExpireState() == 2) {
			msg = getString(R.string.msg_free_expired);
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.title).setMessage(msg)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (password.trim().equals("123456")) {
							Toast.makeText(Login.this,
									getResources().getString(R.string.passwordtips),
									Toast.LENGTH_SHORT).show();
							Login.this.startActivity(new Intent(Login.this,
									Password.class));
						} else {
							Login.this.startActivity(new Intent(Login.this,
									WMain.class));
							finish();
						}
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * On each ACTION_DOWN, hides the soft keyboard when the touch falls outside the focused
	 * EditText, then dispatches normally. Other actions go to the window first and fall back to
	 * onTouchEvent.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// isTouchOutside returns false for a null focus view, so v is non-null whenever
			// getWindowToken is reached.
			if (isTouchOutside(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Handles both requests: code 0 is the login reply and code 1 is the device-list reply. A
	 * "state" of 0 means success in both. A JSONException at any step stops processing after
	 * printing the trace.
	 */
	@Override
	public void onResponse(String webMethod, int requestCode, String response) {
		try {
			if (requestCode == 0) {
				this.response = new JSONObject(response);
				int code = this.response.getInt("state");
				if (code == 0) {
					AppConfig.getInstance(Login.this).setUserName(
							accountInput.getText().toString());
					AppConfig.getInstance(Login.this).setUserPass(
							passwordInput.getText().toString());

					// When remember is checked, the account is saved under the current tab index
					// as its loginType, matching how onCreate splits the records.
					if (rememberCheck.isChecked()) {
						if (tabHost.getCurrentTab() == 1) {
							// Keeps about five saved logins per tab by deleting the first stored
							// entry of that tab's list once it already holds five.
							if (userRecords.size() == 5) {
								historyDb
										.deleteLogin(userRecords.get(0).account);
							}
						} else {
							if (deviceRecords.size() == 5) {
								historyDb.deleteLogin(deviceRecords.get(0).account);
							}
						}
						LoginInfo info = new LoginInfo();
						info.account = accountInput.getText().toString();
						info.password = passwordInput.getText().toString();
						info.loginType = String.valueOf(tabHost.getCurrentTab());
						historyDb.saveLogin(info);
					}

					int versionCode = getVersionCode();
					if (tabHost.getCurrentTab() == 1) {
						AppConfig.getInstance(this).setLoginType(0);
						// userInfo and deviceInfo arrive as JSON strings, so they are parsed again
						// into their own object, which then replaces the outer reply.
						this.response = new JSONObject(this.response.getString("userInfo"));
					} else {
						AppConfig.getInstance(this).setLoginType(1);
						this.response = new JSONObject(this.response.getString("deviceInfo"));
					}

					// The server version is parsed as a double and compared with the installed
					// versionCode. For example, "13" against 12 shows the update prompt. A
					// versionCode of 0 (lookup failed) skips the check.
					if (versionCode != 0
							&& Double.parseDouble(this.response.getString("version")) > versionCode) {
						final String url = this.response.getString("url");// 下载地址

						AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
						builder.setMessage(R.string.new_version);
						builder.setTitle(R.string.title);
						// Confirming starts the update flow and does not call applyLoginInfo, so
						// login does not continue on that path.
						builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new UpdateManager(Login.this).showNoticeDialog(url);
									}
								});
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										applyLoginInfo(Login.this.response);
									}
								});
						builder.create().show();
					} else {
						applyLoginInfo(this.response);
					}
				} else {
					if (tabHost.getCurrentTab() == 1) {
						Toast.makeText(Login.this, R.string.negative, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(Login.this, R.string.negative1, Toast.LENGTH_LONG).show();
					}
				}
			} else if (requestCode == 1) {
				// The device list is cached in Application; the raw response string is passed
				// along with the parsed array.
				this.response = new JSONObject(response);
				int code = this.response.getInt("state");
				if (code == 0) {
					((Application) this.getApplication()).cacheArray(
							this.response.getJSONArray("arr"), response);
					// Remembers the previously selected device and resets the selection to 0, so a
					// selected device of 0 after the loop means no id in the list matched.
					int selectedId = AppConfig.getInstance(this).getSelectedDevice();

					AppConfig.getInstance(Login.this).setSelectedDevice(0);
					for (int i = 0; i < Application.getArrayData().length(); i++) {
						JSONObject device = Application.getArrayData()
								.getJSONObject(i);
						String maskState = device.getString("pingbi");
						if (selectedId == device.getInt("id")) {
							AppConfig.getInstance(Login.this)
									.setSelectedDevice(device.getInt("id"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceName(device.getString("name"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceModel(device.getInt("model"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceModelName(
											device.getString("modelName"));
							AppConfig.getInstance(Login.this).setCommand(
									device.getString("sendCommand"));
							AppConfig.getInstance(Login.this).setShowDw(
									device.getString("showDw"));

							if (!TextUtils.isEmpty(maskState)) {
								String ms[] = maskState.split("-");
								AppConfig
										.getInstance(Login.this)
										.setVoiceMonitor(
												Integer.parseInt(ms[0]) == 1);
								AppConfig.getInstance(Login.this)
										.setVoiceScreen(
												Integer.parseInt(ms[1]) == 1);
								AppConfig.getInstance(Login.this).setTapeScreen(
										Integer.parseInt(ms[2]) == 1);
							}
							break;
						}
					}
					// With no match, the first device in the list is selected. An empty list
					// leaves the selection at 0.
					if (AppConfig.getInstance(Login.this)
							.getSelectedDevice() == 0) {
						if (Application.getArrayData().length() > 0) {
							JSONObject device = Application.getArrayData()
									.getJSONObject(0);
							String maskState = device.getString("pingbi");
							AppConfig
									.getInstance(Login.this)
									.setSelectedDevice(device.getInt("id"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceName(device.getString("name"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceModel(device.getInt("model"));
							AppConfig.getInstance(Login.this)
									.setSelectedDeviceModelName(device.getString("modelName"));
							AppConfig.getInstance(Login.this).setCommand(
									device.getString("sendCommand"));
							AppConfig.getInstance(Login.this).setShowDw(
									device.getString("showDw"));

							if (!TextUtils.isEmpty(maskState)) {
								String ms[] = maskState.split("-");
								AppConfig
										.getInstance(Login.this)
										.setVoiceMonitor(
												Integer.parseInt(ms[0]) == 1);
								AppConfig.getInstance(Login.this)
										.setVoiceScreen(
												Integer.parseInt(ms[1]) == 1);
								AppConfig.getInstance(Login.this)
										.setTapeScreen(
												Integer.parseInt(ms[2]) == 1);
							}
						}
					}
					if (password.trim().equals("123456")) {
						Toast.makeText(Login.this,
								getResources().getString(R.string.passwordtips),
								Toast.LENGTH_SHORT).show();
						Login.this.startActivity(new Intent(Login.this,
								Password.class));
					} else {
						Login.this
								.startActivity(new Intent(Login.this,
										WMain.class));
						finish();
					}
				} else if (code == 2002) {
					Toast.makeText(Login.this, R.string.negative2,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(Login.this, R.string.negative3,
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the login button and the forgot-password link.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Clicks less than 1000 ms after the last accepted one are dropped. The timestamp is
			// updated before validation, so a rejected attempt also starts the one-second window.
			if (System.currentTimeMillis() - lastClickTime < 1000) {
				return;
			}
			lastClickTime = System.currentTimeMillis();

			// Passes MapFragment2 one of two argument pairs depending on the stored map type; map
			// type 0 passes nothing.
			int type = AppConfig.getInstance(this).getMapType();
			if (type == 1) {
				MapFragment2.saveMapConfig(2, 1);
			} else if (type == 2) {
				MapFragment2.saveMapConfig(1, 1);
			}

			// Map type 1 (the first spinner entry) needs Google Play services, so login stops here
			// if they are unavailable.
			if (AppConfig.getInstance(this).getMapType() == 1) {
				if (!isGooglePlayAvailable()) {
					Toast.makeText(this, R.string.google_not_ready,
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			AppConfig.getInstance(Login.this).setLoginRemember(
					rememberCheck.isChecked());
			String account = accountInput.getText().toString().trim();
			password = passwordInput.getText().toString().trim();

			if (account == null || account.length() == 0) {
				Toast.makeText(Login.this, R.string.negative4,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (password == null || password.length() == 0) {
				Toast.makeText(Login.this, R.string.password_null,
						Toast.LENGTH_LONG).show();
				return;
			}
			
			// Builds the device's current UTC offset as hours:minutes, including daylight saving.
			// For +5:30 the offset is 330 minutes, giving "5:30". For -3:30 it is -210, integer
			// division gives hour -3 and min -30, and Math.abs gives "-3:30".
			int timeZone = (Calendar.getInstance().get(Calendar.ZONE_OFFSET)
					+ Calendar.getInstance().get(Calendar.DST_OFFSET))
					/ (60 * 1000);
			int hour = timeZone / 60;
			int min = timeZone - hour * 60;
			WebServiceClient client = new WebServiceClient(this,
					0, (String) getResources().getText(
							R.string.login_loading), "Login3");
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("Name", account);
			properties.put("Pass", password);
			// The server's LoginType is the reverse of the tab index: the device tab (0) sends 1
			// and the account tab (1) sends 0.
			if (tabHost.getCurrentTab() == 0) {
				properties.put("LoginType", 1);
			} else {
				properties.put("LoginType", 0);
			}
			properties.put("GMT", String.valueOf(hour) + ":"
					+ String.format("%02d", Math.abs(min)));
			properties.put("LoginAPP", AppConfig.loginAppName);// APP 标识
			properties.put("Language", Locale.getDefault().toString());
			client.addListener(Login.this);
			client.requestAsync(properties);
			break;
		case R.id.tv_forgot_password:
			// Passes the same reversed login type that the login request uses.
			startActivity(new Intent(this, ForgotPassword.class).putExtra("loginType", tabHost.getCurrentTab() == 0 ? 1 : 0));
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the tabs, loads saved logins, restores the map type and remembered credentials, and
	 * shows the server note and the privacy dialog for Chinese locales.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		tabHost = getTabHost();
		loginButton = (Button) findViewById(R.id.login_btn);
		rememberCheck = (CheckBox) findViewById(R.id.remember_me_checkbox);

		View usernameIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, null);
		TextView usernameText = (TextView) usernameIndicator
				.findViewById(R.id.tabsText);
		ImageView usernameIcon = (ImageView) usernameIndicator
				.findViewById(R.id.tabsImage);
		usernameText.setText(R.string.account_username);
		usernameIcon.setImageResource(R.drawable.icon_email_selector);

		View plateIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				null);
		TextView plateText = (TextView) plateIndicator.findViewById(R.id.tabsText);
		ImageView plateIcon = (ImageView) plateIndicator.findViewById(R.id.tabsImage);
		plateText.setText(R.string.account_plate);
		plateIcon.setImageResource(R.drawable.icon_bycard_selector);
		findViewById(R.id.tv_forgot_password).setOnClickListener(this);

		// Tab order sets the indices used throughout: the plate tab is added first (index 0) and
		// the username tab second (index 1).
		tabHost.addTab(tabHost.newTabSpec(PLATE_TAB_TAG)
				.setIndicator(plateIndicator).setContent(R.id.llLoginPlate));
		tabHost.addTab(tabHost.newTabSpec(USERNAME_TAB_TAG)
				.setIndicator(usernameIndicator)
				.setContent(R.id.llLoginUsername));

		// On each switch, stores the current text as the outgoing tab's values and loads the
		// incoming tab's saved values, then points the drop-down at that tab's records.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.i(tabId, tabId);
				if (tabId == USERNAME_TAB_TAG) {
					accountInput.setHint(R.string.please_input_account);
					savedUserName = accountInput.getText().toString().trim();
					savedUserPassword = passwordInput.getText().toString()
							.trim();
					accountInput.setText(savedPlateName);
					passwordInput.setText(savedPlatePassword);
					accountAdapter.updateRecords(userRecords);
				} else {
					accountInput.setHint(R.string.authorize_plate);
					savedPlateName = accountInput.getText().toString().trim();
					savedPlatePassword = passwordInput.getText().toString()
							.trim();
					accountInput.setText(savedUserName);
					passwordInput.setText(savedUserPassword);
					accountAdapter.updateRecords(deviceRecords);
				}
			}
		});

		accountInput = (DropEditText) findViewById(R.id.email_input);
		passwordInput = (EditText) findViewById(R.id.password_input);
		languageSpinner = (Spinner) findViewById(R.id.language);

		// Entries whose loginType is "0" go to the device list; every other value, parsed as an
		// integer, goes to the user list.
		userRecords = new ArrayList<>();
		deviceRecords = new ArrayList<>();
		historyDb = new LoginDao(this);
		allRecords = historyDb.queryLogins();
		for (int i = 0; i < allRecords.size(); i++) {
			LoginInfo info = allRecords.get(i);
			if (Integer.parseInt(info.loginType) == 0) {
				deviceRecords.add(info);
			} else {
				userRecords.add(info);
			}
		}
		accountAdapter = new AccountAdapter(this);
		accountInput.setAdapter(accountAdapter);
		String[] types = new String[]{
				getResources().getString(R.string.google),
				getResources().getString(R.string.GD)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_spinner, types);
		languageSpinner.setAdapter(adapter);
		// Map type 0 means unset. For a Chinese locale it becomes 2 with spinner position 1;
		// otherwise the spinner keeps its default position. A stored type n selects position n -
		// 1, which matches onItemSelected storing position + 1.
		if (AppConfig.getInstance(this).getMapType() == 0) {
			if (getResources().getConfiguration().locale.getLanguage()
					.indexOf(Locale.CHINESE.getLanguage()) > -1) {
				AppConfig.getInstance(this).setMapType(2);
				languageSpinner.setSelection(1);
			}
		} else {
			languageSpinner.setSelection(AppConfig.getInstance(this)
					.getMapType() - 1);
		}
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AppConfig.getInstance(Login.this).setMapType(position + 1);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		rememberCheck.setChecked(AppConfig.getInstance(this).isLoginRemember());
		loginButton.setOnClickListener(this);

		// Stored login type 0 is an account login and opens tab 1; anything else opens the device
		// tab.
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			accountInput.setHint(R.string.please_input_account);
			tabHost.setCurrentTab(1);
			accountAdapter.updateRecords(userRecords);
		} else {
			accountInput.setHint(R.string.authorize_plate);
			tabHost.setCurrentTab(0);
			accountAdapter.updateRecords(deviceRecords);
		}

		// Remembered credentials are filled after the tab is chosen, because setCurrentTab can
		// trigger onTabChanged, which rewrites both fields.
		if (AppConfig.getInstance(this).isLoginRemember()) {
			accountInput
					.setText(AppConfig.getInstance(this).getUserName());
			passwordInput
					.setText(AppConfig.getInstance(this).getUserPass());
		}
		NotificationHelper.init(this);
		
		TextView serverText = (TextView) this
				.findViewById(R.id.tv_servers_num);
		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
			serverText.setMovementMethod(LinkMovementMethod.getInstance());
			Spanned spanned = Html.fromHtml(getResources().getString(R.string.servers_num));  
			ForegroundColorSpan[] spans = spanned.getSpans(0,
					spanned.length(), ForegroundColorSpan.class);
			if (spans.length > 0) {
				serverText.setLinkTextColor(spans[0].getForegroundColor());
			}
			serverText.setText(spanned);
		} else {
			serverText.setVisibility(View.GONE);
		}
		
		// Until privacy is accepted, a non-cancelable dialog blocks the screen; choosing exit
		// finishes the activity.
		if (Locale.getDefault().toString().toLowerCase().contains("zh")) {
			if (!AppConfig.getInstance(Login.this).isPrivacy()) {
				TextView textView = new TextView(this);
				textView.setPadding(20, 20, 20, 20);
				String disclaimer = getResources().getString(
						R.string.privacy);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(Html.fromHtml(disclaimer));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.disclaimer_title);
				builder.setView(textView);

				builder.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppConfig.getInstance(Login.this).setPrivacy(true);
							}
						});
				builder.setNegativeButton(R.string.exit,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Login.this.finish();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	/**
	 * Reports every back-key event as handled, so the default back behaviour never runs. Only the
	 * first press (repeat count 0) opens the exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			confirmExit();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(R.string.ExitMsg);
		builder.setTitle(R.string.title);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming ends the whole process instead of just finishing this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	/**
	 * Returns 0 if the package lookup fails; onResponse treats 0 as "skip the version check".
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			String packageName = getPackageName();
			versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public boolean isGooglePlayAvailable() {
		int value = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (value == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the view is an EditText and the touch point lies strictly inside none
	 * of its window bounds. A touch exactly on an edge counts as outside, and any other view type
	 * returns false.
	 */
	public boolean isTouchOutside(View view, MotionEvent ev) {
		if (view != null && (view instanceof EditText)) {
			int[] location = { 0, 0 };
			view.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top
					&& ev.getY() < bottom) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Feeds the account drop-down. updateRecords stores the given list itself rather than a copy,
	 * so removing a row also removes it from userRecords or deviceRecords.
	 */
	private class AccountAdapter extends BaseAdapter {
		private List<LoginInfo> records;
		private Context context;

		public AccountAdapter(Context context) {
			this.context = context;
			records = new ArrayList<LoginInfo>();
		}

		public void updateRecords(List<LoginInfo> records) {
			this.records = records;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return records.size();
		}

		/**
		 * Returns the position rather than a LoginInfo.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through its ViewHolder tag, and reattaches click listeners on
		 * every call so they capture this call's position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			View resultView = null;
			if (convertView == null) {
				holder = new ViewHolder();
				resultView = LayoutInflater.from(this.context).inflate(R.layout.item_drop_edit, parent, false);
				holder.nameView = (TextView) resultView.findViewById(R.id.tv_drop_account);
				holder.deleteButton = (ImageButton) resultView.findViewById(R.id.ibtn_delete);
				resultView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				resultView = convertView;
			}
			holder.nameView.setText(this.records.get(position).account);
			// Picking a row fills both the account and the password from that record and closes
			// the popup.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					accountInput.setText(records.get(position).account);
					passwordInput.setText(records.get(position).password);
					accountInput.dismissPopup();
				}
			});
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(Login.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.title)
							.setMessage(R.string.delete_account)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									accountInput.dismissPopup();
								}
							}).create();
					alertDialog.setButton(getResources().getString(
							R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes the record from the database first, then from the
									// in-memory list at this position, and then refreshes the
									// adapter.
									historyDb
											.deleteLogin(records.get(position).account);
									records.remove(position);
									accountAdapter
											.notifyDataSetChanged();
									accountInput.dismissPopup();
								}
							});
					alertDialog.setButton2(getResources().getString(
							R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									accountInput.dismissPopup();
								}
							});
					alertDialog.show();
				}
			});

			return resultView;
		}
	}
}
