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
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.elveRel.Scan.SocketScanner.ScannerEngine;
import com.elveRel.sales.bMobileSalesApplication;
import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.bluetooth.connect.ATService;
import com.evrovan.communal.SendDispatcher;
import com.evrovan.communal.callback.Callback;
import com.evrovan.communal.listener.DataListener;
import com.evrovan.usb.suspension.FloatWindowService;
import com.evrovan.usbcontroller.UsbDeviceController;
import com.evrovan.usbcontroller.UsbResponseListener;
import com.elveRel.sales.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

	/** Lets the main looper run until a scan has come, for five seconds at most. */
	private void awaitScan() throws InterruptedException {
		for (int i = 0; i < 200 && scans.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The bonded Bluetooth scanner, linked as the scanner's registration links it. */
	private BluetoothSocket linkBluetoothScanner() throws Exception {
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
		return socket;
	}

	@Test
	public void aBluetoothScannerScanEndsAsTheLocalBroadcast() throws Exception {
		BluetoothSocket socket = linkBluetoothScanner();
		shadowOf(socket).getInputStreamFeeder().write("{x/ver/2}0036000291452\r\n".getBytes());
		awaitScan();
		assertEquals(Collections.singletonList("0036000291452"), scans);
		assertTrue(BluetoothConnect.isConnected());
	}

	@Test
	@Config(shadows = DeviceEnd.class)
	public void aSettingCommandGoesOverEitherLinkAndItsReplyComesBack() throws Exception {
		BluetoothSocket socket = linkBluetoothScanner();
		final List<String> replies = new ArrayList<String>();
		Callback settings = new Callback();
		settings.dataListener = new DataListener() {
			public void onData(String key, String value) { replies.add(key + "=" + value); }
		};
		new SendDispatcher(settings).dispatch(0, screen, 3, "ver", true);
		InputStream sent = shadowOf(socket).getOutputStreamSink();
		byte[] frame = new byte[5];
		for (int n = 0; n < frame.length; ) n += sent.read(frame, n, frame.length - n);
		assertEquals("{ver}", new String(frame, "US-ASCII"));

		shadowOf(socket).getInputStreamFeeder().write("{x/ver/2.08}".getBytes());
		for (int i = 0; i < 200 && replies.isEmpty(); i++) Thread.sleep(25);
		assertEquals(Collections.singletonList("ver=2.08\r\n"), replies);
		assertTrue(scans.isEmpty());

		// over USB the reply reaches the listener too, and the scan after it comes clean
		FloatWindowService service = usbLink();
		new SendDispatcher(settings).dispatch(1, screen, 3, "ver", true);
		assertEquals("{ver}", DeviceEnd.written.poll(5, TimeUnit.SECONDS));
		DeviceEnd.answers.add("{x/ver/3.14}0614141000418\r".getBytes());
		awaitScan();
		service.onDestroy();
		assertEquals(java.util.Arrays.asList("ver=2.08\r\n", "ver=3.14\r\n"), replies);
		assertEquals(Collections.singletonList("0614141000418"), scans);
	}

	/** The USB scanner's end of the cable: what the host writes, and what it answers. */
	@Implements(UsbDeviceConnection.class)
	public static class DeviceEnd extends ShadowUsbDeviceConnection {
		static final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
		static final LinkedBlockingQueue<String> written = new LinkedBlockingQueue<String>();

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				written.add(new String(buffer, offset, length, java.nio.charset.StandardCharsets.US_ASCII));
				return length;
			}
			try {
				byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
				if (answer == null) return -1;
				System.arraycopy(answer, 0, buffer, offset, answer.length);
				return answer.length;
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	/** A scanner of that vendor and product, with the bulk endpoints of its second interface. */
	private static UsbDevice usbScanner(int vendor, int product) {
		UsbInterface control = new UsbInterface(0, 0, "control", 2, 2, 1);
		UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
		data.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "scanner", 0, 50);
		config.setInterfaces(new Parcelable[] { control, data });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 2, 0, 0, "Scanner", "USB scanner", "1.0",
				new UsbConfiguration[] { config }, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) { return "0001"; }
				});
	}

	/** The floating-button service, linked to the USB scanner that it may use. */
	private FloatWindowService usbLink() {
		UsbManager usb = (UsbManager) screen.getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(usbScanner(1155, 22336), true);
		return Robolectric.buildService(FloatWindowService.class,
				new Intent().putExtra("isShowWindow", true)).create().startCommand(0, 1).get();
	}

	@Test
	@Config(shadows = DeviceEnd.class)
	public void theUsbControllerAsksPermissionThenExchangesBytes() throws Exception {
		UsbManager usb = (UsbManager) screen.getSystemService(Context.USB_SERVICE);
		UsbDevice device = usbScanner(1155, 22336);
		shadowOf(usb).addOrUpdateUsbDevice(usbScanner(1, 2), true);
		shadowOf(usb).addOrUpdateUsbDevice(device, false);
		final List<String> replies = new ArrayList<String>();
		UsbDeviceController controller = new UsbDeviceController(screen, 1155, 22336);
		controller.setResponseListener(new UsbResponseListener() {
			public void onResponse(String response) { replies.add(response); }
		});
		// the user allows it
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		deliver(new Intent("com.evrovan.USB").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).putExtra(UsbManager.EXTRA_DEVICE, device));
		controller.sendBytes("{a}".getBytes());
		assertEquals("{a}", DeviceEnd.written.poll(5, TimeUnit.SECONDS));
		DeviceEnd.answers.add("OK\u0000".getBytes());
		for (int i = 0; i < 200 && replies.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		controller.close();
		assertEquals(Collections.singletonList("OK"), replies);
	}

	@Test
	@Config(shadows = DeviceEnd.class)
	public void theFloatingButtonSendsItsCommandAndTheScansComeBack() throws Exception {
		registerScanner();
		FloatWindowService service = usbLink();
		WindowManager windows = (WindowManager) service.getApplication().getSystemService(Context.WINDOW_SERVICE);
		Button button = null;
		for (View shown : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (shown.findViewById(R.id.float_id) != null) button = (Button) shown.findViewById(R.id.float_id);
		}
		assertEquals("Scan", button.getText().toString());
		button.performClick();
		assertEquals("{a}", DeviceEnd.written.poll(5, TimeUnit.SECONDS));

		DeviceEnd.answers.add("0712345\r".getBytes());
		awaitScan();
		service.onDestroy();
		assertEquals(Collections.singletonList("0712345"), scans);
	}

	@Test
	public void theApplicationSetsUpAndEndsTheScanner() {
		bMobileSalesApplication app = (bMobileSalesApplication) RuntimeEnvironment.getApplication();
		assertEquals(1, ScannerEngine.getApplicationInstance().getViewCount());
		app.onTerminate();
		assertNull(ScannerEngine.getApplicationInstance());
	}
}
