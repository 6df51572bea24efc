package com.evrovan.usb.notify;

import com.evrovan.communal.NotificationThread;
import com.evrovan.communal.io.ThreadHolder;

/**
 * Ties a connection notice to its thread until the thread ends.
 */
public class NotifyHelper extends ThreadHolder {

	public NotifyHelper(NotificationThread thread) {
		super(thread);
	}

	public void release() {
		thread = null;
		text = "";
	}
}
