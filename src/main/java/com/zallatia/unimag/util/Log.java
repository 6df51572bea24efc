package com.zallatia.unimag.util;

/**
 * 
 * Print debug, log or error information, could simply disable or enable all the messages
 * 
 */
public class Log {
	// Enable & Disable the log switch
	private static boolean isLoggingEnabled = true;

	// ALL verbose will be turn off when only set this value to "false",
	// but you still can use Log.d() or Log.i() to print some info.
	private static boolean toDisplayV = false;

	public static void enableLogging() {
		isLoggingEnabled = true;
	}

	/**
	 * Turns off every level at once; the flag is static, so it applies to every caller in the
	 * process.
	 */
	public static void disableLogging() {
		isLoggingEnabled = false;
	}

	public static void v(String tag, String msg) {
		// Verbose output needs both switches on, so disableLogging() silences it even when
		// toDisplayV is true.
		if ((isLoggingEnabled) && (toDisplayV)) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (isLoggingEnabled) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isLoggingEnabled) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (isLoggingEnabled) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (isLoggingEnabled) {
			android.util.Log.e(tag, msg);
		}
	}
}
