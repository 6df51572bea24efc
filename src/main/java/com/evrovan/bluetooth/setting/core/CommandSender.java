package com.evrovan.bluetooth.setting.core;

import android.content.Context;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.communal.callback.Callback;
import com.evrovan.communal.command.Command;
import com.evrovan.usb.UsbConnect;

/**
 * Sends one setting command through a router; the context and the setting's index in the
 * settings list are not needed to send it.
 */
public class CommandSender {
	private ConnectionRouter transmitter;
	private String command;
	private boolean needReply;

	public CommandSender(Context context, int index) {
	}

	public void setTransmitter(ConnectionRouter transmitter) { this.transmitter = transmitter; }

	public void setCommand(String command) { this.command = command; }

	public void setNeedReply(boolean needReply) { this.needReply = needReply; }

	/** A command that needs a reply has its link's replies (Bluetooth or USB) go to the router. */
	public void send() {
		Callback link = transmitter.mode == 0 ? BluetoothConnect.BaseInterface : UsbConnect.callback;
		if (needReply && link != null) {
			link.dataListener = transmitter.relayListener;
		}
		transmitter.sendCommand(new Command(command));
	}
}
