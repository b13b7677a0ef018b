package com.fw.abl.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fw.devicesettings.R;
import com.fw.abl.activity.Application;
import com.fw.abl.activity.DeviceMessage;
import com.fw.abl.activity.VoiceComm;
import com.fw.abl.activity.WMain;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.NotificationHelper;
import com.fw.gps.util.WebServiceClient;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that polls every 10 seconds for new warnings and voice messages and posts a
 * notification for each.
 */
@TargetApi(Build.VERSION_CODES.O)
public class Alert extends Service implements WebServiceClient.ResponseListener {

	private Thread pollThread = null;
	private int lastWarnId;
	private int lastVoiceId;
	private final int warnRequestType = 0;
	private final int voiceRequestType = 1;
	private static int loginRequestType = 100;
	/**
	 * The first response of each kind only records the newest id. Items that existed before the
	 * service started are not shown as new.
	 */
	private boolean skipVoiceResponse = true;
	private boolean skipWarnResponse = true;


	/**
	 * Each tick sends both requests unless alarm alerts are off. Exceptions are caught so one
	 * failing tick does not crash the process.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (!AppConfig.getInstance(Alert.this).isAlarmAlert()) {
					return;
				}
				requestWarnList();
				requestVoiceList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	

	private void requestWarnList()
	{
		WebServiceClient client = new WebServiceClient(this, warnRequestType, false, "GetNewWarn");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		// Login type 0 sends the user id. Any other type sends the selected device.
		if (AppConfig.getInstance(Alert.this).getLoginType() == 0) {
			properties.put("ID", AppConfig.getInstance(this).getUserId());
		} else {
			properties.put("ID", AppConfig.getInstance(this).getSelectedDevice());
		}
		properties.put("TypeID", AppConfig.getInstance(this).getLoginType());
		properties.put("LastID", lastWarnId);
		properties.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		properties.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(properties);
	}
	
	private void requestVoiceList() {
		WebServiceClient client = new WebServiceClient(this, voiceRequestType, false, "GetVoiceNewAlter");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("DeviceID", AppConfig.getInstance(this).getSelectedDevice());
		if (AppConfig.getInstance(Alert.this).getLoginType() == 0) {
			properties.put("ID", AppConfig.getInstance(this).getUserId());
		} else {
			properties.put("ID", AppConfig.getInstance(this).getSelectedDevice());
		}
		properties.put("TypeID", AppConfig.getInstance(this).getLoginType());
		properties.put("LastID", lastVoiceId);
		properties.put("TimeZones", AppConfig.getInstance(this).getTimeZone());
		properties.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(properties);		
	}		
	
	private void loginServer() {
		// The offset is reduced to minutes and formatted as hours:minutes. For example, +5:30
		// gives 330, then 5 and 30, then "5:30". -3:30 gives -210, then -3 and -30, and Math.abs
		// turns that into "-3:30".
		int gmtOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
		gmtOffset = gmtOffset / 60 / 1000;
		int hours = gmtOffset / 60;
		int mins = gmtOffset - hours * 60;
		WebServiceClient client = new WebServiceClient(this, loginRequestType, false, "Login3");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("Name", AppConfig.getInstance(this).getUserName());
		properties.put("Pass", AppConfig.getInstance(this).getUserPass());
		properties.put("LoginType", AppConfig.getInstance(this).getLoginType());
		properties.put("GMT", hours + ":" + String.format("%02d", Math.abs(mins)));
		properties.put("LoginAPP", AppConfig.loginAppName);
		properties.put("Language", Locale.getDefault().toString());
		client.addListener(this);
		client.requestAsync(properties);
	}
	
	private void showWarnNotification(int deviceId, int warnId, String warnTxt, String warnTime)
	{
		String deviceName = "";
		String sn = "";
		Intent intent = new Intent();
		if (AppConfig.getInstance(Alert.this).getLoginType() == 0) {
			intent.setClass(this, DeviceMessage.class);
			intent.putExtra("deviceId", deviceId);
			// If no device matches "id", the name and sn stay empty, so the title has no "ID:"
			// suffix.
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					JSONObject device = Application.getArrayData().getJSONObject(i);
					if (deviceId == device.getInt("id")) {
						deviceName = device.getString("name");
						sn = device.getString("sn");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			intent.setClass(this, DeviceMessage.class);
			deviceName = AppConfig.getInstance(this).getSelectedDeviceName();
			sn = AppConfig.getInstance(this).getSelectedDeviceSN();
		}
		// Warn and voice notifications both use id + 100000. A warnId equal to a voiceId shares
		// one slot, so the later one replaces the earlier.
		NotificationHelper.showNotification(this, deviceName + ((!TextUtils.isEmpty(sn))?("ID:"+sn):""), warnTxt+" "+warnTime, intent, warnId + 100000);
	}

	private void showVoiceNotification(int deviceId, int voiceId) {
		String deviceName = "";
		String sn = "";
		Intent intent = new Intent();
		Application app = (Application)this.getApplication();
		if (AppConfig.getInstance(this).getLoginType() == 0) {
			intent.setClass(this, VoiceComm.class);
			intent.putExtra("deviceId", deviceId);
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					JSONObject device = Application.getArrayData().getJSONObject(i);
					if (deviceId == device.getInt("id")) {
						deviceName = device.getString("name");
						sn = device.getString("sn");
						intent.putExtra("deviceName", deviceName);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			intent.setClass(this, VoiceComm.class);
			deviceName = AppConfig.getInstance(this).getSelectedDeviceName();
			sn = AppConfig.getInstance(this).getSelectedDeviceSN();
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NotificationHelper.showNotification(this, deviceName + ((!TextUtils.isEmpty(sn))?("ID:"+sn):""), app.getAppContext().getResources().getString(R.string.voice_new2), intent, voiceId + 100000);
	}
	
	@Override
	public void onResponse(String tag, int requestType, String result) {
		JSONObject json = null;
		try {
			json = new JSONObject(result);
			if (requestType == warnRequestType) {
				if (skipWarnResponse) {
					skipWarnResponse = false;
					// On the first response, only a state 0 reply sets the baseline id.
					if (json.getInt("state") == 0)
						lastWarnId = json.getInt("id");
					return;
				}
				int state = json.getInt("state");
				if(state == 0){
					lastWarnId = json.getInt("id");
					showWarnNotification(json.getInt("deviceID"), json.getInt("id"), json.getString("warnTxt"), json.getString("warnTime"));
				} else if (state == 3001) {
					if ((AppConfig.getInstance(this).getKey2018() != null) &&
							(AppConfig.getInstance(this).getKey2018().length() > 0)) {
						loginServer();
					}
				}
			} else if (requestType == voiceRequestType) {
				if (skipVoiceResponse) {
					skipVoiceResponse = false;
					// The baseline is the VoiceId of the last array element.
					JSONArray arr = json.getInt("state") == 0 ? json.getJSONArray("arr") : new JSONArray();
					if (arr.length() > 0)
						lastVoiceId = arr.getJSONObject(arr.length() - 1).getInt("VoiceId");
					return;
				}
				if (json.getInt("state") == 0) {
					JSONArray arr = json.getJSONArray("arr");
					for(int i = 0; i < arr.length(); i++) {
						JSONObject voiceData = arr.getJSONObject(i);
						// lastVoiceId advances to the last element's VoiceId whether or not that
						// item is notified.
						if (i == (arr.length() - 1)) {
							lastVoiceId = voiceData.getInt("VoiceId");
						}
						// No notification is posted for the device that getVoiceShowDevice
						// returns.
						if (AppConfig.getInstance(this).getVoiceShowDevice() != voiceData.getInt("DeviceId")) {
							showVoiceNotification(voiceData.getInt("DeviceId"), voiceData.getInt("VoiceId"));
						}
					}
				}
			} else if (requestType == loginRequestType) {
				int state = json.getInt("state");
				if (state == 0) {
					if (AppConfig.getInstance(this).getLoginType() == 0) {
						try {
							// key2018 comes from userInfo for login type 0 and from deviceInfo
							// otherwise. A missing key stores "", which disables the 3001
							// re-login.
							JSONObject userInfo = new JSONObject(json.getString("userInfo"));
							if (userInfo.has("key2018")) {
								AppConfig.getInstance(this).setKey2018(userInfo.getString("key2018"));
							} else {
								AppConfig.getInstance(this).setKey2018("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							JSONObject deviceInfo = new JSONObject(json.getString("deviceInfo"));
							if (deviceInfo.has("key2018")) {
								AppConfig.getInstance(this).setKey2018(deviceInfo.getString("key2018"));
							} else {
								AppConfig.getInstance(this).setKey2018("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Any non-zero login state ends the whole process.
					android.os.Process.killProcess(android.os.Process.myPid());   
					System.exit(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The thread is only created here. It is started from onStart, and a second start throws
		// IllegalThreadStateException, which the catch there prints.
		pollThread = new Thread(new Runnable(){
			public void run() {
				try {
					for(;;) {
						handler.sendEmptyMessage(0);
						Thread.sleep(10 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
			}
		});
	}

	@Override
	public void onDestroy() {
		NotificationManager notificationManager = (NotificationManager) Alert.this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		if (pollThread != null) {
			// The interrupt breaks the sleep, and the InterruptedException ends the loop.
			pollThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			pollThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification n;
		PendingIntent pi = PendingIntent.getActivity(Alert.this, 0, new Intent(Alert.this, WMain.class), 0);
		
		//	兼容Android 8.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel nc = new NotificationChannel(getString(R.string.notification_id), getString(R.string.notification_id), NotificationManager.IMPORTANCE_MAX);
			nc.enableLights(false);
			nc.setShowBadge(false);
			nc.enableVibration(false);
			nc.setSound(null, null);
			nm.createNotificationChannel(nc);

			Notification.Builder builder = new Notification.Builder(this)
					.setChannelId(getString(R.string.notification_id))
					.setAutoCancel(true)
					.setContentIntent(pi)
					.setWhen(System.currentTimeMillis());
			n = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setAutoCancel(true)
					.setContentIntent(pi)
					.setWhen(System.currentTimeMillis());
			n = builder.build();
		}
		// On Android 8.0 and later the channel settings govern, so this vibrate default only takes
		// effect on older versions.
		n.defaults = Notification.DEFAULT_VIBRATE;
		// Id 1 is the ongoing foreground notification. Calling cancelAll in onDestroy also clears
		// it.
		startForeground(1, n);
		// The base onStartCommand calls onStart, which is what starts the poll thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
