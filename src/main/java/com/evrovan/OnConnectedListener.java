package com.evrovan;

/**
 * Told when the scanner's link is up. Set through BluetoothConnect.
 */
public interface OnConnectedListener {
	void Connected();
}
