/*
 * Builds what the attendance notifications need: the intent that opens FragmentHolder in its
 * check-in list mode, and a notification on the beacon channel.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelnobex.campusm.activity.FragmentHolder;

public class BeaconHelper {

	static final String CHANNEL = "beacon";

	/** Opens the beacon screen. */
	public static Intent getBeaconIntent(Context context) {
		return new Intent(context, FragmentHolder.class);
	}

	/** A notification on the beacon channel, made once; largeIcon may be null. */
	public static Notification createBasicNotification(Context context, PendingIntent contentIntent, String title,
			String text, Bitmap largeIcon) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// The channel is created only when absent. Notification.Builder with a channel id needs
		// API 26 or later.
		if (nm.getNotificationChannel(CHANNEL) == null)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Attendance", NotificationManager.IMPORTANCE_DEFAULT));
		// Auto-cancel removes the notification when the user taps it, which fires contentIntent.
		return new Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title).setContentText(text).setLargeIcon(largeIcon)
				.setContentIntent(contentIntent).setAutoCancel(true).build();
	}
}
