/*
 * Runs the scanner link through the CommunalService base and exposes connect, send and stop to
 * clients bound through ATServiceBinder. The charge setters pass their values to ChargeSettings
 * with this service as context.
 */
package com.evrovan.bluetooth.connect;

import android.content.Intent;
import android.os.IBinder;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.communal.CommunalService;
import com.evrovan.usb.control.ChargeSettings;

/**
 * The bound service that holds the link to the Bluetooth scanner.
 */
public class ATService extends CommunalService {
	private final IBinder binder = new ATServiceBinder(this);

	@Override
	public void onCreate() {
		super.onCreate();
		// The base class's context must be this service before connect or the charge setters use
		// it.
		context = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The link reports through the callback of the latest BluetoothConnect.BindService.
	 */
	public void connect() {
		// Assigned before startConnect so the link starts with the current callback.
		callback = BluetoothConnect.BaseInterface;
		startConnect();
	}

	public void send(String data) {
		sendText(data);
	}

	public void send(byte[] data) {
		sendBytes(data);
	}

	public void stop() {
		// thread stays null until a connection has been started.
		if (thread != null) thread.cancel();
		stopSelf();
	}

	public void setChargeWarn(int value) { ChargeSettings.setChargeWarn(context, value); }
	public void setFastCharge(int value) { ChargeSettings.setFastCharge(context, value); }
	public void setNormalCharge(int value) { ChargeSettings.setNormalCharge(context, value); }
}
