/*
 * Stores three integer charge levels in a private preferences file, each under its own key, and
 * returns 0 for any level never written. Every getter and setter opens the preferences again from
 * the given context, so the class holds no state of its own.
 */
package com.evrovan.usb.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scanner's charge levels, kept in the app's preferences (0 until set).
 */
public class ChargeSettings {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("ChargeSettings", Context.MODE_PRIVATE);
	}

	public static int getChargeWarn(Context context) { return prefs(context).getInt("ChargeWarn", 0); }
	public static int getFastCharge(Context context) { return prefs(context).getInt("FastCharge", 0); }
	public static int getNormalCharge(Context context) { return prefs(context).getInt("NormalCharge", 0); }

	/**
	 * commit writes synchronously and blocks the calling thread until the write finishes; its
	 * result is ignored.
	 */
	public static void setChargeWarn(Context context, int value) { prefs(context).edit().putInt("ChargeWarn", value).commit(); }
	public static void setFastCharge(Context context, int value) { prefs(context).edit().putInt("FastCharge", value).commit(); }
	public static void setNormalCharge(Context context, int value) { prefs(context).edit().putInt("NormalCharge", value).commit(); }
}
