package com.elveRel.Scan.SocketScanner;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the socket scanner SDK's pairing screen (the SDK is not served): it only says
 * where a scanner is paired.
 */
public class EzPairActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Pair the scanner in the system's Bluetooth settings.");
		setContentView(text);
	}
}
