package com.evrovan.usb;

import com.evrovan.usbcontroller.UsbDeviceController;

/**
 * The USB link to the scanner: the controller of the floating-button service, which hands it on
 * each time it connects. Text is dropped while there is none.
 */
public class UsbConnect {
	private static UsbDeviceController link;

	public static void setController(UsbDeviceController controller) {
		link = controller;
	}

	public static void UsbSend(String text) {
		if (link != null) link.sendBytes(text.getBytes());
	}
}
