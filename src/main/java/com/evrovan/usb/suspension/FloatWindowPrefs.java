package com.evrovan.usb.suspension;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The floating button's stored settings: its style (1 to 3, 0 for the layout's own), its alpha,
 * and whether a status value is reported with each command.
 */
class FloatWindowPrefs {
	static final String NAME = "FloatWindow";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	static int getBtnBg(Context context) {
		return prefs(context).getInt("btnBg", 0);
	}

	static int getAlpha(Context context) {
		return prefs(context).getInt("alpha", 255);
	}

	static boolean isStatusEnabled(Context context) {
		return prefs(context).getBoolean("statusEnabled", false);
	}

	static String getStatusValue(Context context) {
		return prefs(context).getString("statusValue", "0");
	}
}
