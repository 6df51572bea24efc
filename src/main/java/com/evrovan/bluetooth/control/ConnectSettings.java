package com.evrovan.bluetooth.control;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.communal.command.Command;
import com.evrovan.communal.command.Request;

/**
 * Sends setting commands and requests over the Bluetooth link.
 */
public class ConnectSettings {
	public static void send(Command command) {
		BluetoothConnect.BluetoothSend(command.getText());
	}

	public static void send(Request request) {
		BluetoothConnect.BluetoothSend(request.getText());
	}
}
