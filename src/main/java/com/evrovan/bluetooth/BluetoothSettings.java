/*
 * Stores only the scanner's address in private shared preferences and turns it back into a device
 * through the default Bluetooth adapter.
 */
package com.evrovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Remembers which bonded device is the scanner.
 */
public class BluetoothSettings {
	private static final String PREFS = "BluetoothSettings";
	private static final String ADDRESS = "ScannerAddress";

	public static void SetScaner(Context context, BluetoothDevice device) {
		// commit writes synchronously, and only the address is kept.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(ADDRESS, device.getAddress()).commit();
	}

	/**
	 * Null when no scanner was set or Bluetooth is missing.
	 */
	public static BluetoothDevice getScaner(Context context) {
		String address = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(ADDRESS, null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Both are checked first because getRemoteDevice needs an adapter and an address.
		if (address == null || adapter == null) return null;
		return adapter.getRemoteDevice(address);
	}
}
