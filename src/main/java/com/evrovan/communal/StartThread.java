package com.evrovan.communal;

import android.bluetooth.BluetoothDevice;

import com.evrovan.bluetooth.BluetoothSettings;
import com.evrovan.bluetooth.connect.BluetoothConnectThread;
import com.evrovan.bluetooth.connect.ConnectNotification;

/**
 * Starts a service's connection to the stored scanner: the stream thread and its notice, which
 * starts the stream.
 */
public class StartThread extends Thread {
	private CommunalService service;

	public StartThread(CommunalService service) {
		this.service = service;
	}

	@Override
	public void run() {
		BluetoothDevice device = BluetoothSettings.getScaner(service.context);
		if (device == null) return;
		if (service.thread != null) service.thread.cancel();
		service.thread = new BluetoothConnectThread(device, service.context, service.callback);
		service.notifyThread = new ConnectNotification(service.context, service.thread);
		service.notifyThread.start();
	}
}
