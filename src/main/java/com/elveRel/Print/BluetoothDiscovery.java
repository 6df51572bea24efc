/*
 * Keeps two lists filled in the same order: the bonded devices and the row texts (name over
 * address), so a clicked row's position finds its device. The type dialog's chosen index picks the
 * type string, and the three values are saved together before the activity closes with RESULT_OK.
 */
package com.elveRel.Print;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;

import java.util.ArrayList;

/**
 * Chooses the printer among the bonded Bluetooth devices, then its type (one of those Report
 * prints to), and stores name, address and type in the options.
 */
public class BluetoothDiscovery extends ListActivity {
	/** The device types Report knows. */
	static final String[] TYPES = { "printek", "Zebra RW420", "DataMax MF4te" };
	/**
	 * Same order as the adapter's rows, which is what lets onListItemClick index it by position.
	 */
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		setTitle("Select Printer");
		ArrayList<String> names = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter gives null when the device has no Bluetooth; the list then stays empty
		// and the alert below is shown.
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				devices.add(device);
				names.add(device.getName() + "\n" + device.getAddress());
			}
		}
		if (devices.isEmpty()) Options.showAlert(this, "No paired Bluetooth devices. Pair the printer first.");
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final BluetoothDevice device = devices.get(position);
		// TYPES is both the dialog's labels and the stored values, so the clicked index `which`
		// selects the type string directly.
		new AlertDialog.Builder(this).setTitle("Printer type").setItems(TYPES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DBOptions.options().setBTDeviceName(device.getName());
				DBOptions.options().setBTDeviceAddress(device.getAddress());
				DBOptions.options().setBTDeviceType(TYPES[which]);
				// All three values are set first and saved by one updateDB call, before the result
				// is returned.
				DBOptions.options().updateDB();
				setResult(RESULT_OK);
				finish();
			}
		}).show();
	}
}
