package com.evrovan;

/**
 * Told when every connect attempt failed. Set through BluetoothConnect.
 */
public interface OnConnectFailListener {
	void ConnectFailed();
}
