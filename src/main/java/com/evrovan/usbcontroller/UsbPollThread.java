package com.evrovan.usbcontroller;

/**
 * Watches once a second, until stop is asked for, whether a USB device is attached.
 */
class UsbPollThread extends Thread {
    @Override
    public void run() {
        UsbConnectThread.stopRequested = false;
        while (!UsbConnectThread.stopRequested) {
            UsbConnectThread.connected = UsbConnectThread.hasUsbDevice();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        UsbConnectThread.connected = false;
    }
}
