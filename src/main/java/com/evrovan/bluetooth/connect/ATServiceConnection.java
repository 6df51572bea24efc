/*
 * Holds the ATService handed over when the binder connects, and reports binding as that service's
 * own connected state, with any exception read as unbound; on disconnect it asks the service to
 * connect again before dropping it.
 */
package com.evrovan.bluetooth.connect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ATServiceConnection implements ServiceConnection {

	private ATService service = null;

	public ATService getService() {

		return service;
	}

	public boolean isServiceBound() {

		try {

			return service == null ? false : service.isConnected();

		} catch (Exception e) {

			return false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

		service = ((ATServiceBinder) serviceBinder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		service.startConnect();

		service = null;
	}
}
