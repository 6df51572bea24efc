package com.evrovan.communal.command;

/**
 * A setting command for the scanner, sent as one "{...}" frame; a reply, when the command asks
 * for one, comes back as a "{x/key/value}" frame.
 */
public class Command {
	private final String text;
	private final boolean needReply;

	public Command(String command, boolean needReply) {
		this.text = "{" + command + "}";
		this.needReply = needReply;
	}

	public String getText() { return text; }

	public boolean needsReply() { return needReply; }
}
