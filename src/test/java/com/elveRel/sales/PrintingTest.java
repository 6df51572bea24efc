package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Print.BluetoothDiscovery;
import com.elveRel.Print.BluetoothSpoolerNew;
import com.elveRel.Print.DataMax;
import com.elveRel.Print.Generic;
import com.elveRel.Print.Report;
import com.elveRel.Print.Zebra;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;

/**
 * Reports printed from ReportsMenu and InvoiceList to a bonded printer: Robolectric's Bluetooth
 * device and socket stand in for it, and the test plays Android's part in starting the spooler
 * service that the printer's end of job asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
	private static final String PRINTER = "00:11:22:33:44:55";

	@Before
	public void startApp() {
		AppStart.start();
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
		shadowOf(printer).setName("RW420");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		order("Ann Lee", "000101", "Widget", 3, 2.50);
		order("Bob Ray", "000102", "Gadget", 1, 4.25);
	}

	@After
	public void stop() {
		AppStart.stop();
	}

	private static void order(String customer, String number, String product, double qty, double price) {
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, customer);
		cust.updateDB();
		Inventory item = new Inventory();
		item.putString(Inventory.FULLNAME, product);
		item.updateDB();
		Invoice inv = new Invoice();
		inv.putLong(Invoice.CUSTOMERID, cust.getID());
		inv.putString(Invoice.INVOICENUM, number);
		inv.putString(Invoice.PAYMENTMETHOD, "Check");
		InvoiceDetail line = new InvoiceDetail();
		line.setInventoryID(item.getID());
		line.setQuantity(qty);
		line.setPrice(price);
		inv.getInvoiceDetails().add(line);
		inv.calculateInvoiceTotals();
		assertTrue(inv.updateDB());
	}

	private static void usePrinter(String type) {
		DBOptions.options().setBTDeviceName("RW420");
		DBOptions.options().setBTDeviceAddress(PRINTER);
		DBOptions.options().setBTDeviceType(type);
		DBOptions.options().updateDB();
	}

	/** Waits for the print job's spool request, or null when none comes. */
	private static Intent spoolRequest() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) return started;
			Thread.sleep(20);
		}
		return null;
	}

	/** Runs the spooler on the request, as Android would, and returns what reached the printer. */
	private static String printed(Intent request) throws Exception {
		assertEquals(BluetoothSpoolerNew.class.getName(), request.getComponent().getClassName());
		ReflectionHelpers.setStaticField(BluetoothSpoolerNew.class, "AppBlueToothSocket", null);
		BluetoothSpoolerNew spooler = Robolectric.buildService(BluetoothSpoolerNew.class, request).create().startCommand(0, 1).get();
		BluetoothSocket socket = null;
		for (int i = 0; i < 200 && socket == null; i++) {
			Thread.sleep(20);
			socket = ReflectionHelpers.getStaticField(BluetoothSpoolerNew.class, "AppBlueToothSocket");
		}
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] expected = request.getByteArrayExtra("Bytes");
		while (got.size() < expected.length) got.write(sink.read());
		// the printer answers, and the spooler closes the port and ends the job
		shadowOf(socket).getInputStreamFeeder().write(6);
		Thread worker = null;
		for (int i = 0; i < 100 && worker == null; i++) {
			Thread.sleep(20);
			worker = ReflectionHelpers.getField(spooler, "workerThread");
		}
		worker.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		return new String(got.toByteArray(), "ISO-8859-1");
	}

	private static String printReport(int row) throws Exception {
		ReportsMenu menu = Robolectric.buildActivity(ReportsMenu.class).setup().get();
		ListView list = menu.getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		return printed(spoolRequest());
	}

	@Test
	public void aPrinterIsChosenAmongTheBondedDevices() {
		BluetoothDiscovery screen = Robolectric.buildActivity(BluetoothDiscovery.class).setup().get();
		ListView list = screen.getListView();
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(screen.isFinishing());
		assertEquals("RW420", DBOptions.options().getBTDeviceName());
		assertEquals(PRINTER, DBOptions.options().getBTDeviceAddress());
		assertEquals("Zebra RW420", DBOptions.options().getBTDeviceType());
	}

	@Test
	public void dailySalesReachesAZebraInCpcl() throws Exception {
		usePrinter("Zebra RW420");
		String out = printReport(0);
		assertTrue(out, out.startsWith("! 20 200 200 "));
		assertTrue(out, out.contains("! U1 SETLP-TIMEOUT 0\r\n"));
		assertTrue(out, out.matches("(?s).*TEXT 7 0 0 \\d+ 000101  *Ann Lee  *7\\.50\r\n.*"));
		assertTrue(out, out.matches("(?s).*TEXT 7 0 0 \\d+ 000102  *Bob Ray  *4\\.25\r\n.*"));
		assertTrue(out, out.endsWith("FORM\r\nPRINT\r\n\u001bh\r\n"));
	}

	@Test
	public void reconcileReachesAPrintekInItsCodes() throws Exception {
		usePrinter("printek");
		String out = printReport(1);
		assertTrue(out.startsWith("\u001b\u001b\u0001"));
		assertTrue(out, out.matches("(?s).*000101  *Ann Lee  *Check  *7\\.50\r\n.*"));
		assertTrue(out, out.matches("(?s).*000102  *Bob Ray  *Check  *4\\.25\r\n.*"));
		assertTrue(out, out.contains("11.75"));
		assertTrue(out.endsWith("\u0003\r\n"));
	}

	@Test
	public void replenishReachesADataMaxInItsCodes() throws Exception {
		usePrinter("DataMax MF4te");
		String out = printReport(2);
		assertTrue(out.startsWith("\u001b@\u000f\u001bw$"));
		assertTrue(out, out.matches("(?s).*Gadget  *1\\.0\r\n.*"));
		assertTrue(out, out.matches("(?s).*Widget  *3\\.0\r\n.*"));
		assertTrue(out.endsWith("\u001b{SN?}"));
	}

	/** The second order's ticket, printed from InvoiceList's context menu. */
	private static String printTicket() throws Exception {
		InvoiceList orders = Robolectric.buildActivity(InvoiceList.class).setup().get();
		orders.onContextItemSelected(new RoboMenuItem(2) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
			}
		});
		return printed(spoolRequest());
	}

	@Test
	public void anOrdersTicketIsPrintedFromTheOrderList() throws Exception {
		usePrinter("printek");
		DBAccess.getDatabase().execSQL("Update Invoice set PaymentMethod = ?, CreditCardName = ? where InvoiceNum = ?",
				new Object[] { "Credit Card", "Visa|1234", "000102" });
		String out = printTicket();
		assertTrue(out, out.contains("000102"));
		assertTrue(out, out.matches("(?s).*Gadget  *1\\.0  *4\\.25  *4\\.25\r\n.*"));
		// the card line shows the digits after the card's name
		assertTrue(out, out.matches("(?s).* Card: 1234\r\n.*"));
	}

	@Test
	public void aTicketsColumnsThatNeedASecondRowStartItAtTheRightEdge() throws Exception {
		usePrinter("printek");
		// the desktop's column layout: the amount no longer fits beside quantity and price
		String[][] columns = { { "PrintTotal", "1,1,1,Amount" }, { "PrintQuantity", "1,2,1.5,Qty" }, { "PrintPrice", "1,3,1.5,Price" } };
		for (String[] column : columns) DBAccess.getDatabase().execSQL("Insert into Preferences (OptionsName, OptionsValue) values (?, ?)", column);
		String out = printTicket();
		// the amount gets a row of its own, placed from the right edge, not from what the other row left over
		assertTrue(out, out.matches("(?s).* {50}Amount\r\n +Qty +Price\r\n.* {50}4\\.25\r\n +1\\.00 +4\\.25\r\n.*"));
	}

	@Test
	public void withNoPrinterTheReportSaysSoAndSendsNothing() throws Exception {
		ReportsMenu menu = Robolectric.buildActivity(ReportsMenu.class).setup().get();
		shadowOf(menu.getListView()).populateItems();
		shadowOf(menu.getListView()).performItemClick(0);
		AlertDialog alert = null;
		for (int i = 0; i < 100 && alert == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			alert = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertEquals("Printer is not set up!", shadowOf(alert).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A report of the rules' own: right-justified columns and text wrapped at its width. */
	static class Layout extends Report {
		Layout(Context c) { super(c, Build.VERSION.SDK_INT); }
		protected void printPageHeader() { }
		protected void printPageFooter() { }
		protected void printReport() {
			print(cLeft, "Item");
			print(new Column(-1, Position.Right, Position.Right), "12.50");
			print(cRight, "Total", 1);
			printWrap(cLeft, "one two three four five six", 0.5);
			print(new Column(2, Position.Left, Position.Left), "x", 1);
			print(cCenter, "mid", 1);
		}
	}

	@Test
	public void columnsAreJustifiedAndLongTextWraps() throws Exception {
		Generic printer = new Generic(RuntimeEnvironment.getApplication());
		new Layout(RuntimeEnvironment.getApplication()).start(printer, 0);
		String out = new String(spoolRequest().getByteArrayExtra("Bytes"), "ISO-8859-1");
		String[] lines = out.split("\r\n");
		// 80 characters a line: "12.50" ends one inch (20 characters) before the right edge
		assertEquals(String.format("%-55s%s%15s%s", "Item", "12.50", "", "Total"), lines[0]);
		// ten characters a row, split at spaces; the field placed beside it stays on the first row
		assertEquals("one two                                 x", lines[1]);
		assertEquals("three four", lines[2]);
		assertEquals("five six", lines[3]);
		assertEquals(String.format("%39s%s", "", "mid"), lines[4]);
	}

	@Test
	public void printerCommandsKeepTheirPlaceOnThePage() throws Exception {
		Zebra zebra = new Zebra(RuntimeEnvironment.getApplication());
		zebra.initialize("RW420", PRINTER, 30);
		zebra.startPrint();
		zebra.advance(2);
		zebra.printHorizontalLine();
		zebra.endPrint();
		String out = new String(spoolRequest().getByteArrayExtra("Bytes"), "ISO-8859-1");
		assertTrue(out, out.contains("\r\nLINE 0 50 812 50 1\r\n"));

		DataMax datamax = new DataMax(RuntimeEnvironment.getApplication());
		datamax.startPrint();
		datamax.graphic(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
		assertEquals(40, datamax.vertPos);

		// Android restarts a sticky service with no intent
		assertEquals(Service.START_STICKY, Robolectric.buildService(BluetoothSpoolerNew.class).create().get().onStartCommand(null, 0, 2));
	}
}
