/*
 * Builds the device-info activity with the default Bluetooth adapter enabled and two bonded
 * devices. It checks the status label, the device count, and the names and class labels, listed in
 * insertion order. It then checks that a Wi-Fi disabled broadcast updates the Wi-Fi label and that
 * the done button finishes the screen.
 */
package com.elveRel.Data.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.elveRel.Data.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The device-info screen with two paired devices (Robolectric's Bluetooth adapter) and the Wi-Fi
 * state broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	/**
	 * BluetoothClass has no public constructor, so it is built through reflection from the raw
	 * class value given.
	 */
	private static BluetoothDevice paired(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	private static String text(aboutDevice screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void itShowsTheBluetoothAndWifiStateAndThePairedDevices() {
		// A LinkedHashSet keeps insertion order, which the expected lists of names and labels
		// depend on.
		Set<BluetoothDevice> devices = new LinkedHashSet<BluetoothDevice>();
		devices.add(paired("00:11:22:33:44:55", "RW420", 0x40680));
		devices.add(paired("50:65:83:0A:0B:0C", "Scanner", 0x1F00));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);

		aboutDevice screen = Robolectric.buildActivity(aboutDevice.class).setup().get();
		assertEquals("On", text(screen, R.id.bluestatus));
		assertEquals("2", text(screen, R.id.numDevices));
		// Every name ends with CRLF, the last one included.
		assertEquals("RW420\r\nScanner\r\n", text(screen, R.id.deviceslbl));
		// Each device gets a class label, in the same order as the names.
		assertEquals("Printer\r\nScanner / Comport\r\n", text(screen, R.id.devicelist));

		screen.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// Idling the main looper delivers the broadcast to the screen's receiver before the label
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Off", text(screen, R.id.wlanstatus));

		screen.findViewById(R.id.doneBtn).performClick();
		// isFinishing shows that the done button calls finish.
		assertTrue(screen.isFinishing());
	}
}
