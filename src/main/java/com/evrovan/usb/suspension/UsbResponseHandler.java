package com.evrovan.usb.suspension;

import com.evrovan.bluetooth.connect.ATServiceCallback;
import com.evrovan.communal.callback.Callback;
import com.evrovan.usbcontroller.UsbResponseListener;

/**
 * What the USB scanner sends reaches the app as the Bluetooth scanner's does: character by
 * character, as the broadcast "evrovan.intent.action.usb.data" that bMobileScanner joins.
 */
class UsbResponseHandler implements UsbResponseListener {
	private final Callback callback;

	UsbResponseHandler(FloatWindowService service) {
		callback = new ATServiceCallback(service);
	}

	@Override
	public void onResponse(String response) {
		for (int i = 0; i < response.length(); i++) {
			callback.textListener.onText(String.valueOf(response.charAt(i)));
		}
	}
}
