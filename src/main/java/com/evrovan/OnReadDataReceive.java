package com.evrovan;

/**
 * Set through BluetoothConnect.SetOnReadDataReceive; nothing in this app sets or calls one.
 */
public interface OnReadDataReceive {
}
