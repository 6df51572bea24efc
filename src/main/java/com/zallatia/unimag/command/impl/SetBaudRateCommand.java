/*
 * Builds the SET_BAUD_RATE string by passing 750, the base command, the rate as decimal text and
 * 1500 to CommUtil.packageCommandSetBaudRate.
 */
package com.zallatia.unimag.command.impl;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.util.CommUtil;

public class SetBaudRateCommand extends Command {
	private int baudRate;

	public SetBaudRateCommand(int baudRate) {
		super(Command.SET_BAUD_RATE, 10000);
		this.baudRate = baudRate;
	}

	@Override
	public String createSendCommand() {
		return CommUtil.packageCommandSetBaudRate(750, super.getBaseCommand(), Integer.toString(baudRate), 1500);
	}
}
