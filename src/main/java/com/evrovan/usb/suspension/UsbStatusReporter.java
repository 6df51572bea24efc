package com.evrovan.usb.suspension;

import android.content.Context;
import android.content.Intent;

/**
 * Reports the stored status value as the broadcast "evrovan.intent.action.usb.readdata" (extra
 * "Status").
 */
class UsbStatusReporter {
	static void report(Context context, Integer value) {
		context.sendBroadcast(new Intent("evrovan.intent.action.usb.readdata").putExtra("Status", value.intValue()));
	}
}
