package com.evrovan.usbcontroller;

import android.hardware.usb.UsbDevice;

/**
 * Gets the matching device when it is found without permission to use it.
 */
interface DeviceFoundListener {
    void onDeviceFound(UsbDevice device);
}
