package com.elveRel.Scan.SocketScanner;

import android.app.Application;

/**
 * Stand-in for the socket scanner SDK's engine (the SDK is not served). One engine per
 * application counts the screens that use it; the scanner itself would send its scans as the
 * broadcast NOTIFY_DECODED_DATA (extra EXTRA_DECODEDDATA, a char[]) and its errors as
 * NOTIFY_ERROR_MESSAGE (extra EXTRA_ERROR_MESSAGE). Here no scanner is attached.
 */
public class ScannerEngine {
	public static final String NOTIFY_DECODED_DATA = "com.elveRel.Scan.SocketScanner.NOTIFY_DECODED_DATA";
	public static final String NOTIFY_ERROR_MESSAGE = "com.elveRel.Scan.SocketScanner.NOTIFY_ERROR_MESSAGE";
	public static final String EXTRA_DECODEDDATA = "DecodedData";
	public static final String EXTRA_ERROR_MESSAGE = "ErrorMessage";

	private static ScannerEngine instance;
	private int viewCount = 0;

	private ScannerEngine() {
	}

	public static void CreateInstance(Application application, String title) {
		if (instance == null) instance = new ScannerEngine();
	}

	/**
	 * Null before CreateInstance and after Kill.
	 */
	public static ScannerEngine getApplicationInstance() {
		return instance;
	}

	public int getViewCount() { return viewCount; }
	public void increaseViewCount() { viewCount++; }
	public void decreaseViewCount() { if (viewCount > 0) viewCount--; }

	public void Kill() {
		viewCount = 0;
		if (instance == this) instance = null;
	}
}
