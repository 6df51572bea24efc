package com.evrovan.usbcontroller;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

/**
 * Asks the user for permission to use the device; the answer comes back as the broadcast
 * "com.evrovan.USB" to the controller's permission receiver.
 */
class PermissionRequester implements DeviceFoundListener {
    final UsbDeviceController controller;

    PermissionRequester(UsbDeviceController controller) {
        this.controller = controller;
    }

    public void onDeviceFound(UsbDevice device) {
        controller.context.registerReceiver(controller.permissionReceiver, new IntentFilter("com.evrovan.USB"));
        PendingIntent answer = PendingIntent.getBroadcast(controller.context, 0, new Intent("com.evrovan.USB"), 0);
        controller.usbManager.requestPermission(device, answer);
    }
}
