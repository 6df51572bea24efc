package com.evrovan.usb.connect.receiver;

import android.hardware.usb.UsbAccessory;

/**
 * Gets the accessory once its use is allowed, and hears when it is unplugged.
 */
public interface UsbAccessoryListener {
    void onAccessoryPermission(UsbAccessory accessory);

    void onAccessoryDetached();
}
