/*
 * A GET_SETTINGS command whose response is valid only if the base check passes and the second byte
 * is 2.
 */
package com.zallatia.unimag.command.impl;

import com.zallatia.unimag.command.Command;

public class GetSettingCommand extends Command {
	public GetSettingCommand() {
		super(Command.GET_SETTINGS, 10000);
	}

	@Override
	public boolean isResponseFormatValid() {
		if (!super.isResponseFormatValid()) {
			return false;
		}
		
		return (2 == responseByteArray[1]);
	}
}
