/*
 * Command for any caller-given base string, passing 10000 to Command.
 */
package com.zallatia.unimag.command.impl;

import com.zallatia.unimag.command.Command;

public class StringCommand extends Command {

	public StringCommand(String receiver) {
		super(receiver,10000);
	}
}
