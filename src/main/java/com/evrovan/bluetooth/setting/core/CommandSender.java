package com.evrovan.bluetooth.setting.core;

import android.content.Context;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.communal.command.Command;

/**
 * Sends one setting command (the setting at index in the settings list) through a router.
 */
public class CommandSender {
	final Context context;
	final int index;
	private ConnectionRouter transmitter;
	private String command;
	private boolean needReply;

	public CommandSender(Context context, int index) {
		this.context = context;
		this.index = index;
	}

	public void setTransmitter(ConnectionRouter transmitter) { this.transmitter = transmitter; }

	public void setCommand(String command) { this.command = command; }

	public void setNeedReply(boolean needReply) { this.needReply = needReply; }

	/** A command that needs a reply over Bluetooth has the link's replies go to the router. */
	public void send() {
		if (needReply && transmitter.mode == 0 && BluetoothConnect.BaseInterface != null) {
			BluetoothConnect.BaseInterface.dataListener = transmitter.relayListener;
		}
		transmitter.sendCommand(new Command(command, needReply));
	}
}
