package com.evrovan.bluetooth.setting.data.value.text;

/**
 * Shows a setting value for reading: the control characters a scanner's prefix or suffix may hold
 * are named, e.g. "\r\n" becomes "<CR><LF>".
 */
public class TextConverter {
	private static final String[] NAMES = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "TAB", "LF",
			"VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC",
			"FS", "GS", "RS", "US" };

	public static String convert(String value) {
		StringBuilder text = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c < NAMES.length) text.append('<').append(NAMES[c]).append('>');
			else text.append(c);
		}
		return text.toString();
	}
}
