package com.fw.gps.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fw.devicesettings.R;

/**
 * Posts the alarm and voice-message notifications, with sound and vibration as AppConfig's alarm
 * settings say: one channel per combination (alert0..alert3), made by init.
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "alert";

	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			for (int i = 0; i < 4; i++) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID + i,
						context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
				if ((i & 1) == 0) {
					channel.setSound(null, null);
				}
				channel.enableVibration((i & 2) != 0);
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
						.createNotificationChannel(channel);
			}
		}
	}

	/**
	 * A notification with the same id replaces the one shown; a tap opens the intent.
	 */
	public static void showNotification(Context context, String title, String text,
			Intent intent, int id) {
		int defaults = 0;
		if (AppConfig.getInstance(context).isAlertSound()) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (AppConfig.getInstance(context).isAlertVibration()) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				CHANNEL_ID + (defaults & 3)).setDefaults(defaults)
				.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
				.setContentIntent(pendingIntent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(id, builder.build());
	}
}
