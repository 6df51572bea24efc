package com.evrovan.usbcontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings what the transfer thread read to the controller's response listener on the main thread.
 */
class ReplyHandler extends Handler {
    final UsbDeviceController controller;

    ReplyHandler(UsbDeviceController controller) {
        super(Looper.getMainLooper());
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        if (controller.responseListener != null) controller.responseListener.onResponse(msg.obj.toString());
    }
}
