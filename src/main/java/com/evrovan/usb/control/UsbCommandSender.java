package com.evrovan.usb.control;

import com.evrovan.communal.command.Command;
import com.evrovan.communal.command.Request;
import com.evrovan.usb.UsbConnect;

/**
 * Sends setting commands and requests over the USB link.
 */
public class UsbCommandSender {
	public static void send(Command command) {
		UsbConnect.UsbSend(command.getText());
	}

	public static void send(Request request) {
		UsbConnect.UsbSend(request.getText());
	}
}
