/*
 * Sends commands, requests and raw text over Bluetooth (mode 0) or USB (mode 1). It owns a
 * RouterListener that passes incoming data to the target callback. Any other mode value makes
 * every send a silent no-op.
 */
package com.evrovan.bluetooth.setting.core;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.bluetooth.control.ConnectSettings;
import com.evrovan.communal.command.Command;
import com.evrovan.communal.command.Request;
import com.evrovan.communal.callback.Callback;
import com.evrovan.communal.listener.DataListener;
import com.evrovan.usb.UsbConnect;
import com.evrovan.usb.control.UsbCommandSender;

public class ConnectionRouter {

	/**
	 * Created in the constructor; it reads mode and target through this router, so a later setMode
	 * also changes how incoming data is handled.
	 */
	public DataListener relayListener;
	int mode = 0;// 0 for bluetooth 1 for usb
	Callback target;

	public ConnectionRouter(Callback target) {
		relayListener = new RouterListener(this);
		this.target = target;
	}

	/**
	 * Not validated; values other than 0 or 1 stop all sending and relaying.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void sendCommand(Command command) {
		switch (this.mode) {
		case 0:
			ConnectSettings.send(command);
			break;
		case 1:
			UsbCommandSender.send(command);
			break;
		}
	}

	public void sendRequest(Request request) {
		switch (this.mode) {
		case 0:
			ConnectSettings.send(request);
			break;
		case 1:
			UsbCommandSender.send(request);
			break;
		}
	}

	public void sendText(String text) {
		switch (this.mode) {
		case 0:
			BluetoothConnect.BluetoothSend(text);
			break;
		case 1:
			UsbConnect.UsbSend(text);
			break;
		}
	}

}
