package com.evrovan.usbcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Map;

/**
 * Finds the first attached device with vendorId and productId, then runs one transfer thread for
 * it.
 */
public class UsbDeviceController {
    /**
     * An empty array used only as the monitor object for close's notify.
     */
    private static final Object[] lock = {};

    final UsbManager usbManager;

    final Context context;

    final int vendorId;

    final int productId;

    boolean closing = false;

    UsbResponseListener responseListener;

    /** if non-null, write this data to interface and set to null **/
    byte[] pendingWrite = null;

    private Thread transferThread;

    // Reference to my transfer task
    private UsbTransferRunnable transferTask;

    Handler replyHandler = new ReplyHandler(this);

    BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this, new PermissionRequester(this));

    // ------------- Public Methods ------------------

    /**
     * Constructor for USB device controller
     * @param context
     * @param vendorId
     * @param productId
     */
    public UsbDeviceController(Context context, int vendorId, int productId) {
        super();
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.vendorId = vendorId;
        this.productId = productId;

        // Scanning runs inside the constructor, so a transfer thread may be running before
        // setResponseListener is called.
        startScan();
    }

    /**
     * attach to a USB device to start main function
     * @param device
     */
    void startTransfer(UsbDevice device) {
        // One transfer task per controller; later calls do nothing until close clears it.
        if (transferTask != null)
            return;
        transferTask = new UsbTransferRunnable(this, device);
        transferThread = new Thread(transferTask);
        transferThread.start();
    }

    /**
     * scans attached devices to look for terminal
     * @param listener - callback to use once terminal has been found without permission
     */
    private void scanDevices(DeviceFoundListener listener) {
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // Only the first matching device is used. The loop stops after it whether or not
            // permission was already held.
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                if (usbManager.hasPermission(device))
                    startTransfer(device);
                else
                    listener.onDeviceFound(device);
                break;
            }
        }
    }

    private void startScan() {
        scanDevices(new PermissionNeededListener(this));
    }

    /**
     * call to make USB connect thread shutdown
     */
    public void close() {
        // The transfer loop checks this only at the end of a pass. A pass can wait 500 ms on write
        // plus 500 ms on read, so the join may block about one second.
        closing = true;
        synchronized (lock) {
            lock.notify();
        }
        try {
            if (transferThread != null)
                transferThread.join();
        } catch (InterruptedException e) {
        }
        // Reset after the join, and the task is cleared, so startTransfer can start a new thread
        // later.
        closing = false;
        transferTask = null;
        transferThread = null;
        try {
            // The receiver may not be registered. The resulting IllegalArgumentException is
            // expected and ignored.
            context.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            // ignore: unregister is not there (normal)
        }
    }

    /**
     * sets the listener for data from the terminal
     **/
    public void setResponseListener(UsbResponseListener listener) {
        responseListener = listener;
    }

    /** sends a byte array out to the interface */
    public synchronized void sendBytes(byte[] bytes) {
        // Replaces any unsent bytes; the transfer thread sends whatever array is here on its next
        // pass.
        pendingWrite = bytes;
    }

}
