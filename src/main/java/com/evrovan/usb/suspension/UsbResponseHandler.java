package com.evrovan.usb.suspension;

import com.evrovan.bluetooth.connect.ATServiceCallback;
import com.evrovan.bluetooth.connect.BluetoothReadThread;
import com.evrovan.communal.FrameParser;
import com.evrovan.communal.callback.Callback;
import com.evrovan.usb.UsbConnect;
import com.evrovan.usbcontroller.UsbResponseListener;

/**
 * What the USB scanner sends reaches the app as the Bluetooth scanner's does: character by
 * character, as the broadcast "evrovan.intent.action.usb.data" that bMobileScanner joins, and its
 * "{x/key/value}" setting replies go to the callback's data listener.
 */
class UsbResponseHandler implements UsbResponseListener {
	private final Callback callback;
	private final FrameParser parser;

	UsbResponseHandler(FloatWindowService service) {
		callback = new ATServiceCallback(service);
		UsbConnect.callback = callback;
		parser = BluetoothReadThread.frameParser(callback);
	}

	@Override
	public void onResponse(String response) {
		for (int i = 0; i < response.length(); i++) {
			String text = parser.filter(String.valueOf(response.charAt(i)));
			if (text.length() > 0) callback.textListener.onText(text);
		}
	}
}
