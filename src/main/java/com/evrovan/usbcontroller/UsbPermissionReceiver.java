/*
 * Acts on the result of a USB permission request for a UsbDeviceController and unregisters itself
 * on every broadcast it gets. A granted result for a device that matches the controller's vendor
 * and product ids starts the transfer. A denied result hands the device back to the listener.
 */
package com.evrovan.usbcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

class UsbPermissionReceiver extends BroadcastReceiver {
    final UsbDeviceController controller;

    private final DeviceFoundListener listener;

    public UsbPermissionReceiver(UsbDeviceController controller, DeviceFoundListener listener) {
        super();
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering first means each registration handles only one broadcast, so a new request
        // must register the receiver again.
        controller.context.unregisterReceiver(this); // unregister this receiver
        if (intent.getAction().equals("com.evrovan.USB")) {
            // A denial or a missing granted flag goes to the listener with the device from the
            // extra, even when that device is null.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                listener.onDeviceFound(device);
            } else {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // startTransfer returns early when a transfer task already exists, so a repeated
                // grant does not start a second thread.
                if (device != null) {
                    if (device.getVendorId() == controller.vendorId
                            && device.getProductId() == controller.productId) {
                        // have special device -> start transfer
                        controller.startTransfer(device);
                    }
                }
            }
        }
    }

}
