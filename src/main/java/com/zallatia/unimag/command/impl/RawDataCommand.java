/*
 * Sends a caller-given base command packaged by CommUtil.packageRawDataCommand with the values 200
 * and 1600.
 */
package com.zallatia.unimag.command.impl;

import com.zallatia.unimag.command.Command;
import com.zallatia.unimag.util.CommUtil;

public class RawDataCommand extends Command {

	public RawDataCommand(String receiver) {
		super(receiver, 5000);
	}

	@Override
	public String createSendCommand() {
		return CommUtil.packageRawDataCommand(200, super.getBaseCommand(), 1600);
	}
}
