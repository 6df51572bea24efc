package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PrintPreferences;
import com.elveRel.sales.Data.TaxCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * BmobileSync against the desktop stand-in (stubs/sync/sync_server.py) serving
 * src/test/resources/sync/store.json on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * TemporaryFolder is new for each test and deleted after it, so orders() sees only the files
	 * from this test.
	 */
	@Rule
	public TemporaryFolder out = new TemporaryFolder();
	private static final String STORE = "src/test/resources/sync/store.json";
	private Process server;
	/**
	 * Picked once in startApp(). The app's options, the script and the ServerSocket test all use
	 * this same port.
	 */
	private int port;

	@Before
	public void startApp() throws Exception {
		AppStart.start();
		// The port is chosen and saved before any server starts, so the app and the script agree
		// on it.
		port = AppStart.freePort();
		DBOptions.options().setSyncServer("127.0.0.1");
		DBOptions.options().setSyncPort(port);
		DBOptions.options().updateDB();
	}

	@After
	public void stop() {
		// Kills the script if this test started one. The feature list and AppStart are then reset
		// for the next test.
		if (server != null) server.destroy();
		Options.clearFeatureList();
		AppStart.stop();
	}

	private void startServer() throws Exception {
		startServer(STORE);
	}

	private void startServer(String store) throws Exception {
		server = new ProcessBuilder("python3", "stubs/sync/sync_server.py", store,
				"--port", String.valueOf(port), "--out", out.getRoot().getPath(), "--once").redirectErrorStream(true).start();
		// Blocks until the script prints its first line, which keeps the app from connecting
		// before the port is open. If the script exits without printing, readLine gives null and
		// startsWith throws.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line.startsWith("listening"));
	}

	/** Taps the sync button and waits until the screen closes or shows an alert. */
	private BmobileSync sync(int button) throws Exception {
		// An empty Intent stands in for the one the app would pass.
		BmobileSync screen = Robolectric.buildActivity(BmobileSync.class, new Intent()).setup().get();
		screen.findViewById(button).performClick();
		// Polls up to 400 times at 25 ms each, about 10 s in all. It stops once the screen is
		// finishing or any alert is showing. The screen comes back either way, and callers assert
		// which outcome happened.
		for (int i = 0; i < 400 && !screen.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return screen;
	}

	/**
	 * Saves one customer, one item and one invoice line of 3 × 2.5. The "&" in the name checks
	 * that the sent XML escapes it as "&amp;". The totals are calculated before updateDB().
	 * Returns the invoice id.
	 */
	private static long order() {
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Walk-in & Co");
		cust.putString(Customer.ITEMNAME, "Walk-in & Co");
		cust.updateDB();
		Invoice inv = new Invoice();
		inv.putLong(Invoice.CUSTOMERID, cust.getID());
		inv.putString(Invoice.INVOICENUM, "000042");
		inv.setInvoiceType("Invoice");
		Inventory item = new Inventory();
		item.putString(Inventory.FULLNAME, "Bucket");
		item.updateDB();
		InvoiceDetail line = new InvoiceDetail();
		line.setInventoryID(item.getID());
		line.setQuantity(3);
		line.setPrice(2.5);
		inv.getInvoiceDetails().add(line);
		inv.calculateInvoiceTotals();
		assertTrue(inv.updateDB());
		return inv.getID();
	}

	private String orders() throws Exception {
		File[] files = out.getRoot().listFiles();
		// Exactly one file must have arrived, or the test fails here.
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aFullSyncSendsTheOrdersAndLoadsTheTables() throws Exception {
		order();
		startServer();
		BmobileSync screen = sync(R.id.btnSyncAll);
		// If the sync failed, the alert text is added to the failure message.
		assertTrue("the sync ran to ALLDONE: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), screen.isFinishing());

		String sent = orders();
		assertTrue(sent, sent.contains("<OrderNum>000042</OrderNum>"));
		assertTrue(sent, sent.contains("<CompanyName>Walk-in &amp; Co</CompanyName>"));
		// A quantity of 3 is sent as "3.0000".
		assertTrue(sent, sent.contains("<ProductID>Bucket</ProductID><ProductDesc></ProductDesc><ItemType></ItemType><Quantity>3.0000</Quantity>"));

		// CLEAR ORDERS removed the sent order and the customer made here; the tables came in
		assertEquals(0, AppStart.count("Select count(*) from Invoice"));
		assertEquals(0, AppStart.count("Select count(*) from InvoiceDetail"));
		assertEquals(2, AppStart.count("Select count(*) from Customer"));
		assertEquals(2, AppStart.count("Select count(*) from Inventory"));
		assertEquals(1, AppStart.count("Select count(*) from Terms"));
		assertEquals(1, AppStart.count("Select count(*) from CustomerInvoices where TxnDate > 0"));
		assertEquals("Acme Wholesale", DBOptions.options().getLastSyncCompany());
		// The last sync company can be read at once. The company name only shows after
		// RefreshOptions() reloads the options.
		DBOptions.RefreshOptions();
		assertEquals("Acme Wholesale", DBOptions.options().getCompanyName());

		Customer bolt = new Customer();
		bolt.readFromPrimaryKey("Bolt Supply");
		assertEquals("Bolt Supply", bolt.getString(Customer.ITEMNAME));
		// An anonymous subclass reads the "TAX" row in its initializer.
		assertTrue(new TaxCode() { { readFromPrimaryKey("TAX"); } }.getTaxable());

		CustomerList customers = Robolectric.buildActivity(CustomerList.class, new Intent()).setup().get();
		// Both lists show the two customers and two items that came in.
		assertEquals(2, customers.getListView().getAdapter().getCount());
		InventoryList products = Robolectric.buildActivity(InventoryList.class, new Intent()).setup().get();
		assertEquals(2, products.getListView().getAdapter().getCount());
	}

	@Test
	public void aPartialSyncUpdatesRowsInPlaceAndKeepsSentOrdersForBubblingWell() throws Exception {
		// A matching last company plus the BubblingWell feature set up the partial sync, which
		// keeps sent orders.
		DBOptions.options().setLastSyncCompany("Acme Wholesale");
		DBOptions.options().updateDB();
		Options.addFeature("BubblingWell");
		Inventory widget = new Inventory();
		// Fixed ids 21 and 11 let the sync find these rows and update them. Phone 555-0000 becomes
		// 555-0111 and price 9.0 becomes 10.5.
		widget.putLong("InventoryID", 21L);
		widget.putString(Inventory.FULLNAME, "Widget");
		widget.putDouble(Inventory.SALESPRICE, 9.0);
		widget.updateDB();
		Customer bolt = new Customer();
		bolt.putLong("CustomerID", 11L);
		bolt.putString(Customer.FULLNAME, "Bolt Supply");
		bolt.putString("Phone", "555-0000");
		bolt.updateDB();
		long sent = order();
		startServer();

		BmobileSync screen = sync(R.id.btnSyncPartial);
		assertTrue(screen.isFinishing());
		assertTrue(orders().contains("<OrderNum>000042</OrderNum>"));
		// The count is 3 and not 4: the store's two customers plus the local Walk-in, with Bolt
		// updated rather than added again. Inventory works the same way, with Widget updated and
		// Bucket kept.
		assertEquals(3, AppStart.count("Select count(*) from Customer"));
		assertEquals("555-0111", new Customer(bolt.getID()).getString("Phone"));
		// the local customer with an order still counts it, so it still can't be deleted
		assertEquals(1, new Invoice(sent).getCustomer().invoiceCount());
		assertEquals(3, AppStart.count("Select count(*) from Inventory"));
		assertEquals(10.5, new Inventory(widget.getID()).getDouble(Inventory.SALESPRICE), 0.001);
		// The order stays and is marked Sent = 1.
		assertEquals(1, AppStart.count("Select count(*) from Invoice where Sent = 1 and _id = " + sent));

		// the desktop changes a preference: the next sync updates it in place
		assertEquals(2, AppStart.count("Select count(*) from Preferences"));
		assertFalse(new PrintPreferences().PrintPriceOnSalesOrder());
		File changed = new File(out.newFolder("desktop"), "store.json");
		String store = new String(Files.readAllBytes(new File(STORE).toPath()), StandardCharsets.UTF_8);
		// The replace must match the JSON spacing exactly. If it doesn't, the file is copied
		// unchanged and the assert after the second sync fails.
		Files.write(changed.toPath(), store.replace("\"PrintPriceSO\", \"OptionValue\": \"0\"", "\"PrintPriceSO\", \"OptionValue\": \"1\"").getBytes(StandardCharsets.UTF_8));
		startServer(changed.getPath());
		assertTrue(sync(R.id.btnSyncPartial).isFinishing());
		assertEquals(2, AppStart.count("Select count(*) from Preferences"));
		assertTrue(new PrintPreferences().PrintPriceOnSalesOrder());
	}

	@Test
	public void withNoServerTheErrorIsShownAndNothingChanges() throws Exception {
		order();
		// No server is running, so the connection is refused and the alert says so.
		BmobileSync screen = sync(R.id.btnSyncAll);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("refused"));
		// The partial button stays GONE, and the order, customer and item all remain.
		assertEquals(View.GONE, screen.findViewById(R.id.btnSyncPartial).getVisibility());
		assertEquals(1, AppStart.count("Select count(*) from Invoice"));
		assertEquals(1, AppStart.count("Select count(*) from Customer"));
		assertEquals(1, AppStart.count("Select count(*) from Inventory"));
	}

	@Test
	public void commandsArrivingTogetherAreEachCarriedOut() throws Exception {
		order();
		// Binds the same port on loopback with a backlog of 1, so that this test answers the app
		// in place of the script.
		final ServerSocket desktop = new ServerSocket(port, 1, java.net.InetAddress.getByName("127.0.0.1"));
		Thread script = new Thread(new Runnable() {
			public void run() {
				try {
					java.net.Socket app = desktop.accept();
					java.io.OutputStream toApp = app.getOutputStream();
					// The data and START arrive first. After 500 ms, CLEAR ORDERS and ALLDONE
					// arrive together in one write, so the app has to split several commands out
					// of a single read.
					toApp.write(("--DATA--<C><QBCompanies><CompanyName>Acme</CompanyName></QBCompanies></C>--/DATA--"
							+ "--COMMAND--START--/COMMAND--").getBytes());
					Thread.sleep(500);
					toApp.write("--COMMAND--CLEAR ORDERS--/COMMAND----COMMAND--ALLDONE--/COMMAND--".getBytes());
					// Keeps the connection open while the app works through both commands.
					Thread.sleep(2000);
					app.close();
				} catch (Exception e) {
				}
			}
		});
		script.start();
		BmobileSync screen = sync(R.id.btnSyncAll);
		// Closes the listening socket once the sync has finished or timed out.
		desktop.close();
		assertTrue(screen.isFinishing());
		assertEquals(0, AppStart.count("Select count(*) from Invoice"));
	}
}
