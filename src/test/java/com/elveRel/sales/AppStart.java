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

	/** The first column of the query's first row, e.g. a count(*). */
	public static long count(String sql) {
		android.database.Cursor c = DBAccess.select(sql);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	/** A port of this machine that nothing listens on, for a stand-in server. */
	public static int freePort() throws java.io.IOException {
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/**
	 * The payment-processor stand-in on a free port, for the merchant "Shop" / "K-123" / "77"
	 * that the options are set to.
	 */
	public static Process paymentServer() throws java.io.IOException {
		int port = freePort();
		DBOptions.options().setMWName("Shop");
		DBOptions.options().setMWKey("K-123");
		DBOptions.options().setMWSiteID("77");
		DBOptions.options().setMWServiceURL("http://127.0.0.1:" + port);
		DBOptions.options().updateDB();
		Process server = new ProcessBuilder("python3", "stubs/payment/payment_server.py", "--name", "Shop", "--key", "K-123",
				"--site", "77", "--port", String.valueOf(port)).redirectErrorStream(true).start();
		String line = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
		if (line == null || !line.startsWith("payment processor stand-in")) throw new java.io.IOException("stand-in: " + line);
		return server;
	}

	public static void stop() {
		DBAccess.deleteDatabase();
		DBOptions.RefreshOptions();
		Encrypt.setEncryptKey(null);
		Encrypt.setDecryptKey(null);
	}
}
