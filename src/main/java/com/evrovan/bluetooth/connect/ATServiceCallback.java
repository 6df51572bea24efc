package com.evrovan.bluetooth.connect;

import android.content.Context;
import android.content.Intent;

import com.evrovan.communal.callback.Callback;

/**
 * The service's callback: each piece of text from the scanner also goes out as the broadcast
 * "evrovan.intent.action.usb.data" (extra "GetData") that bMobileScanner listens for.
 */
public class ATServiceCallback extends Callback {

	public ATServiceCallback(final Context context) {
		final TextListener listeners = textListener;
		textListener = new TextListener() {
			public void onText(String data) {
				context.getApplicationContext().sendBroadcast(new Intent("evrovan.intent.action.usb.data").putExtra("GetData", data));
				listeners.onText(data);
			}
		};
	}
}
