package com.evrovan;

/**
 * Told when the scanner's link is gone. Set through BluetoothConnect.
 */
public interface OnDisconnectListener {
	void Disconnected();
}
