package com.evrovan;

/**
 * Gets each piece of text the scanner sends. Set through BluetoothConnect.
 */
public interface OnDataReceive {
	void DataReceive(String data);
}
