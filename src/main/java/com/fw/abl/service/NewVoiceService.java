/*
 * Polls a web service every five seconds for new voice messages and posts a notification when one
 * arrives from a device other than the one currently shown. The background thread only sends an
 * empty message to the handler, which builds the request and sends it asynchronously; results come
 * back through onResponse. onResponse moves voiceId forward so the next poll sends the newest id
 * it has seen as LastID. The first response whose state can be read only clears firstLoad, so
 * messages already waiting at start-up produce no notification.
 */
package com.fw.abl.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.abl.R;
import com.fw.abl.activity.VoiceComm;
import com.fw.gps.util.AppConfig;
import com.fw.gps.util.NotificationHelper;
import com.fw.abl.activity.Application;
import com.fw.gps.util.WebServiceClient;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewVoiceService extends Service implements WebServiceClient.ResponseListener {

	/**
	 * Newest VoiceId seen so far, sent as LastID on each poll; starts at 0.
	 */
	private int voiceId;
	private Thread pollThread = null;
	private boolean firstLoad = true;
	/**
	 * DeviceId of the last item in the latest response, used by sendNotify to pick the device name
	 * and intent extra.
	 */
	int fromDeviceID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here but started in onStart; the loop ends when onDestroy interrupts the sleep.
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {

						// Only signals the handler; the request itself is built on the handler's
						// thread, not on this one.
						mhandler.sendEmptyMessage(0);

						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			// onStart can run again for the same service; starting an already started thread
			// throws, and the catch keeps a single poll thread.
			pollThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// 取消所有通知
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		// The interrupt wakes Thread.sleep with InterruptedException, which leaves the while loop.
		if (pollThread != null)
			pollThread.interrupt();

		super.onDestroy();
	}

	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				WebServiceClient ws = new WebServiceClient(NewVoiceService.this, 0, false,
						"GetVoiceNewAlter");

				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("DeviceID",
						AppConfig.getInstance(NewVoiceService.this).getSelectedDevice());
				
				// Login type 0 sends the user id as ID; any other type sends the selected device
				// id instead.
				if (AppConfig.getInstance(NewVoiceService.this).getLoginType() == 0) {
					property.put("ID", AppConfig.getInstance(NewVoiceService.this)
							.getUserId());
				} else {
					property.put("ID", AppConfig.getInstance(NewVoiceService.this)
							.getSelectedDevice());
				}
				
				property.put("TypeID",
						AppConfig.getInstance(NewVoiceService.this).getLoginType());
				property.put("LastID", voiceId);
				property.put("TimeZones",
						AppConfig.getInstance(NewVoiceService.this).getTimeZone());
				property.put("Language", getResources().getConfiguration().locale
								.getLanguage());

				ws.addListener(NewVoiceService.this);
				ws.requestAsync(property);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	};
	private int alertIndex;

	/**
	 * Builds an intent for VoiceComm and, for login type 0, looks up the sender's name in the
	 * application's device array by matching "id" against fromDeviceID; deviceName stays empty
	 * when there is no match or for other login types.
	 */
	private void sendNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, // 图标
				getResources().getString(R.string.app_name),
				System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;// 消息栏自动消失
		n.defaults |= Notification.DEFAULT_SOUND;// 声音
		n.defaults |= Notification.DEFAULT_VIBRATE;// 震动

		Intent notifyIntent = new Intent();

		String deviceName = "";

		if (AppConfig.getInstance(NewVoiceService.this).getLoginType() == 0) {
			notifyIntent.setClass(NewVoiceService.this, VoiceComm.class);
			notifyIntent.putExtra("deviceId", fromDeviceID);
			for (int i = 0; i < Application.getArrayData().length(); i++) {
				try {
					JSONObject device = Application.getArrayData()
							.getJSONObject(i);
					if (fromDeviceID == device.getInt("id")) {
						deviceName = device.getString("name");
						notifyIntent.putExtra("deviceName", deviceName);
						break;
					}

				} catch (JSONException e) {
					// A bad entry is logged and the search moves on to the next device.
					e.printStackTrace();
				}
			}
		}
		else {
			notifyIntent.setClass(NewVoiceService.this, VoiceComm.class);
		}

		notifyIntent.setClass(NewVoiceService.this, VoiceComm.class);

		PendingIntent pi = PendingIntent.getActivity(NewVoiceService.this, 0,
				notifyIntent, 0);// 设置pendingIntent

		
		n.contentIntent = pi;

		// The notification shown to the user is the one built by NotificationHelper from
		// deviceName, the voice string and notifyIntent.
		NotificationHelper.showNotification(
				NewVoiceService.this,
				deviceName,
				Application.getInstance().getAppContext().getResources()
						.getString(R.string.voice), notifyIntent, 1);

	}

	@Override
	public void onResponse(String methodName, int requestId, String strResult) {
		try {

			JSONObject jsonObject = new JSONObject(strResult);
			int state = jsonObject.getInt("state");

			if (state == 0) {
				JSONArray voiceArray = jsonObject.getJSONArray("arr");

				// Only the last item sets voiceId, and fromDeviceID ends as the last item's
				// DeviceId; e.g. items (VoiceId 11, DeviceId 3), (12, 5) give voiceId 12 and
				// fromDeviceID 5.
				for (int i = 0; i < voiceArray.length(); i++) {

					JSONObject item = voiceArray.getJSONObject(i);
					if (i == voiceArray.length() - 1)
						voiceId = item.getInt("VoiceId");
					fromDeviceID = item.getInt("DeviceId");
				}

				// Messages from the device whose voice screen is being shown do not raise a
				// notification.
				if (!firstLoad) {

					// 第一次不需要读取，防止通知栏有未读消息通知
					if (fromDeviceID != AppConfig.getInstance(NewVoiceService.this)
							.getVoiceShowDevice())
						sendNotify();

				} else
					firstLoad = false;

			} else
				firstLoad = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
