package com.evrovan.communal;

/**
 * Switches a connection's notice from connecting to connected.
 */
public class ConnectStateObserver {
	private NotificationThread thread;

	public ConnectStateObserver(NotificationThread thread) {
		this.thread = thread;
	}

	public void connected() {
		thread.notificationManager.cancel(NotificationThread.connectingNotifyId);
		thread.showConnected();
	}
}
