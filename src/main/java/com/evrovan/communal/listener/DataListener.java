package com.evrovan.communal.listener;

/**
 * Gets the key and value of a setting reply from the scanner.
 */
public interface DataListener {
	void onData(String address, String data);
}
