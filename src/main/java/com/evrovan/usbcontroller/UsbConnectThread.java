package com.evrovan.usbcontroller;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Iterator;
import java.util.Map;

/**
 * UsbConnectThread - starts the USB connect thread. Only one thread is
 * active at a time.
 */

public class UsbConnectThread {
    static Context appContext;            // application context reference
    static private Thread connectThread; // reference to the single thread
    static boolean connected = false;   // true usb is connected and device can comm
    static boolean stopRequested = false; // normally false, true if stop was called
    static private UsbManager usbManager;// our reference to the system usb mgr
    
    /** optional callback to get device messages sent to us */
    static Handler messageHandler = new UsbMessageHandler();
    
    /**
     * True when the system reports at least one USB device of any kind. Requires start to have set
     * usbManager.
     */
    static boolean hasUsbDevice() {
        @SuppressWarnings("rawtypes")
        Map deviceList = usbManager.getDeviceList();
        @SuppressWarnings("rawtypes")
        Iterator deviceIterator = deviceList.values().iterator();
        return (deviceIterator.hasNext());
    }
    
    public static void start(Context context) {
        // stop only raises a flag and does not wait, so the old thread may still be alive here.
        stop();         // stop the thread if it's running
        // Only the first context and UsbManager are kept for the life of the class.
        if (appContext == null)
            appContext = context;
        
        if (usbManager == null)
            usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        
        // start the thread if it's not running
        if (connectThread == null || !connectThread.isAlive()) {
            connectThread = null;
            connectThread = new UsbPollThread();
            connectThread.start();
        }
    }

    public static void stop() {
        stopRequested = true;
        return;
    }
}
