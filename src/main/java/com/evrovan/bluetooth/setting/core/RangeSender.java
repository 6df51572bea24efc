package com.evrovan.bluetooth.setting.core;

import android.content.Context;

import com.evrovan.communal.command.Request;

/**
 * Sends a range setting's value, with the range type SendDispatcher took from it, through a
 * router.
 */
public class RangeSender {
	final int rangeType;
	private ConnectionRouter transmitter;

	public RangeSender(Context context, int rangeType) {
		this.rangeType = rangeType;
	}

	public void setTransmitter(ConnectionRouter transmitter) { this.transmitter = transmitter; }

	public void send(int value) {
		transmitter.sendRequest(new Request(rangeType, value));
	}
}
