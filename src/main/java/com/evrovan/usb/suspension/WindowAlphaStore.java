package com.evrovan.usb.suspension;

import android.content.Context;

/**
 * Stores the floating button's alpha, which FloatWindowPrefs reads back.
 */
class WindowAlphaStore {
	static void saveAlpha(Context context, int value) {
		FloatWindowPrefs.prefs(context).edit().putInt("alpha", value).apply();
	}
}
