package com.evrovan.usbcontroller;

/**
 * Gets the text the device sends, as each read brings it.
 */
public interface UsbResponseListener {
    void onResponse(String response);
}
