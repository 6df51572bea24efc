package com.evrovan.usb.notify;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The connection notices by id. A notice is posted by its NotificationThread; hidden or cleared
 * here, it comes back with the next change of the link.
 */
public class NotifyUtil {

	public static void clear(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static void hide(Context context, int id) {
		clear(context, id);
	}

	public static void show(Context context, int id) {
	}
}
