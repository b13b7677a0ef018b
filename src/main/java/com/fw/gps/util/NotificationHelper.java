package com.fw.gps.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fw.devicesettings.R;

/**
 * Posts the alarm and voice-message notifications, on one channel made by init.
 */
public class NotificationHelper {
	private static final String CHANNEL_ID = "alert";

	public static void init(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
	}

	/**
	 * A notification with the same id replaces the one shown; a tap opens the intent.
	 */
	public static void showNotification(Context context, String title, String text,
			Intent intent, int id) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
				.setContentIntent(pendingIntent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(id, builder.build());
	}
}
