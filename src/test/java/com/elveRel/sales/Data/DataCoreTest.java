/*
 * Checks the database that AppStart builds for each test: the schema version and the tables the
 * scripts produce, an upgrade from an older version on the next start, encrypted storage of
 * customers and options, and invoice and price-level arithmetic. start() and stop() open and tear
 * down the app around every test. The scalar helper reads single values straight through
 * DBAccess.select, so the stored, still-encrypted form can be compared with what the data classes
 * return.
 */
package com.elveRel.sales.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.sales.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The database as the app's start builds it: Encrypt.initializeCipher, Options.onResume (which
 * runs DBAccess.checkDB) and Options.Initialize, as PasswordEntry.onResume calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCoreTest {
	/**
	 * Kept from start() so the upgrade test can hand the same activity to DBAccess.checkDB and
	 * then to AppStart.start again.
	 */
	private Activity activity;

	@Before
	public void start() {
		activity = AppStart.start();
	}

	@After
	public void stop() {
		AppStart.stop();
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query yields no
	 * rows; a null cursor, which the upgrade test expects for a query naming a missing column,
	 * fails here with the SQL as the message.
	 */
	private static String scalar(String sql) {
		Cursor c = DBAccess.select(sql);
		assertNotNull(sql, c);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Closed in finally so a failing getString still releases the cursor.
			c.close();
		}
	}

	@Test
	public void checkDBBuildsVersion15FromTheScripts() {
		assertEquals("15", scalar("Select vers from bMobile"));
		// A count(*) query always yields one row, so a non-null value shows only that the table
		// exists and can be queried.
		for (String table : new String[] { "Options", "Preferences", "Invoice", "InvoiceDetail", "Customer", "Inventory",
				"Category", "PaymentMethod", "PriceLevel", "SalesRep", "SalesTax", "TaxCode", "Terms", "DeviceLayout" })
			assertNotNull(table, scalar("Select count(*) from " + table));
	}

	@Test
	public void anOlderDatabaseIsUpgradedOnTheNextStart() {
		DBAccess.deleteDatabase();
		// Rebuilds the file from only the first 13 scripts, so it stops at version 13, where the
		// Sent column does not exist yet.
		DBAccess.checkDB(activity, 13, Arrays.copyOf(Options.DBRESOURCES, 13), Options.DBNAME);
		assertEquals("13", scalar("Select vers from bMobile"));
		assertNull(DBAccess.select("Select Sent from Invoice"));
		// Closed so the next start opens the file anew and runs the upgrade from 13 to 15.
		DBAccess.closeDatabase();

		AppStart.start(activity);

		assertEquals("15", scalar("Select vers from bMobile"));
		// count of a column runs only if that column exists, so this proves both Sent and
		// CreditCardName were added; 0 means neither holds a value in any row.
		assertEquals("0", scalar("Select count(Sent) + count(CreditCardName) from Invoice"));
	}

	@Test
	public void aCustomerIsStoredEncryptedAndReadBackEqual() {
		Customer cust = new Customer();
		// The apostrophe checks that the name survives quoting on its way into SQL and back.
		cust.putString(Customer.FULLNAME, "O'Neil Hardware");
		cust.putString(Customer.BILLCITY, "Springfield");
		cust.putInteger(Customer.TAXABLE, 1);
		assertTrue(cust.updateDB());

		String stored = scalar("Select FullName from Customer");
		// The column holds ciphertext, not the plain name, and Encrypt.decrypt recovers it.
		assertNotEquals("O'Neil Hardware", stored);
		assertEquals("O'Neil Hardware", Encrypt.decrypt(stored));

		Customer back = new Customer(cust.getID());
		assertEquals("O'Neil Hardware", back.getString(Customer.FULLNAME));
		assertEquals("Springfield", back.getString(Customer.BILLCITY));
		assertTrue(back.isTaxable());

		Customer byName = new Customer();
		// Lookup by the plain name must still find the row although the column is stored
		// encrypted.
		byName.readFromPrimaryKey("O'Neil Hardware");
		assertEquals(cust.getID(), byName.getID());
	}

	@Test
	public void optionsAreKeptEncryptedUnderTheirKeys() {
		DBOptions.options().setCompanyName("Acme");
		DBOptions.options().setQtyDecimals(2);
		// The values are written to the table and then reread through RefreshOptions before the
		// getters are checked.
		DBOptions.options().updateDB();
		DBOptions.RefreshOptions();

		assertEquals("Acme", DBOptions.options().getCompanyName());
		assertEquals(2, DBOptions.options().getQtyDecimals());
		// getQtyFormat(10, 2) yields a width-10 format with 2 decimals that takes the second
		// argument, %2$.
		assertEquals("%2$10.2f", Options.getQtyFormat(10, 2));
		assertEquals("Acme", Encrypt.decrypt(scalar("Select OptionsValue from Options where OptionsNum = 'CompanyName'")));
		assertNotEquals("Acme", scalar("Select OptionsValue from Options where OptionsNum = 'CompanyName'"));
		assertEquals("Sales Order", Options.InvoiceTypes[1]);
	}

	/**
	 * Saves an item and returns it reread by ID, so callers work with the stored values.
	 */
	private static Inventory item(String name, double price, String taxCode) {
		Inventory item = new Inventory();
		item.putString(Inventory.FULLNAME, name);
		item.putDouble(Inventory.SALESPRICE, price);
		item.putString(Inventory.TAXCODE, taxCode);
		assertTrue(item.updateDB());
		return new Inventory(item.getID());
	}

	/**
	 * Builds a line without saving it; the caller passes the price, so it decides whether a level
	 * price applies.
	 */
	private static InvoiceDetail line(Inventory item, double qty, double price) {
		InvoiceDetail d = new InvoiceDetail();
		d.setInventoryID(item.getID());
		d.setQuantity(qty);
		d.setPrice(price);
		return d;
	}

	@Test
	public void invoiceTotalsTakeTaxAndThePriceLevel() {
		assertTrue(new TaxCode().setTaxCode("TAX").setTaxable(true).updateDB());
		assertTrue(new TaxCode().setTaxCode("NON").setTaxable(false).updateDB());
		PriceLevel level = new PriceLevel();
		level.putString(PriceLevel.PRICELEVEL, "Wholesale");
		level.putDouble(PriceLevel.PERCENTCHANGE, -15d);
		assertTrue(level.updateDB());
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Buyer");
		cust.putString(Customer.PRICELEVEL, "Wholesale");
		cust.putInteger(Customer.TAXABLE, 1);
		cust.updateDB();
		cust = new Customer(cust.getID());
		Inventory widget = item("Widget", 10.00, "TAX");
		Inventory labor = item("Labor", 5.00, "NON");

		Invoice inv = Invoice.getInvoice();
		inv.clear();
		inv.setCustomer(cust);
		inv.setTaxPct(8.25);
		// Wholesale takes 15 percent off, so 10.00 becomes 8.50 and two widgets come to 17.00.
		inv.getInvoiceDetails().add(line(widget, 2, PriceLevel.getLevelPrice(widget.getDouble(Inventory.SALESPRICE), widget, cust)));
		inv.getInvoiceDetails().add(line(labor, 1, 5.00));
		// A zero-quantity line, which calculateInvoiceTotals drops, as the size of 2 below shows.
		inv.getInvoiceDetails().add(line(labor, 0, 5.00));
		inv.calculateInvoiceTotals();

		assertEquals(2, inv.getInvoiceDetails().size());
		// 17.00 of widgets plus 5.00 of labor is 22.00; only the TAX widget line is taxable,
		// 17.00, and 8.25 percent of it is 1.4025, kept as 1.40, for 23.40 in all.
		assertEquals(22.00, inv.getDetailTotal(), 0.001);
		assertEquals(17.00, inv.getTaxableTOtal(), 0.001);
		assertEquals(1.40, inv.getSalesTax(), 0.001);
		assertEquals(23.40, inv.getInvoiceTotal(), 0.001);

		// On a fresh database the next number is 000001, and the options then keep it as the last
		// number used.
		inv.updateInvoiceNum();
		assertTrue(inv.updateDB());
		Invoice.loadFromID(inv.getID());
		assertEquals(23.40, Invoice.getInvoice().getInvoiceTotal(), 0.001);
		assertEquals(2, Invoice.getInvoice().getInvoiceDetails().size());
		assertEquals("000001", DBOptions.options().getInvoiceNum());
	}

	@Test
	public void priceLevelsChangeByPercentOrByDollarsAndOnlyForTheirCustomers() {
		Inventory widget = item("Widget", 10.00, "TAX");
		Customer plain = new Customer();
		// A customer without a price level gets the price unchanged.
		assertEquals(10.00, PriceLevel.getLevelPrice(10.00, widget, plain), 0.001);

		PriceLevel all = new PriceLevel();
		all.putString(PriceLevel.PRICELEVEL, "Gold");
		all.putDouble(PriceLevel.PERCENTCHANGE, 10d);
		all.updateDB();
		Customer gold = new Customer();
		gold.putString(Customer.PRICELEVEL, "Gold");
		// Gold raises every item by 10 percent: 10.00 becomes 11.00.
		assertEquals(11.00, PriceLevel.getLevelPrice(10.00, widget, gold), 0.001);

		PriceLevel widgetOnly = new PriceLevel();
		widgetOnly.putString(PriceLevel.PRICELEVEL, "Gold");
		widgetOnly.putString(PriceLevel.PRODUCTCODE, "Widget");
		widgetOnly.putDouble(PriceLevel.DOLLARCHANGE, 7.25);
		widgetOnly.updateDB();
		// A Gold row naming this product outranks the general Gold row, and its dollar figure is
		// expected as the price itself, 7.25, not 10.00 plus 7.25.
		assertEquals(7.25, PriceLevel.getLevelPrice(10.00, widget, gold), 0.001);
	}
}
