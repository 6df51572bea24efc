/*
 * Starts InventoryList the two ways the app does, plain with CUSTOMERID 0 or with ACTION_PICK and
 * a customer's ID, over three saved items. It checks the listing, search, level pricing and the
 * result a pick returns. start() runs the screen up to visible, and text() has the ListView build
 * its rows before it reads a field from one.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.PriceLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * InventoryList as MainScreen (browse, CUSTOMERID 0) and InvoiceEdit (PICK, the order's
 * customer) start it.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryListTest {
	/**
	 * ID of the Widget item, which the pick test expects back in the result.
	 */
	private long widget;

	@Before
	public void startApp() {
		AppStart.start();
		widget = item("Widget", "Blue widget", 10.00);
		item("Gadget", "Small gadget", 4.00);
		item("Widget Pro", "Large widget", 25.00);
	}

	@After
	public void stop() {
		AppStart.stop();
	}

	private static long item(String name, String desc, double price) {
		Inventory i = new Inventory();
		i.putString(Inventory.FULLNAME, name);
		i.putString(Inventory.ITEMDESC, desc);
		i.putDouble(Inventory.SALESPRICE, price);
		assertTrue(i.updateDB());
		return i.getID();
	}

	private static InventoryList start(Intent intent, long customerID) {
		// setup() runs the activity through create, start and resume, so its list is loaded when
		// this returns.
		return Robolectric.buildActivity(InventoryList.class, intent.putExtra("CUSTOMERID", customerID)).setup().get();
	}

	private static String text(ListView rows, int row, int id) {
		// Makes the ListView lay out its rows; without this getChildAt would find none.
		shadowOf(rows).populateItems();
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void browsesAndSearchesProducts() {
		InventoryList screen = start(new Intent(), 0);
		ListView rows = screen.getListView();
		assertEquals(3, rows.getAdapter().getCount());
		// Rows are in name order, so Gadget comes first, and prices show two decimals.
		assertEquals("Gadget", text(rows, 0, R.id.inventory_fullname));
		assertEquals("Small gadget", text(rows, 0, R.id.inventory_desc));
		assertEquals("4.00", text(rows, 0, R.id.inventory_price));

		((EditText) screen.findViewById(R.id.search_text)).setText("widg");
		// Searching for widg keeps Widget and Widget Pro, the two names that contain it.
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("Widget", text(screen.getListView(), 0, R.id.inventory_fullname));

		screen.getListView().getChildAt(0).performClick();
		// Outside pick mode a tap leaves the screen open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pickReturnsTheItemAtTheCustomersLevelPrice() {
		PriceLevel level = new PriceLevel();
		level.putString(PriceLevel.PRICELEVEL, "Dealer");
		level.putDouble(PriceLevel.PERCENTCHANGE, -20d);
		level.updateDB();
		Customer dealer = new Customer();
		dealer.putString(Customer.FULLNAME, "Dealer Co");
		dealer.putString(Customer.PRICELEVEL, "Dealer");
		dealer.updateDB();

		InventoryList screen = start(new Intent(Intent.ACTION_PICK), dealer.getID());
		ListView rows = screen.getListView();
		assertEquals("Widget", text(rows, 1, R.id.inventory_fullname));
		// Dealer takes 20 percent off, so 10.00 shows as 8.00.
		assertEquals("8.00", text(rows, 1, R.id.inventory_price));

		rows.getChildAt(1).performClick();
		// In pick mode a tap finishes the screen with RESULT_OK and the item's ID in the
		// InventoryID extra.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(widget, shadowOf(screen).getResultIntent().getLongExtra("InventoryID", 0));
	}
}
