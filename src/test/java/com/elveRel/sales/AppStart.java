package com.elveRel.sales;

import android.app.Activity;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;

import org.robolectric.Robolectric;

/**
 * The data side of the app's start, as PasswordEntry.onResume runs it, and its clean-up after a
 * test (the database and the keys are static).
 */
public class AppStart {
	public static Activity start() {
		return start(Robolectric.buildActivity(Activity.class).setup().get());
	}

	public static Activity start(Activity activity) {
		Encrypt.initializeCipher(activity);
		Options.onResume(activity);
		Options.Initialize(activity);
		return activity;
	}

	/** A port of this machine that nothing listens on, for a stand-in server. */
	public static int freePort() throws java.io.IOException {
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	public static void stop() {
		DBAccess.deleteDatabase();
		DBOptions.RefreshOptions();
		Encrypt.setEncryptKey(null);
		Encrypt.setDecryptKey(null);
	}
}
