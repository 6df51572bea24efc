package com.evrovan.usb.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;

/**
 * The connection notices by id. A notice is posted by its NotificationThread; a hidden one is kept
 * and shows again on show, a cleared one comes back with the next change of the link.
 */
public class NotifyUtil {
	private static final HashMap<Integer, Notification> hidden = new HashMap<Integer, Notification>();

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static void clear(Context context, int id) {
		manager(context).cancel(id);
	}

	public static void hide(Context context, int id) {
		// the system lists the notices it shows from Android 6 on
		if (Build.VERSION.SDK_INT >= 23) {
			for (StatusBarNotification shown : manager(context).getActiveNotifications())
				if (shown.getId() == id) hidden.put(id, shown.getNotification());
		}
		clear(context, id);
	}

	public static void show(Context context, int id) {
		Notification notice = hidden.remove(id);
		if (notice != null) manager(context).notify(id, notice);
	}
}
