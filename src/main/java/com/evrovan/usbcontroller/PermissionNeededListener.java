package com.evrovan.usbcontroller;

/**
 * The first scan's answer to a device without permission: ask for it.
 */
class PermissionNeededListener extends PermissionRequester {
    PermissionNeededListener(UsbDeviceController controller) {
        super(controller);
    }
}
