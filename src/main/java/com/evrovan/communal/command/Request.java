package com.evrovan.communal.command;

/**
 * A request for a range setting: its range type and the value, as one "{r/type/value}" frame.
 */
public class Request {
	private final String text;

	public Request(int rangeType, int value) {
		this.text = "{r/" + rangeType + "/" + value + "}";
	}

	public String getText() { return text; }
}
