/*
 * Exercises the customer list, edit and view screens on a database set up before each test and
 * wiped after it. Customers are inserted directly through the Customer model, and the screens are
 * driven by menu clicks, context items and typed text. Started intents are caught with Robolectric
 * shadows and fed back as results, to follow the navigation from list to edit to view. The rules
 * checked are a required and unique name, delete refusals for customers with a QBLISTID or with
 * invoices, a new customer filled from a contact, and pick mode returning the chosen customer.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Invoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The customer screens as the app starts them, on a database built as PasswordEntry builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

	@Before
	public void startApp() {
		AppStart.start();
	}

	@After
	public void stop() {
		AppStart.stop();
	}

	/**
	 * Saves a customer with the given name and QBLISTID (null when it has none), asserts the save,
	 * and returns the new row ID.
	 */
	private static long customer(String name, String qbListID) {
		Customer c = new Customer();
		c.putString(Customer.FULLNAME, name);
		c.putString(Customer.QBLISTID, qbListID);
		assertTrue(c.updateDB());
		return c.getID();
	}

	private static CustomerList list(Intent intent) {
		// setup runs the lifecycle through resume, so the list is loaded before the test reads it.
		return Robolectric.buildActivity(CustomerList.class, intent).setup().get();
	}

	private static int rows(CustomerList screen) {
		// The adapter count is the number of rows left after search filtering.
		return screen.getListView().getAdapter().getCount();
	}

	private static CustomerEdit edit(Intent started) {
		// Checks the intent's target first, so a wrong navigation fails here instead of as a
		// confusing later failure.
		assertEquals(CustomerEdit.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(CustomerEdit.class, started).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String alert() {
		// Returns null when no alert has been shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static boolean contextItem(CustomerList screen, int id, final int position) {
		// Supplies an AdapterContextMenuInfo with the given position, as a long-press on that row
		// would, so the screen can tell which row the item was chosen for.
		return screen.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		});
	}

	@Test
	public void listsCustomersAndTheSearchNarrowsThem() {
		// The rows sort by name: Acme Tools, Bolt Supply, Zacman Hardware.
		customer("Acme Tools", null);
		customer("Bolt Supply", null);
		customer("Zacman Hardware", null);
		CustomerList screen = list(new Intent());
		assertEquals(3, rows(screen));
		assertEquals("Acme Tools", screen.getListView().getAdapter().getItem(0).toString());

		// "acm" matches both Acme Tools and Zacman Hardware, so the search is a case-insensitive
		// substring match.
		type(screen, R.id.search_text, "acm");
		assertEquals(2, rows(screen));
		type(screen, R.id.search_text, "bolt");
		assertEquals(1, rows(screen));
		assertEquals("Bolt Supply", screen.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void aNewCustomerIsSavedAndShown() {
		CustomerList screen = list(new Intent());
		assertEquals("Customers", screen.getTitle().toString());
		// A PopupMenu gives a real Menu for the options to be inflated into and looked up.
		Menu bar = new PopupMenu(screen, screen.getListView()).getMenu();
		screen.onCreateOptionsMenu(bar);
		assertNotNull(bar.findItem(R.id.mnuSave));
		assertNotNull(bar.findItem(R.id.mnuCustomerList_contact));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnuCustomerList_new));
		Intent started = shadowOf(screen).getNextStartedActivity();
		// A new customer starts with its ship-to address following the bill-to address.
		assertTrue(started.getBooleanExtra("ShipToAsBillTo", false));
		CustomerEdit form = edit(started);

		// the name is required
		assertTrue(shadowOf(form).clickMenuItem(R.id.mnuSave));
		// With an empty name the save is refused and the form stays open.
		assertEquals("name is required!", alert());
		assertFalse(form.isFinishing());

		type(form, R.id.customer_name, "O'Neil Hardware");
		type(form, R.id.customer_addr1, "12 Main St");
		type(form, R.id.customer_city, "Springfield");
		type(form, R.id.customer_email, "sales@oneil.example");
		((CheckBox) form.findViewById(R.id.customer_taxable)).setChecked(true);
		assertTrue(shadowOf(form).clickMenuItem(R.id.mnuSave));
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result carries the new row ID; 0 is the default when it is missing.
		long id = shadowOf(form).getResultIntent().getLongExtra("CustomerID", 0);

		Customer saved = new Customer(id);
		assertEquals("O'Neil Hardware", saved.getString(Customer.FULLNAME));
		assertEquals("12 Main St", saved.getString(Customer.BILLADDR1));
		assertTrue(saved.isTaxable());

		// Handing the result back makes the list reload (one row) and open CustomerView for that
		// ID.
		shadowOf(screen).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		assertEquals(1, rows(screen));
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(CustomerView.class.getName(), view.getComponent().getClassName());
		assertEquals(id, view.getLongExtra("CustomerID", 0));

		// the same name again is refused
		CustomerEdit again = edit(new Intent(screen, CustomerEdit.class));
		// An unchanged duplicate name is refused on save.
		type(again, R.id.customer_name, "O'Neil Hardware");
		shadowOf(again).clickMenuItem(R.id.mnuSave);
		assertEquals("This customer already exists!", alert());
	}

	@Test
	public void aCustomerIsEditedFromTheList() {
		long id = customer("Acme Tools", null);
		CustomerList screen = list(new Intent());
		// Position 0 is the only row.
		assertTrue(contextItem(screen, R.id.mnuEdit, 0));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(id, started.getLongExtra("CustomerID", 0));
		CustomerEdit form = edit(started);
		assertEquals("Acme Tools", ((EditText) form.findViewById(R.id.customer_name)).getText().toString());

		type(form, R.id.customer_phone1, "555-0100");
		shadowOf(form).clickMenuItem(R.id.mnuSave);
		// Editing keeps the same ID.
		assertEquals(id, shadowOf(form).getResultIntent().getLongExtra("CustomerID", 0));
		assertEquals("555-0100", new Customer(id).getString(Customer.PHONE));
		// The empty address field is stored as null, not as an empty string.
		assertNull(new Customer(id).getString(Customer.BILLADDR1));
	}

	@Test
	public void deleteIsRefusedForSyncedCustomersAndCustomersWithInvoices() {
		// A non-null QBLISTID marks the customer as synced.
		long synced = customer("Synced", "80000001-123");
		long billed = customer("Billed", null);
		long plain = customer("Plain", null);
		Invoice inv = new Invoice();
		inv.putLong(Invoice.CUSTOMERID, billed);
		assertTrue(inv.updateDB());
		CustomerList screen = list(new Intent());

		// In name order the rows are Billed (0), Plain (1) and Synced (2), so position 2 is the
		// synced customer and position 0 the billed one.
		contextItem(screen, R.id.mnuDelete, 2);
		assertEquals("bmobilesales.com items can not be deleted!", alert());
		contextItem(screen, R.id.mnuDelete, 0);
		assertEquals("Customers with invoices can not be deleted!", alert());

		contextItem(screen, R.id.mnuDelete, 1);
		assertEquals("Are you sure you want to delete?", alert());
		// Confirming the delete, then idling, lets the deletion and the list refresh run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(screen));
		// A deleted row reloads with a null ID.
		assertNull(new Customer(plain).getID());
		assertNotNull(new Customer(synced).getID());
		assertNotNull(new Customer(billed).getID());

		// CustomerEdit applies the same rule
		CustomerEdit form = edit(new Intent(screen, CustomerEdit.class).putExtra("CustomerID", billed));
		// The edit form refuses the delete as well.
		shadowOf(form).clickMenuItem(R.id.mnuCustomerEdit_delete);
		assertEquals("Customers with invoices can not be deleted!", alert());
	}

	/** The contacts provider of the run: one contact with an address, a phone and an email. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Answers by URI path: contact rows, then phones, then emails, and anything else gets
			// postal-address rows. For those, data4, data7, data8 and data9 are the street, city,
			// region and postcode columns.
			String path = uri.getPath();
			if (path.startsWith("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name" });
				c.addRow(new Object[] { 7, "Dana Reyes" });
				return c;
			}
			if (path.startsWith("/data/phones")) {
				MatrixCursor c = new MatrixCursor(new String[] { "data1" });
				c.addRow(new Object[] { "555-0199" });
				return c;
			}
			if (path.startsWith("/data/emails")) {
				MatrixCursor c = new MatrixCursor(new String[] { "data1" });
				c.addRow(new Object[] { "dana@example.com" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "data4", "data7", "data8", "data9" });
			// The street has two lines; the form puts the first in address 1 and the second in
			// address 2.
			c.addRow(new Object[] { "4 Elm Rd\nUnit 2", "Dayton", "OH", "45402" });
			return c;
		}
		/**
		 * Only queries are used, so the other operations do nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aNewCustomerComesFromAContact() {
		// Registers the provider under the contacts authority, so the screens' contact queries
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		CustomerList screen = list(new Intent());
		shadowOf(screen).clickMenuItem(R.id.mnuCustomerList_contact);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Returns contact 7, matching the _id the provider reports, as if the user had picked it.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		Intent started = shadowOf(screen).getNextStartedActivity();
		CustomerEdit form = edit(started);
		assertEquals("Dana Reyes", ((TextView) form.findViewById(R.id.customer_name)).getText().toString());
		assertEquals("Unit 2", ((TextView) form.findViewById(R.id.customer_addr2)).getText().toString());
		assertEquals("OH", ((TextView) form.findViewById(R.id.customer_state)).getText().toString());
		assertEquals("555-0199", ((TextView) form.findViewById(R.id.customer_phone1)).getText().toString());
		shadowOf(form).clickMenuItem(R.id.mnuSave);

		Customer saved = new Customer(shadowOf(form).getResultIntent().getLongExtra("CustomerID", 0));
		// The email and the first street line are checked on the saved customer, after the form's
		// save.
		assertEquals("dana@example.com", saved.getString(Customer.EMAIL));
		assertEquals("4 Elm Rd", saved.getString(Customer.BILLADDR1));
	}

	@Test
	public void pickReturnsTheCustomerAndATapOtherwiseOpensIt() {
		long id = customer("Acme Tools", null);
		// An ACTION_PICK intent puts the list into pick mode.
		ActivityController<CustomerList> picking = Robolectric.buildActivity(CustomerList.class, new Intent(Intent.ACTION_PICK)).setup();
		ListView rows = picking.get().getListView();
		// populateItems creates the row views, so getChildAt(0) exists to be clicked.
		shadowOf(rows).populateItems();
		rows.getChildAt(0).performClick();
		// In pick mode a tap finishes the list with the customer's ID.
		assertTrue(picking.get().isFinishing());
		assertEquals(id, shadowOf(picking.get()).getResultIntent().getLongExtra("CustomerID", 0));

		CustomerList browsing = list(new Intent());
		shadowOf(browsing.getListView()).populateItems();
		// Without ACTION_PICK the same tap opens CustomerView for that ID.
		browsing.getListView().getChildAt(0).performClick();
		Intent view = shadowOf(browsing).getNextStartedActivity();
		assertEquals(id, view.getLongExtra("CustomerID", 0));
		CustomerView shown = Robolectric.buildActivity(CustomerView.class, view).setup().get();
		assertEquals("Acme Tools", ((TextView) shown.findViewById(R.id.customerview_name)).getText().toString());
	}
}
