package com.evrovan.communal.command;

/**
 * A setting command for the scanner, sent as one "{...}" frame; a reply comes back as a
 * "{x/key/value}" frame.
 */
public class Command {
	private final String text;

	public Command(String command) {
		this.text = "{" + command + "}";
	}

	public String getText() { return text; }
}
