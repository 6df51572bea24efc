package com.evrovan.usb;

import com.evrovan.communal.callback.Callback;
import com.evrovan.usbcontroller.UsbDeviceController;

/**
 * The USB link to the scanner: the controller of the floating-button service, which hands it on
 * each time it connects. Text is dropped while there is none.
 */
public class UsbConnect {
	private static UsbDeviceController link;
	/** What the link reports; its data listener gets the scanner's setting replies. */
	public static Callback callback;

	public static void setController(UsbDeviceController controller) {
		link = controller;
	}

	public static void UsbSend(String text) {
		if (link != null) link.sendBytes(text.getBytes());
	}
}
