/*
 * Posts a status-bar notification titled with the app name and showing the given text. It first
 * tries Notification.Builder and falls back to the older constructor if that fails.
 */
package de.alravik.smart.ts3am;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NotificationHandler {
	@SuppressWarnings("deprecation")
	public static void triggerNotification(MainActivity mainActivity, String messageText, boolean intending) {
		NotificationManager nm = (NotificationManager)mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		CharSequence title = mainActivity.getResources().getString(R.string.app_name);
		
		Intent notifyIntent = new Intent(mainActivity, MainActivity.class);
		
		Notification notif = null;
		PendingIntent intent = null;

		// When intending is true, tapping the notification brings back MainActivity, and the flags
		// reuse an existing instance instead of stacking a new one.
		if(intending) {
			try {
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent = PendingIntent.getActivity(mainActivity, 0, notifyIntent, 0);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 
		
		try {
			Notification.Builder builder = new Notification.Builder(mainActivity);
		
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(messageText);
			builder.setSmallIcon(R.mipmap.ic_launcher);
			Bitmap icon = BitmapFactory.decodeResource(mainActivity.getResources(), R.mipmap.ic_launcher);
			builder.setLargeIcon(icon);
		
			// Without an intent the notification has no tap action.
			if(intent != null) builder.setContentIntent(intent);
		
			// build Notification
			notif = builder.build();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// If both attempts fail, notif stays null and the exception from notify below is caught.
		if(notif == null) {
			// Fall back to the old constructor if the builder failed
			try {
				notif = new Notification(R.mipmap.ic_launcher, messageText, 0L);
				if(intent != null) notif.contentIntent = intent;
			} catch(Exception e) { 
				e.printStackTrace(); 
			}
		}
		
		try {
			// The fixed id 1010 makes each new notification replace the previous one.
			nm.notify(1010, notif);
		} catch(Exception e) { 
			e.printStackTrace();
		}
	}
}
