package com.evrovan.usbcontroller;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

class UsbTransferRunnable implements Runnable {

    final UsbDeviceController controller;

    private final UsbDevice device;

    UsbTransferRunnable(UsbDeviceController controller, UsbDevice device) {
        this.controller = controller;
        this.device = device;
    }

    @Override
    public void run() {
        // runs until the controller is closing

        UsbDeviceConnection connection = controller.usbManager.openDevice(device);
        // On open or claim failure, the thread just ends. transferTask stays set until close, so
        // startTransfer will not start another.
        if (connection == null) {
            return;
        }

        // configure the device
        if (!connection.claimInterface(device.getInterface(1), true)) { // forcing claim also forces a detach
            connection.close();
            return;
        }
        // 0x40 is a host-to-device vendor request to the device. These are sent in this order
        // before any bulk transfer, and their results are not checked.
        connection.controlTransfer(0x40, 0, 0, 0, null, 0, 0);
        connection.controlTransfer(0x40, 0, 1, 0, null, 0, 0);
        connection.controlTransfer(0x40, 0, 2, 0, null, 0, 0);
        connection.controlTransfer(0x40, 3, 0x1a, 0, null, 0, 0);
        connection.controlTransfer(0x40, 2, 0, 0, null, 0, 0);
        connection.controlTransfer(0x40, 4, 8, 0, null, 0, 0);

        // set up the endpoints
        UsbInterface ui = device.getInterface(1);
        UsbEndpoint usbEpIn = null, usbEpOut = null;
        for (int i = 0; i < ui.getEndpointCount(); i++) {
            if (ui.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ui.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
                    usbEpIn = ui.getEndpoint(i);
                else
                    usbEpOut = ui.getEndpoint(i);
            }
        }

        // now loop reading and sending message, and send messages in transmit
        // queue
        do {
            // At most one pending write goes out per pass, with a 500 ms timeout, before the read.
            // It is taken before the transfer, so bytes handed in meanwhile wait for the next pass.
            byte[] write;
            synchronized (controller) {
                write = controller.pendingWrite;
                controller.pendingWrite = null;
            }
            if (write != null) {
                connection.bulkTransfer(usbEpOut, write, write.length, 500);
            }

            byte[] readBuffer = new byte[1024];
            StringBuilder buffer = new StringBuilder();
            // Reads up to 1024 bytes, waiting at most 500 ms. A negative length yields no text.
            int readLen = connection.bulkTransfer(usbEpIn, readBuffer, 1024, 500);
            if (readLen >= 0) {
                // Zero bytes are dropped. Each other byte becomes one char with no charset
                // decoding.
                for (int n = 0; n < readLen; n++)
                    if (readBuffer[n] != 0)
                        buffer.append((char) readBuffer[n]);
            }

            // Only non-empty reads are posted, as message what 0 with the StringBuilder as obj.
            if (buffer.toString() != null && !buffer.toString().equals(""))
                controller.replyHandler.obtainMessage(0, buffer).sendToTarget();

        } while (!controller.closing);
        connection.releaseInterface(ui);
        connection.close();
    }
}
