package com.elveRel.Scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elveRel.Scan.SocketScanner.ScannerEngine;
import com.elveRel.sales.bMobileSalesApplication;
import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.bluetooth.connect.ATService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each scanner path ends as the local broadcast BMOBILESCANRESULT that InvoiceEdit listens for;
 * the test's receiver stands where InvoiceEdit's does, with the scanner registered as InvoiceEdit
 * registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private final List<String> scans = new ArrayList<String>();
	private Activity screen;
	private bMobileScanner scanner;

	private final BroadcastReceiver invoiceEdit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String json = intent.getStringExtra(bMobileScanConstants.IntentStringExtra);
			scans.add(new Gson().fromJson(json, bMobilescanResult.class).OriginalScanValue);
		}
	};

	@Before
	public void register() {
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		scanner = new bMobileScanner();
	}

	private void registerScanner() {
		scanner.registerScannerReceiver(screen);
		LocalBroadcastManager.getInstance(screen).registerReceiver(invoiceEdit, new IntentFilter(bMobileScanConstants.IntentAction));
	}

	@After
	public void unregister() throws Exception {
		scanner.scannerDone();
		BluetoothConnect.UnBindService(screen);
		shadowOf(Looper.getMainLooper()).idle();
		// The connection is static: a later test's unbind would reach this one, and Robolectric
		// (unlike Android) reports a disconnect for it.
		java.lang.reflect.Field connection = BluetoothConnect.class.getDeclaredField("myBluetoothServiceConn");
		connection.setAccessible(true);
		connection.set(null, null);
	}

	private void deliver(Intent intent) {
		screen.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDataWedgeScanEndsAsTheLocalBroadcast() {
		registerScanner();
		deliver(new Intent(bMobileScanConstants.DataWedgeReceive).putExtra(bMobileScanConstants.DataWedgeData, "0712345678911"));
		deliver(new Intent(bMobileScanConstants.SymbolDataWedgeReceive).putExtra(bMobileScanConstants.SymbolDataWedgeData, "0099"));
		assertEquals(java.util.Arrays.asList("0712345678911", "0099"), scans);
	}

	@Test
	public void aCipherLabScanEndsAsTheLocalBroadcast() {
		registerScanner();
		deliver(new Intent(bMobileScanConstants.CipherLabsIntent).putExtra(bMobileScanConstants.CipherLabsData, "ABC-123"));
		assertEquals(Collections.singletonList("ABC-123"), scans);
	}

	@Test
	public void aSocketScannerScanEndsAsTheLocalBroadcast() {
		registerScanner();
		deliver(new Intent(ScannerEngine.NOTIFY_DECODED_DATA).putExtra(ScannerEngine.EXTRA_DECODEDDATA, " 4006381333931 ".toCharArray()));
		assertEquals(Collections.singletonList("4006381333931"), scans);
	}

	@Test
	public void aScanInPiecesEndsAtTheLineEnd() {
		registerScanner();
		for (String piece : new String[] { "12", "34", "5", "\r", "\n", "6", "\n" })
			deliver(new Intent("evrovan.intent.action.usb.data").putExtra("GetData", piece));
		assertEquals(java.util.Arrays.asList("12345", "6"), scans);
	}

	@Test
	public void aBluetoothScannerScanEndsAsTheLocalBroadcast() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("50:65:83:0A:0B:0C");
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, 0x1F00)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		ATService service = Robolectric.buildService(ATService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(screen, ATService.class), service.onBind(null));

		registerScanner();
		BluetoothSocket socket = null;
		for (int i = 0; i < 200 && socket == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			if (service.thread != null) socket = ReflectionHelpers.getField(service.thread, "socket");
		}
		assertNotNull("the scanner's socket was opened", socket);
		shadowOf(socket).getInputStreamFeeder().write("{x/ver/2}0036000291452\r\n".getBytes());
		for (int i = 0; i < 200 && scans.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Collections.singletonList("0036000291452"), scans);
		assertTrue(BluetoothConnect.isConnected());
	}

	@Test
	public void theApplicationSetsUpAndEndsTheScanner() {
		bMobileSalesApplication app = (bMobileSalesApplication) RuntimeEnvironment.getApplication();
		assertEquals(1, ScannerEngine.getApplicationInstance().getViewCount());
		app.onTerminate();
		assertNull(ScannerEngine.getApplicationInstance());
	}
}
